// Stand-in for the Dropbox Android Auth helper: sign-in grants a local token at once.
package com.dropbox.core.android;

import android.content.Context;
import android.content.Intent;

public class Auth {
    private static String token;

    // Grants a new token, then opens the stand-in AuthActivity, which closes at once, so the
    // caller resumes and reads the token as it does after the real sign-in.
    public static void startOAuth2Authentication(Context context, String appKey) {
        token = "local-" + System.currentTimeMillis();
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    // The granted token is handed out once, so a later read after a sign-out does not link again.
    public static String getOAuth2Token() {
        String granted = token;
        token = null;
        return granted;
    }
}
