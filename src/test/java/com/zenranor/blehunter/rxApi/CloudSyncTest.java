/*
 * Checks that moving the app to a screen makes it send the tracker manager's push token to the
 * server for the signed-in user. The test polls the server's user record up to 200 times, 10 ms
 * apart, and drains the main looper each round. That allows about two seconds for the registration
 * before the assertion fails.
 */
package com.zenranor.blehunter.rxApi;

import static com.zenranor.blehunter.TestSupport.grantLocationAndBluetooth;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.entity.User;

import app.shared.core.account.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest extends StandInTest {

    @Test
    public void pushTokenIsRegisteredForTheSignedInUserWhenTheScreenChanges() throws Exception {
        NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
        User user = register("5550123", "secret");
        UserManager.getInstance().saveUser(user);
        grantLocationAndBluetooth();

        // Setting the current page is what sets off the token registration.
        app.setCurrentPage("MainActivity");
        String token = app.trackerManager.getToken(app);
        String registered = null;
        // The loop stops as soon as the server's deviceToken equals the local token.
        for (int i = 0; i < 200 && !token.equals(registered); i++) {
            Thread.sleep(10);
            // Idling runs the callbacks that the registration posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            String reply = ApiClient.accountService().getUser("Basic " + user.accessToken).blockingFirst();
            registered = new JSONObject(reply).getJSONObject("user").optString("deviceToken");
        }
        assertEquals(token, registered);
    }
}
