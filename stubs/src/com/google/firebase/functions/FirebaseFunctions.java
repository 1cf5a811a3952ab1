// Stand-in for Firebase Functions: the redeem-code server grants purchases and is not here, so every call fails.
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        // The name is ignored; Firebase Functions would call the function of that name.
        return new HttpsCallableReference();
    }
}
