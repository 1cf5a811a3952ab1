// Stand-in for Firebase Auth's FirebaseUser: an anonymous user or one signed in by phone number.
package com.google.firebase.auth;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final String providerId;
    private final String uid;
    private final String phoneNumber;

    FirebaseUser(String providerId, String uid, String phoneNumber) {
        this.providerId = providerId;
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        // Always null here; Firebase Auth returns the name set on the user's profile, if any.
        return null;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    // The user's own "firebase" entry first, then the phone provider's when signed in by phone.
    public List<? extends UserInfo> getProviderData() {
        if (phoneNumber == null) {
            return Collections.singletonList(this);
        }
        return Arrays.asList(this, new FirebaseUser("phone", phoneNumber, phoneNumber));
    }
}
