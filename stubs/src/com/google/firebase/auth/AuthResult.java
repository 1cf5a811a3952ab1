// Stand-in for Firebase Auth's AuthResult: the result of a sign-in, which the callers only wait for.
package com.google.firebase.auth;

public interface AuthResult {
}
