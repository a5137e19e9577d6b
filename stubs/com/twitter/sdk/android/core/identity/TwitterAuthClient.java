/*
 * Stand-in for Twitter Kit's sign-in client (sign-in SDK, not rebuilt): opens the stand-in
 * sign-in screen (system property "standin.signin.twitter" names a numeric user id); its answer
 * reaches the callback through onActivityResult. A cancel is a failure, as in Twitter Kit.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.zenranor.blehunter.standin.SignInScreen;

public class TwitterAuthClient {
    public static final int REQUEST_CODE = 140;
    private Callback<TwitterSession> callback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        activity.startActivityForResult(SignInScreen.intent(activity, "twitter"), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        String identity = SignInScreen.identity(data);
        if (resultCode == Activity.RESULT_OK && identity != null) {
            callback.success(new Result<>(new TwitterSession(Long.parseLong(identity))));
        } else {
            callback.failure(new TwitterException("sign-in cancelled"));
        }
    }
}
