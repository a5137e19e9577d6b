/*
 * Stand-in for the Facebook SDK's login manager (sign-in SDK, not rebuilt): opens the stand-in
 * sign-in screen (system property "standin.signin.facebook" names the identity); its answer reaches
 * the registered callback through the CallbackManager.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.zenranor.blehunter.standin.SignInScreen;

import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 143;
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void setLoginBehavior(LoginBehavior behavior) {
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(SignInScreen.intent(activity, "facebook"), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        manager.register(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK && SignInScreen.identity(data) != null) {
                callback.onSuccess(new LoginResult(new AccessToken(SignInScreen.token(data))));
            } else {
                callback.onCancel();
            }
        });
    }
}
