// Stand-in for the Dropbox Core API's WriteMode.
package com.dropbox.core.v2.files;

public enum WriteMode {
    OVERWRITE
}
