// Stand-in for Firebase Storage: a local folder stands for the bucket (system property stubs.storage.dir, default stubs/bucket).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(folder());
    }

    // gs://<bucket>/<path> is <folder>/<path>.
    public StorageReference getReferenceFromUrl(String fullUrl) {
        String bucketAndPath = fullUrl.substring("gs://".length());
        int slash = bucketAndPath.indexOf('/');
        return new StorageReference(new File(folder(), slash < 0 ? "" : bucketAndPath.substring(slash + 1)));
    }

    private static File folder() {
        return new File(System.getProperty("stubs.storage.dir", "stubs/bucket"));
    }
}
