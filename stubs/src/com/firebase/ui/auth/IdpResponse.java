// Stand-in for FirebaseUI Auth's IdpResponse: the stand-in sign-in screen reports no errors.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    public static IdpResponse fromResultIntent(Intent data) {
        // Any non-null intent gives an empty response here; FirebaseUI reads the response from the
        // intent's extras instead.
        return data == null ? null : new IdpResponse();
    }

    public FirebaseUiException getError() {
        return null;
    }
}
