/*
 * Stand-in for the QQ SDK (sign-in SDK, not rebuilt): login opens the stand-in sign-in screen
 * (system property "standin.signin.qq" names the identity); its answer reaches the listener as the
 * SDK's JSON reply (openid, access_token) through onActivityResultData.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenranor.blehunter.standin.SignInScreen;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 141;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        activity.startActivityForResult(SignInScreen.intent(activity, "qq"), REQUEST_LOGIN);
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        String identity = SignInScreen.identity(data);
        if (resultCode != Activity.RESULT_OK || identity == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject().put("openid", identity).put("access_token", SignInScreen.token(data)));
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
        }
        return true;
    }
}
