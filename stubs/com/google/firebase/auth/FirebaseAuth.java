// Stand-in for Firebase Auth: a custom-token sign-in that accepts any non-empty token.
package com.google.firebase.auth;

import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * The task is already complete when returned; listeners added without an executor still run
     * later on the main thread, as gms Tasks do.
     */
    public Task<AuthResult> signInWithCustomToken(String token) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        if (TextUtils.isEmpty(token)) {
            source.setException(new IllegalArgumentException("Custom token is null or empty"));
        } else {
            source.setResult(new AuthResult() {
            });
        }
        return source.getTask();
    }
}
