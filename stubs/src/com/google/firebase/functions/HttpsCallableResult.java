// Stand-in for Firebase Functions' HttpsCallableResult; never made, as every call of the stand-in fails.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private HttpsCallableResult() {
    }

    public Object getData() {
        return null;
    }
}
