// Stand-in for the Dropbox Core API's DbxException.
package com.dropbox.core;

public class DbxException extends Exception {
    public DbxException(String message) {
        super(message);
    }
}
