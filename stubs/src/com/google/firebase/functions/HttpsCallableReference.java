// Stand-in for Firebase Functions' HttpsCallableReference: every call fails, as with no server reachable.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    HttpsCallableReference() {
    }

    public Task<HttpsCallableResult> call(Object data) {
        return Tasks.forException(new FirebaseFunctionsException());
    }
}
