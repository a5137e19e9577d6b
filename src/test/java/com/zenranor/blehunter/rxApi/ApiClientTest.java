/*
 * Exercises the account and tag calls of ApiClient against the AppServer that StandInTest starts
 * before each test. Each test first registers a phone account through the inherited register
 * helper. It then calls the Retrofit services synchronously with blockingFirst and reads the raw
 * reply text with parseJson or parseApiError. The tag test saves the registered user in
 * UserManager before calling the nut service, because the nut calls pass no token themselves.
 */
package com.zenranor.blehunter.rxApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.rxApi.model.ApiError;
import com.zenranor.blehunter.rxApi.model.LoginRequestBody;
import com.zenranor.blehunter.rxApi.model.RegisterRequestBody;
import com.zenranor.blehunter.rxApi.model.UpdateNutRequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.shared.core.account.UserManager;

/**
 * The app's account and tag calls through ApiClient, against the server stand-in on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends StandInTest {

    /**
     * Logs in with country code "+1" in mobile mode and returns the raw reply, whether it is
     * success or error JSON; blockingFirst blocks the test thread until the first emission.
     */
    String login(String phone, String password) {
        return ApiClient.accountService().login("mobile", LoginRequestBody.createWithMobile("+1", phone, password)).blockingFirst();
    }

    @Test
    public void registersWithTheCaptchaItWasSent() throws Exception {
        // register asks for a captcha, reads it back from the server and registers with it, so
        // this account is created.
        User user = register("5550100", "secret");
        assertEquals("5550100", user.getPhoneNumber());
        // The "+1" sent in the request comes back as country code "1", without the plus sign.
        assertEquals("1", user.getCountryCode());

        // A second number that was never sent a captcha, given a captcha of the test's own
        // choosing, must not be registered.
        String again = ApiClient.accountService().register("mobile",
                RegisterRequestBody.createWithMobile("+1", "5550101", "000000", "secret")).blockingFirst();
        // With false, parseApiError only turns the error reply into an ApiError; the refusal
        // arrives as code 204.
        assertEquals(204, ApiClient.parseApiError(again, false).errorCode);
    }

    @Test
    public void logsInWithThePassword() throws Exception {
        User registered = register("5550100", "secret");
        String reply = login("5550100", "secret");
        // A null ApiError means the reply carries no error, so the access_token can be read.
        assertNull(ApiClient.parseApiError(reply, false));
        String token = ApiClient.parseJson(reply).getString("access_token");
        // The token goes into a Basic Authorization header, and the user it loads must be the
        // registered one, compared by uuid.
        JSONObject user = ApiClient.parseJson(ApiClient.accountService().getUser("Basic " + token).blockingFirst());
        assertEquals(registered.uuid, user.getJSONObject("user").getString("uuid"));
    }

    @Test
    public void refusesAWrongPasswordAndAnUnknownAccount() throws Exception {
        register("5550100", "secret");
        // The right number with the wrong password gives 220, while a number never registered
        // gives 201.
        ApiError wrong = ApiClient.parseApiError(login("5550100", "guess"), false);
        assertEquals(220, wrong.errorCode);
        assertEquals(201, ApiClient.parseApiError(login("5550199", "secret"), false).errorCode);
    }

    @Test
    public void listsABoundTag() throws Exception {
        // Saving the user in UserManager makes the following nut calls run as this account.
        UserManager.getInstance().saveUser(register("5550100", "secret"));
        Nut nut = new Nut();
        nut.id = 7;
        nut.tagId = "tag-1";
        nut.name = "Keys";
        // The Nut travels inside UpdateNutRequestBody, and its id of 7 comes back from the server
        // as local_id.
        String bound = ApiClient.nutService().bindNut("v2", "bind", new UpdateNutRequestBody(nut)).blockingFirst();
        assertEquals(7, ApiClient.parseJson(bound).getJSONObject("nut").getLong("local_id"));

        // The bound tag is the first entry of nutsOwn with its tag_id and name, and nutsSub stays
        // empty because nothing was shared.
        JSONObject nuts = ApiClient.parseJson(ApiClient.nutService().getNuts().blockingFirst());
        JSONObject tag = nuts.getJSONArray("nutsOwn").getJSONObject(0);
        assertEquals("tag-1", tag.getString("tag_id"));
        assertEquals("Keys", tag.getString("name"));
        assertEquals(0, nuts.getJSONArray("nutsSub").length());
    }
}
