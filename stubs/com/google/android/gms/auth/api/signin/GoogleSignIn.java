/*
 * Stand-in for Google Sign-In (sign-in SDK, not rebuilt): reads the stand-in sign-in screen's
 * answer. A cancelled sign-in fails with status 12501, as the SDK's does.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.zenranor.blehunter.standin.SignInScreen;

public final class GoogleSignIn {
    static final int SIGN_IN_CANCELLED = 12501;
    static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String identity = SignInScreen.identity(data);
        if (identity == null) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED, "sign-in cancelled"));
        }
        lastAccount = new GoogleSignInAccount(identity, SignInScreen.token(data));
        return new Task<>(lastAccount, null);
    }
}
