/*
 * Hands push JSON payloads straight to HandleMsgIntentService and checks both the local data
 * change and what the user sees. When appForeground is true the user gets a notification;
 * otherwise DialogBoxForPushActivity is started with a type extra. Each test starts signed out,
 * with the database closed, the app in the background and the BLE service bound. push runs the
 * service synchronously and then lets one second of main-looper time pass, so that posted work
 * runs. The last test reaches the same service through the hidden MQTT test screen in settings.
 */
package com.zenranor.blehunter.service;

import static com.zenranor.blehunter.TestSupport.closeDatabase;
import static com.zenranor.blehunter.TestSupport.bindBleService;
import static com.zenranor.blehunter.TestSupport.press;
import static com.zenranor.blehunter.TestSupport.signOutAndCloseDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.entity.Locator;
import com.zenranor.blehunter.entity.PushMessage;
import com.zenranor.blehunter.entity.Tracker;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.mqtt.MQTTTestActivity;
import com.zenranor.blehunter.provider.LocatorDao;
import com.zenranor.blehunter.provider.SettingsDao;
import com.zenranor.blehunter.ui.DialogBoxForPushActivity;
import com.zenranor.blehunter.ui.MainActivity;
import com.zenranor.blehunter.ui.NotificationCenterActivity;
import com.zenranor.blehunter.ui.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.shared.core.account.UserManager;

/**
 * Push payloads as the push channel hands them to HandleMsgIntentService: the local data is
 * updated, then a notification (app in front) or the push dialog (app behind).
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    /**
     * Robolectric's application object, used for started activities and services and for the
     * notification manager.
     */
    private final NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts signed out with the database closed, so tags saved by an earlier test
        // do not carry over.
        signOutAndCloseDatabase();
        // Background is the default; the test that expects a notification sets it to true itself.
        NutTrackerApplication.appForeground = false;
        bindBleService();
    }

    @After
    public void tearDown() {
        closeDatabase();
    }

    /**
     * The payload is passed as the "message" extra, and handleIntent runs it synchronously before
     * one second of looper time passes.
     */
    private void push(String json) {
        Robolectric.buildIntentService(HandleMsgIntentService.class, new Intent().putExtra("message", json))
                .create().handleIntent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Notification onlyNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must have been posted, or the assertion fails.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * Saves locator L1, named Bike, with a Tracker device, so that a push can refer to it by uuid.
     */
    private static Locator sharedTracker() {
        Locator locator = new Locator();
        locator.uuid = "L1";
        locator.name = "Bike";
        locator.device = new Tracker();
        LocatorDao.getInstance().save(locator);
        return locator;
    }

    @Test
    public void endedTrackerShareRemovesItHereAndNotifiesInFront() {
        NutTrackerApplication.appForeground = true;
        sharedTracker();
        // The payload names only the uuid, so the text "Bike" can only come from the locator saved
        // beforehand, which the push then removes.
        push("{\"event\":\"locator_share_delete\",\"id\":\"p1\",\"user_name\":\"Ann\",\"locator\":{\"uuid\":\"L1\"}}");

        assertNull(LocatorDao.getInstance().findById("L1"));
        assertEquals("Ann stopped sharing Bike with you", onlyNotification().extras.getString(Notification.EXTRA_TEXT));
        // The drawer's notification center lists it.
        NotificationCenterActivity center = Robolectric.buildActivity(NotificationCenterActivity.class).setup().get();
        RecyclerView list = center.findViewById(R.id.recyclerView);
        assertEquals("Ann stopped sharing Bike with you", ((TextView) list.getChildAt(0).findViewById(R.id.desc)).getText().toString());
    }

    @Test
    public void acceptedShareIsAddedToTheTagAndShownAsTheDialogBehind() {
        Nut nut = new Nut();
        nut.deviceId = "258";
        nut.uuid = "N1";
        nut.isOwner = true;
        nut.save();
        // accept_share for the owned tag N1 adds user u9 to its sharedUsers.
        push("{\"event\":\"accept_share\",\"id\":\"p2\",\"nut_uuid\":\"N1\",\"user_name\":\"Bo\",\"user_id\":\"u9\"}");

        Nut shared = SettingsDao.getInstance().findNut("N1");
        assertEquals("u9", shared.sharedUsers.get(0).userUuid);
        // With the app in the background the push starts the dialog activity with type 2 instead
        // of posting a notification.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogBoxForPushActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(2, dialog.getIntExtra("type", 0));
        DialogBoxForPushActivity box = Robolectric.buildActivity(DialogBoxForPushActivity.class, dialog).setup().get();
        assertEquals("Bo accepted your shared tag", ((TextView) box.dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void cancelledShareKeepsTheOwnersTagAndRemovesOneSharedWithMe() {
        // N1 is owned, while N2 leaves isOwner at its default and stands for a tag shared with
        // this user.
        Nut own = new Nut();
        own.deviceId = "258";
        own.uuid = "N1";
        own.isOwner = true;
        own.save();
        Nut sharedWithMe = new Nut();
        sharedWithMe.deviceId = "259";
        sharedWithMe.uuid = "N2";
        sharedWithMe.save();

        // Cancelling the share of an owned tag keeps the tag and starts the dialog with type 3.
        push("{\"event\":\"cancel_share\",\"id\":\"p4\",\"nut_uuid\":\"N1\",\"user_name\":\"Bo\"}");
        assertNotNull(SettingsDao.getInstance().findNut("N1"));
        assertEquals(3, shadowOf(app).getNextStartedActivity().getIntExtra("type", 0));

        // Cancelling a tag shared with this user deletes it locally.
        push("{\"event\":\"cancel_share\",\"id\":\"p5\",\"nut_uuid\":\"N2\",\"user_name\":\"Ann\"}");
        assertNull(SettingsDao.getInstance().findNut("N2"));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        DialogBoxForPushActivity box = Robolectric.buildActivity(DialogBoxForPushActivity.class, dialog).setup().get();
        assertEquals("Ann stopped sharing a tag with you", ((TextView) box.dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void safeRegionTextWaitsForTheDialogBehindAndSignOutEndsTheSession() {
        // In the background, safe_region_enter posts no notification and starts the dialog with
        // type 11, carrying the PushMessage parcel with regionName "Home".
        push("{\"event\":\"safe_region_enter\",\"id\":\"p3\",\"user_name\":\"Cy\",\"region_name\":\"Home\"}");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        Intent region = shadowOf(app).getNextStartedActivity();
        assertEquals(11, region.getIntExtra("type", 0));
        assertEquals("Home", region.<PushMessage>getParcelableExtra("push_msg").regionName);

        // A user is saved so that the logout push has a session to end.
        UserManager.getInstance().saveUser(new User());
        push("{\"event\":\"logout\"}");
        Intent logout = shadowOf(app).getNextStartedActivity();
        DialogBoxForPushActivity box = Robolectric.buildActivity(DialogBoxForPushActivity.class, logout).setup().get();
        // Pressing the positive button signs out and then starts MainActivity.
        press(box.dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertEquals(MainActivity.class.getName(), shadowOf(box).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hiddenSettingsPushTestHandsAPayloadToTheService() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Five clicks on the tab title reveal the tab that opens the MQTT test screen.
        for (int i = 0; i < 5; i++) {
            settings.findViewById(R.id.tab_title).performClick();
        }
        settings.findViewById(R.id.tab_log_mqtt).performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        MQTTTestActivity test = Robolectric.buildActivity(MQTTTestActivity.class, opened).setup().get();
        ((EditText) test.findViewById(R.id.et_mqtt_message)).setText("{\"event\":\"email_active\"}");
        test.findViewById(R.id.btn_mqtt_send).performClick();
        // Other services may have been started first, so the loop skips ahead to the
        // HandleMsgIntentService intent.
        Intent service = shadowOf(app).getNextStartedService();
        while (!HandleMsgIntentService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(app).getNextStartedService();
        }
        // The typed payload reaches the service unchanged as its "message" extra.
        assertEquals("{\"event\":\"email_active\"}", service.getStringExtra("message"));
    }
}
