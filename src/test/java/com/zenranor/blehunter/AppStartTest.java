/*
 * Robolectric tests of application start-up. They check that a signed-in user's screens send
 * foreground and background start intents to the tracker service, and that the current-page stack
 * follows created and destroyed screens when nobody is signed in. They also check that a saved
 * user outlives a new UserManager, and that the small device-list widget shows a saved tag's name
 * and connection. Each test starts with no user, the database closed, the foreground flag cleared
 * and the process-lifecycle provider set up again.
 */
package com.zenranor.blehunter;

import static com.zenranor.blehunter.TestSupport.bindBleService;
import static com.zenranor.blehunter.TestSupport.signOutAndCloseDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.RuntimeEnvironment;

import com.wellelio.nutapp.appwidget.DeviceListSmallAppWidgetProvider;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.service.NutTrackerService;
import com.zenranor.blehunter.stub.StandInTag;

import app.shared.core.account.UserManager;
import app.shared.core.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();

    /**
     * Android creates the manifest's providers at start; Robolectric only on first use. Statics
     * outlive one test's application, so the process state starts over here.
     */
    @Before
    public void startProcess() {
        signOutAndCloseDatabase();
        // A static, so a foreground state left by an earlier test would otherwise show up in
        // isAppForeground().
        NutTrackerApplication.appForeground = false;
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.zenranor.blehunter.lifecycle-process");
    }

    /**
     * A uuid and an access token are all these tests set; saving this user is what counts as
     * signed in.
     */
    private static User signedInUser() {
        User user = new User();
        user.uuid = "u1";
        user.accessToken = "token";
        return user;
    }

    @Test
    public void appStartsTheTrackerServiceOnForegroundAndBackgroundForASignedInUser() {
        UserManager.getInstance().saveUser(signedInUser());
        assertFalse(NutTrackerApplication.isAppForeground());

        // Resuming the first screen is what switches the app to foreground and queues the
        // foreground action for NutTrackerService.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(NutTrackerApplication.isAppForeground());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.wellelio.action.app.foreground", started.getAction());
        assertEquals(NutTrackerService.class.getName(), started.getComponent().getClassName());

        screen.pause().stop();
        // The switch to background is not checked right after stop: two seconds of looper time run
        // first, so delayed stop handling can happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(NutTrackerApplication.isAppForeground());
        // getNextStartedService takes intents off a queue, so with the foreground intent already
        // taken above, this is the next one.
        assertEquals("com.wellelio.action.app.background", shadowOf(app).getNextStartedService().getAction());
        assertTrue(app.isTrackerReady());
    }

    @Test
    public void nobodySignedInStartsNoServiceAndTheStackFollowsDestroyedScreens() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<TopScreen> top = Robolectric.buildActivity(TopScreen.class).setup();
        // With nobody signed in, opening screens queues no service intent; the current page is the
        // simple class name of the newest open screen.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("TopScreen", app.getCurrentPage());

        // Destroying the lower screen leaves TopScreen current; once the top one is destroyed too,
        // the stack is empty and the current page is null.
        first.pause().stop().destroy();
        assertEquals("TopScreen", app.getCurrentPage());
        top.pause().stop().destroy();
        assertNull(app.getCurrentPage());
    }

    @Test
    public void signedInUserSurvivesARestart() {
        UserManager.getInstance().saveUser(signedInUser());

        // A fresh UserManager reads back what saveUser stored, as after a restart; clearUser
        // removes it for later instances as well.
        UserManager afterRestart = new UserManager();
        assertTrue(afterRestart.isLoggedIn());
        assertEquals("u1", afterRestart.getUser().uuid);

        afterRestart.clearUser();
        assertFalse(new UserManager().isLoggedIn());
    }

    @Test
    public void widgetsListTheSavedTagsAndTheirConnection() throws InterruptedException {
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // The address 00:00:00:00:01:02 is hex 0x000000000102, which DeviceConverter turns into
        // device id 258, the id given to the saved Nut below.
        StandInTag tag = new StandInTag(app, "00:00:00:00:01:02", 5);
        tag.pairWithApp();
        tag.advertise();
        bindBleService();
        Nut nut = new Nut();
        nut.deviceId = "258";
        nut.deviceName = 5;
        nut.name = "Keys";
        nut.updateTime = AppUtils.nowSeconds();
        app.getAppDatabase().nutDao().insert(nut);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget makes its provider ask NutTrackerService for an update, which shows
        // up as a queued started-service intent.
        int id = widgets.createWidget(DeviceListSmallAppWidgetProvider.class, R.layout.appwidget_device_list);
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(NutTrackerService.ACTION_WIDGET_UPDATE, update.getAction());

        // The update intent is handed to a real service instance, with flags 0 and start id 1.
        Robolectric.buildService(NutTrackerService.class, update).create().startCommand(0, 1);
        String text = "";
        // The saved tags load on Room's background thread: give it real time as well.
        for (int i = 0; i < 100 && !text.equals("Keys · connected"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Polls at most 100 times, each turn 20 ms of real time plus 100 ms of looper time,
            // until the list shows the tag's name and state.
            text = ((TextView) widgets.getViewFor(id).findViewById(R.id.appwidget_device_list)).getText().toString();
        }
        assertEquals("Keys · connected", text);
    }

    /**
     * A second screen class, so the page stack can be told apart from the plain Activity opened
     * first.
     */
    public static class TopScreen extends Activity {
    }
}
