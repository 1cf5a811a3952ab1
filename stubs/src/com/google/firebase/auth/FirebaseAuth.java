// Stand-in for Firebase Auth: the signed-in user is held in memory and signing in is plain.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        // Each call makes a new uid, and the user is set before the task is returned, already
        // complete; Firebase Auth completes the task later.
        currentUser = new FirebaseUser("firebase", UUID.randomUUID().toString(), null);
        return Tasks.forResult(new AuthResult() { });
    }

    // Custom tokens are made by the app's sign-in server, which is not here.
    public Task<AuthResult> signInWithCustomToken(String token) {
        return Tasks.forException(new FirebaseException("no sign-in server"));
    }

    // Called by the stand-in sign-in screen: the typed number becomes the user, its uid derived from it.
    public void signInWithPhoneNumber(String phoneNumber) {
        String uid = UUID.nameUUIDFromBytes(phoneNumber.getBytes(StandardCharsets.UTF_8)).toString();
        currentUser = new FirebaseUser("firebase", uid, phoneNumber);
    }

    public void signOut() {
        currentUser = null;
    }
}
