// Stand-in for Firebase Functions' FirebaseFunctionsException: the failure of every call, the server being unavailable.
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

public class FirebaseFunctionsException extends FirebaseException {
    public enum Code {
        UNAVAILABLE
    }

    FirebaseFunctionsException() {
        super("UNAVAILABLE");
    }

    public Code getCode() {
        return Code.UNAVAILABLE;
    }

    public Object getDetails() {
        // Always null here; the real exception carries the details the function sent with its
        // error.
        return null;
    }
}
