// Stand-in for the Dropbox Core API's DbxApiException.
package com.dropbox.core;

public class DbxApiException extends DbxException {
    public DbxApiException(String message) {
        super(message);
    }
}
