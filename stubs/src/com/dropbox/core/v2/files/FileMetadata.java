// Stand-in for the Dropbox Core API's FileMetadata.
package com.dropbox.core.v2.files;

import java.util.Date;

/**
 * Unlike Dropbox's class, this constructor checks no argument for null.
 */
public class FileMetadata {
    private final String rev;
    private final long size;
    private final Date serverModified;

    public FileMetadata(String rev, long size, Date serverModified) {
        this.rev = rev;
        this.size = size;
        this.serverModified = serverModified;
    }

    public String getRev() {
        return rev;
    }

    public long getSize() {
        return size;
    }

    public Date getServerModified() {
        return serverModified;
    }
}
