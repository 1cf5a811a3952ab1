// Stand-in for the Dropbox Core API's GetMetadataErrorException.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxApiException;

public class GetMetadataErrorException extends DbxApiException {
    public GetMetadataErrorException(String message) {
        super(message);
    }
}
