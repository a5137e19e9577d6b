/*
 * Checks how replies become ApiError values: error bodies, HTTP failures with or without a JSON
 * envelope, and lost connections. It also checks how an ended token signs the user out unless the
 * callback opts out. The enqueue helper from StandInTest runs a call asynchronously and returns
 * either the reply text or the ApiError that its callback received. The last test checks which
 * text ApiErrorHandler shows as a toast for a code.
 */
package com.zenranor.blehunter.rxApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.rxApi.model.ApiError;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.shared.core.account.UserManager;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * How replies become ApiErrors, and how the sign-in token travels and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiErrorRulesTest extends StandInTest {

    @Test
    public void errorBodiesHttpErrorsAndLostConnectionsBecomeApiErrors() throws Exception {
        // isSuccess accepts a body whose ret is 0 and rejects null.
        assertTrue(ApiClient.isSuccess("{\"ret\":0,\"nut\":{}}"));
        assertFalse(ApiClient.isSuccess(null));
        // The body's ret becomes errorCode and its error field becomes errorMsg.
        ApiError body = ApiClient.parseApiError("{\"ret\":220,\"error\":\"wrong password\"}", false);
        assertEquals("wrong password", body.errorMsg);

        UserManager.getInstance().saveUser(register("5550100", "secret"));
        // Deleting a tag the account does not have reaches the callback's onFailure with code 304.
        ApiError missing = (ApiError) enqueue(ApiClient.nutService().deleteNut(ApiClient.params("tagId", "none")), true);
        assertEquals(304, missing.errorCode);

        // A body that is not JSON keeps the HTTP status, here 503, as the error code.
        HttpException plain = new HttpException(Response.error(503, ResponseBody.create(null, "busy")));
        assertEquals(503, ApiErrorHandler.fromThrowable(plain).errorCode);
        // A JSON envelope with ret 401 inside an HTTP 401 is reported as an expired token.
        HttpException enveloped = new HttpException(Response.error(401, ResponseBody.create(null, "{\"ret\":401,\"error\":\"expired\"}")));
        assertTrue(ApiErrorHandler.fromThrowable(enveloped).isTokenExpired());

        // Once the server is stopped the call cannot connect, and that failure maps to
        // ApiError.NETWORK, the same as a bare IOException.
        server.stop();
        ApiError offline = (ApiError) enqueue(ApiClient.userService().version(), true);
        assertEquals(ApiError.NETWORK, offline.errorCode);
        assertEquals(ApiError.NETWORK, ApiErrorHandler.fromThrowable(new IOException()).errorCode);
    }

    @Test
    public void anEndedTokenSignsOutUnlessTheCallbackOptsOut() throws Exception {
        UserManager.getInstance().saveUser(register("5550100", "secret"));
        // Logging out on the server ends the token while the saved user stays, so the next two
        // calls carry an ended token.
        assertTrue(enqueue(ApiClient.accountService().logout(), true) instanceof String);

        // With shouldHandleError false, the callback gets the expired-token error but the local
        // sign-in is kept.
        ApiError kept = (ApiError) enqueue(ApiClient.nutService().deleteNut(ApiClient.params("tagId", "t")), false);
        assertTrue(kept.isTokenExpired());
        assertTrue(UserManager.getInstance().isLoggedIn());

        // With true, the same error clears the saved user.
        ApiError expired = (ApiError) enqueue(ApiClient.nutService().deleteNut(ApiClient.params("tagId", "t")), true);
        assertTrue(expired.isTokenExpired());
        assertNull(UserManager.getInstance().getUser());
    }

    @Test
    public void showsTheServerMessageOrOneForTheCode() {
        Context context = RuntimeEnvironment.getApplication();
        // A message given together with the code is shown as it is.
        ApiErrorHandler.handle(context, 220, "Wrong password");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // With no message, the NETWORK code falls back to the api_error_network string.
        ApiErrorHandler.handle(context, ApiError.NETWORK, null);
        assertEquals(context.getString(R.string.api_error_network), ShadowToast.getTextOfLatestToast());
    }
}
