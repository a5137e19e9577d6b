package com.zenranor.blehunter.rxApi;

import static com.zenranor.blehunter.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import com.zenranor.blehunter.TestSupport;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.CaptchaRequestBody;
import com.zenranor.blehunter.rxApi.model.RegisterRequestBody;
import com.zenranor.blehunter.standin.AppServer;

import f.j.a.GuideParser;

import org.junit.After;
import org.junit.Before;

import retrofit2.Call;

/**
 * Runs the server stand-in on a free localhost port and points ApiClient at it.
 */
abstract class StandInTest {
    final AppServer server = new AppServer();

    @Before
    public void startServer() throws Exception {
        TestSupport.startServer(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Enqueues the call and runs the main looper until its ApiCallback answers: reply text or ApiError. */
    static Object enqueue(Call<String> call, boolean handleError) throws InterruptedException {
        Object[] answer = new Object[1];
        call.enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String result) {
                answer[0] = result;
            }

            @Override
            public void onFailure(ApiError error) {
                answer[0] = error;
            }

            @Override
            public boolean shouldHandleError() {
                return handleError;
            }
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** As RegisterActivity: captcha by SMS, register with it, then load the user with the token. */
    User register(String phone, String password) throws Exception {
        enqueue(ApiClient.accountService().getCaptcha("captcha", CaptchaRequestBody.createWithMobile("+1", phone, "NUT_REGISTER")), false);
        String reply = ApiClient.accountService().register("mobile",
                RegisterRequestBody.createWithMobile("+1", phone, server.lastCaptcha(phone), password)).blockingFirst();
        assertTrue(reply, ApiClient.isSuccess(reply));
        String token = ApiClient.parseJson(reply).optString("access_token");
        String user = ApiClient.accountService().getUser("Basic " + token).blockingFirst();
        return GuideParser.fromJson(ApiClient.parseJson(user).optString("user"), User.class);
    }
}
