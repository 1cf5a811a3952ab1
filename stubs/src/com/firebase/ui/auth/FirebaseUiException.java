// Stand-in for FirebaseUI Auth's FirebaseUiException; never made, as the stand-in sign-in screen reports no errors.
package com.firebase.ui.auth;

public class FirebaseUiException extends Exception {
    private FirebaseUiException() {
    }

    public int getErrorCode() {
        // Always 0 in this stub; FirebaseUI returns the code the exception was made with.
        return 0;
    }
}
