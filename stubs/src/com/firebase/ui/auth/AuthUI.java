// Stand-in for FirebaseUI Auth: its sign-in intent opens PhoneSignInActivity, the only provider here.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

public class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        public static class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public static class SignInIntentBuilder {
        // Only the phone provider exists here.
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            // The providers list is ignored here; FirebaseUI would offer the sign-in methods
            // passed in it.
            return this;
        }

        // PhoneSignInActivity declares this action in the app's manifest.
        public Intent build() {
            return new Intent("com.firebase.ui.auth.PHONE_SIGN_IN");
        }
    }
}
