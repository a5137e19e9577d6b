/*
 * Stand-in for the Weibo SDK's sign-in (sign-in SDK, not rebuilt): authorize opens the stand-in
 * sign-in screen (system property "standin.signin.weibo" names the identity); its answer reaches
 * the listener through authorizeCallBack.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.zenranor.blehunter.standin.SignInScreen;

public class SsoHandler {
    public static final int REQUEST_CODE = 142;
    private final Activity activity;
    private WbAuthListener listener;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    public void authorize(WbAuthListener listener) {
        this.listener = listener;
        activity.startActivityForResult(SignInScreen.intent(activity, "weibo"), REQUEST_CODE);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        String identity = SignInScreen.identity(data);
        if (resultCode == Activity.RESULT_OK && identity != null) {
            listener.onSuccess(new Oauth2AccessToken(identity, SignInScreen.token(data)));
        } else {
            listener.cancel();
        }
    }
}
