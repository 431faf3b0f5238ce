// Stand-in for Firebase Auth's sign-in result: the app uses no member of it.
package com.google.firebase.auth;

public interface AuthResult {
}
