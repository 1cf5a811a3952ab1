// Stand-in for Firebase Storage's StorageMetadata: only the MD5 hash of the stored file.
package com.google.firebase.storage;

public class StorageMetadata {
    private final String md5Hash;

    StorageMetadata(String md5Hash) {
        this.md5Hash = md5Hash;
    }

    public String getMd5Hash() {
        return md5Hash;
    }
}
