/*
 * Stand-in for Google Sign-In's client (sign-in SDK, not rebuilt): its sign-in intent opens the
 * stand-in sign-in screen (system property "standin.signin.google" names the identity).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.zenranor.blehunter.standin.SignInScreen;

public class GoogleSignInClient {
    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    public Intent getSignInIntent() {
        return SignInScreen.intent(activity, "google");
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return new Task<>(null, null);
    }
}
