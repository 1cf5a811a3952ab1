// Stand-in for the Dropbox Core API's DbxRequestConfig.
package com.dropbox.core;

public class DbxRequestConfig {
    /**
     * Drops the identifier, which the Dropbox client keeps and sends with requests.
     */
    public DbxRequestConfig(String clientIdentifier) {
    }
}
