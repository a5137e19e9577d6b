/*
 * Sends this installation's push token and its type to the server as a profile change for the
 * signed-in user. The outcome is only logged, so nothing here retries a failed registration.
 */
package common.tracker.app.sync;

import android.text.TextUtils;

import com.zenranor.blehunter.rxApi.ApiCallback;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.ModifyProfileRequestBody;

import app.shared.core.account.UserManager;
import timber.log.Timber;

/**
 * Registers this installation's push token with the server for the signed-in user.
 */
public class CloudSync {

    public static void upload(String type, String token) {
        // Nothing is sent for a null or empty token, or when no user is signed in.
        if (TextUtils.isEmpty(token) || !UserManager.getInstance().isLoggedIn()) {
            return;
        }
        // enqueue returns at once, so upload finishes before the server answers and the callback
        // runs later.
        ApiClient.userService().modifyProfile(ModifyProfileRequestBody.createRequestBody(type, token)).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String result) {
                Timber.i("push token registered");
            }

            @Override
            public void onFailure(ApiError error) {
                Timber.w("push token not registered: %s", error);
            }
        });
    }
}
