/*
 * Robolectric tests drive a tag's category, alert, sound, find-phone, battery, silence and
 * firmware screens against the app's own BLEService and NutTrackerService and a StandInTag. Most
 * tests begin with connectedTag, which turns Bluetooth on, makes the tag pair and advertise, sets
 * up BLEService, inserts the tag's Nut row and starts the tracker service, then waits until
 * BLEService has the tag online. The tests then click views and confirm pickers and dialogs, and
 * check three things: the tag's own state, the row in the database, and the result intent a screen
 * returns. The silence tests first save a silence through the screens, using helpers shared with
 * SilentModeScreensTest. They then check twice with alerted(): once while the silence covers the
 * phone, and once after the phone leaves it. The fields tag, ble, tracker, bleMessages and server
 * are shared between helpers within one test, and freshProcess and stopServer clear state between
 * tests.
 */
package com.zenranor.blehunter.ui;

import static com.zenranor.blehunter.TestSupport.signOutAndCloseDatabase;
import static com.zenranor.blehunter.TestSupport.bindBleService;
import static com.zenranor.blehunter.TestSupport.find;
import static com.zenranor.blehunter.TestSupport.grantLocationAndBluetooth;
import static com.zenranor.blehunter.TestSupport.runRoomOnMainLooper;
import static com.zenranor.blehunter.TestSupport.start;
import static com.zenranor.blehunter.TestSupport.startServer;
import static com.zenranor.blehunter.TestSupport.turnOnBluetooth;
import static com.zenranor.blehunter.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static com.zenranor.blehunter.ui.SilentModeScreensTest.add;
import static com.zenranor.blehunter.ui.SilentModeScreensTest.enterName;
import static com.zenranor.blehunter.ui.SilentModeScreensTest.enterTime;
import static com.zenranor.blehunter.ui.SilentModeScreensTest.opened;
import static com.zenranor.blehunter.ui.SilentModeScreensTest.returnResult;
import static com.zenranor.blehunter.ui.SilentModeScreensTest.rows;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.fragment.app.DialogFragment;

import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.TestSupport;
import com.zenranor.blehunter.ble.BLEService;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.dfu.DfuActivity;
import com.zenranor.blehunter.dfu.DfuService;
import com.zenranor.blehunter.standin.AppServer;
import com.zenranor.blehunter.service.DataSyncIntentService;
import com.zenranor.blehunter.service.NutTrackerService;
import com.zenranor.blehunter.stub.StandInTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.Random;

import core.shared.app.AppConstants;
import core.shared.app.media.SoundPlayer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import app.shared.core.account.UserManager;
import app.shared.core.model.ProductCategory;
import app.shared.core.store.DeviceStore;
import app.shared.core.util.AppUtils;

/**
 * A tag's alert, category and control screens, started as their callers start them, with the
 * app's services and a stand-in tag.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertScreensTest {

    /**
     * The cast holds only while Robolectric builds the manifest's application class, which must be
     * NutTrackerApplication.
     */
    private final NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
    /**
     * Set only by tapFirmwareRow; stays null in every other test, which stopServer allows for.
     */
    private AppServer server;
    /**
     * Set by connectedTag; tests that never call it, such as the category and dialog-button tests,
     * leave tag, ble and tracker null and must not use the helpers that read them.
     */
    private StandInTag tag;
    private BLEService ble;
    private NutTrackerService tracker;
    /** What BLEService has told its clients, by message number. */
    private final java.util.List<Integer> bleMessages = new java.util.ArrayList<>();

    /**
     * The database and the signed-in user outlive a test: each begins and leaves with neither
     * (a user left by another class would carry its alert settings here).
     */
    @Before
    @After
    public void freshProcess() {
        signOutAndCloseDatabase();
    }

    @After
    public void stopServer() {
        // Clearing the delegate puts the Arch task executor back to its default, so a delegate
        // installed for one test's Room work does not carry into the next test.
        ArchTaskExecutor.getInstance().setDelegate(null);
        // Only the firmware tests started a server.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The short real sleep lets work on other threads, such as BLEService's timer or database
     * queries, post to the main looper. Only then is the looper's clock moved on and its due tasks
     * run. With idle(0), only what is due after that 10 ms pause runs.
     */
    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The user's tag saved and its stand-in nearby; the tracker service, as the app starts it,
     * binds BLEService, which connects the tag.
     */
    private Nut connectedTag() throws InterruptedException {
        // A blank Nut keeps the app's defaults for every alert field that connectedTag does not
        // set.
        return connectedTag(new Nut());
    }

    /**
     * Callers preset alert fields on the Nut (disconnectRemind, remindTime, mode, alert period,
     * isOwner) before it is inserted. deviceId, deviceName, name, status and updateTime are
     * overwritten here. The Nut returned is the row read back from the database, not the object
     * passed in.
     */
    Nut connectedTag(Nut nut) throws InterruptedException {
        turnOnBluetooth();
        // Type 5 matches nut.deviceName below, the firmware the server holds under "5", and
        // DeviceStore's getDeviceInfo(5).
        tag = new StandInTag(app, "00:00:00:00:01:02", 5);
        tag.pairWithApp();
        tag.advertise();
        ble = Robolectric.setupService(BLEService.class);
        bindBleService(ble);
        // Every message.what that BLEService sends its clients is recorded, so takeTagAway can
        // poll for the lost-tag message.
        TestSupport.subscribe(ble, message -> bleMessages.add(message.what));
        // Every findById and the battery query in this class use this id.
        nut.deviceId = "258";
        nut.deviceName = 5;
        nut.name = "Keys";
        nut.status = 1;
        nut.updateTime = AppUtils.nowSeconds();
        // The row is written before the tracker service starts, so the tag is already saved when
        // the service begins.
        app.getAppDatabase().nutDao().insert(nut);
        // The service gets the same ACTION_START intent, with flags 0 and start id 1, and is then
        // kept so that ringing() can read its alert player.
        tracker = Robolectric.buildService(NutTrackerService.class, new Intent(NutTrackerService.ACTION_START)).create().startCommand(0, 1).get();
        // Connection happens on BLEService's own schedule, so online() is polled instead of
        // waiting a fixed time.
        waitFor(this::online, 100, 100);
        return app.getAppDatabase().nutDao().findById("258");
    }

    private boolean online() {
        // The null check comes first because BLEService has no controller for the address until it
        // starts connecting; && keeps isOnline from being called on null.
        return ble.getDeviceControllers().getController(tag.getAddress()) != null
                && ble.getDeviceControllers().getController(tag.getAddress()).isOnline();
    }

    @Test
    public void pickedCategoryGoesBackToTheTagPage() {
        // Only the category is set; this screen needs no connected tag or services.
        Nut nut = new Nut();
        nut.category = ProductCategory.KEY.getCode();
        SettingCategoryActivity page = start(SettingCategoryActivity.class, new Intent().putExtra("nut", nut));
        RecyclerView list = page.findViewById(R.id.list);
        // Twelve categories are listed whatever the current one is.
        assertEquals(12, list.getAdapter().getItemCount());

        // Choosing a row finishes the page at once with RESULT_OK, with no back press. Row 1, the
        // second row, comes back as WALLET's code.
        list.getChildAt(1).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(ProductCategory.WALLET.getCode(), shadowOf(page).getResultIntent().getStringExtra("selected_category"));
    }

    @Test
    public void advancedActionAnswerIsToasted() throws InterruptedException {
        Nut nut = connectedTag();
        AdvancedSettingActivity page = start(AdvancedSettingActivity.class, new Intent().putExtra("nut", nut));
        // The waits let the page reach the tag before the click, and let the tag's answer come
        // back as the toast afterwards.
        idle(100);
        page.findViewById(R.id.advanced_led_check).performClick();
        idle(100);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    /** Picks a value in the number picker shown under this tag and confirms it. */
    private static void pick(BaseActivity page, String tag, int index) {
        // Idling first runs the pending fragment transaction, so the dialog fragment can be found
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // setValue takes a picker value, not a displayed label. In these tests value 3 on the
        // tag-alert picker gave 30 s, value 1 on the phone-alert picker gave 10 s, and value 2 on
        // BluetoothDeviceAlertActivity's picker gave 30 s.
        find(picker.getWindow().getDecorView(), NumberPicker.class).setValue(index);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling again lets the page handle the confirmed value before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertSettingsReachTheTagAndAreSavedAndReturned() throws InterruptedException {
        Nut nut = connectedTag();
        // A period from 0 to 86400 seconds covers the whole day, so the tag's alert period
        // includes whatever time the test runs at.
        nut.deviceAlertPeriodStart = 0;
        nut.deviceAlertPeriodEnd = 86400;
        // The tag's settings page opens it for its result (request 10).
        AlertModeSettingActivity page = start(AlertModeSettingActivity.class, new Intent().putExtra("nut", nut));
        idle(100);
        page.findViewById(R.id.tag_alert_switch).performClick();
        idle(100);
        // Checking the tag itself shows the switch went over Bluetooth, not just into the row.
        assertTrue(tag.isLostAlertOn());
        page.findViewById(R.id.tag_alert_delay_row).performClick();
        pick(page, "number_picker_tag_device_alert", 3);
        idle(100);
        assertEquals(30, tag.getAlertDelay());
        // The phone-alert settings are saved to the row alone, so no idle is needed before reading
        // them back.
        page.findViewById(R.id.phone_alert_switch).performClick();
        page.findViewById(R.id.phone_alert_delay_row).performClick();
        pick(page, "number_picker_tag_phone_alert", 1);
        assertEquals("10s", ((TextView) page.findViewById(R.id.phone_alert_delay_text)).getText().toString());

        Nut saved = app.getAppDatabase().nutDao().findById("258");
        // The tag-alert switch is stored as twoWayAntiLost = 1, and the picked delay of 30 as
        // bleDeviceAlertTime.
        assertEquals(1, saved.twoWayAntiLost);
        assertEquals(30, saved.bleDeviceAlertTime);
        assertTrue(saved.isPhoneAlertOn());
        assertEquals(10, saved.remindTime);
        // The back press puts the updated Nut into the result intent for the caller.
        page.onBackPressed();
        Nut returned = shadowOf(page).getResultIntent().getParcelableExtra("nut");
        assertEquals(10, returned.remindTime);

        // Alert mode off hides the settings and switches the tag's own alert off.
        page = start(AlertModeSettingActivity.class, new Intent().putExtra("nut", saved));
        idle(100);
        page.findViewById(R.id.alert_mode_switch).performClick();
        idle(100);
        assertFalse(tag.isLostAlertOn());
        assertEquals(View.GONE, page.findViewById(R.id.alert_settings).getVisibility());
        // Turning alert mode off is written to the row as well as sent to the tag.
        assertFalse(app.getAppDatabase().nutDao().findById("258").isAlertModeOn());
    }

    @Test
    public void pickedAlertSoundIsPreviewedSavedAndShown() throws InterruptedException {
        Nut nut = connectedTag();
        // Only the alarm can be played, so a preview of another sound would not play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, AppConstants.ALERT_SOUND_LIST[2]),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        AlertModeSettingActivity alert = start(AlertModeSettingActivity.class, new Intent().putExtra("nut", nut));
        // The page opens the sound list for a result; its intent is captured so the result can be
        // fed back with the matching request.
        alert.findViewById(R.id.alert_sound_row).performClick();
        Intent open = shadowOf(alert).getNextStartedActivityForResult().intent;
        SettingAlertSoundActivity sounds = start(SettingAlertSoundActivity.class, open);
        RecyclerView list = sounds.findViewById(R.id.recycler_view);
        // Row 2 is the same index as ALERT_SOUND_LIST[2], the only sound given media info, so this
        // preview can play.
        list.getChildAt(2).performClick();
        idle(10);
        assertTrue(sounds.mSoundPlayer.isPlaying());
        // The choice is saved at once as the index into the sound list, before the user leaves the
        // list.
        assertEquals(2, app.getAppDatabase().nutDao().findById("258").disconnectRingtone);

        sounds.onBackPressed();
        // Leaving the list stops the preview.
        assertFalse(sounds.mSoundPlayer.isPlaying());
        // Passing back the captured intent gives the result the request code the alert page used,
        // so the page accepts it.
        shadowOf(alert).receiveResult(open, Activity.RESULT_OK, shadowOf(sounds).getResultIntent());
        assertEquals("Alarm", ((TextView) alert.findViewById(R.id.alert_sound_text)).getText().toString());
    }

    @Test
    public void findPhoneSwitchIsSavedAndReturned() throws InterruptedException {
        Nut nut = connectedTag();
        FindPhoneActivity page = start(FindPhoneActivity.class, new Intent().putExtra("nut", nut));
        page.findViewById(R.id.find_phone_switch).performClick();
        // A single click turns find-phone off, which shows the tag was inserted with it on.
        assertFalse(app.getAppDatabase().nutDao().findById("258").isFindPhoneEnabled());
        page.onBackPressed();
        assertFalse(((Nut) shadowOf(page).getResultIntent().getParcelableExtra("nut")).isFindPhoneEnabled());
        page.findViewById(R.id.permission_hint).performClick();
        // The hint opens the permission status screen without asking for a result.
        assertEquals(PermissionStatusActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    private boolean ringing() {
        // Reads the tracker service's private alertPlayer by name through reflection, so it
        // depends on that field name.
        return ReflectionHelpers.<SoundPlayer>getField(tracker, "alertPlayer").isPlaying();
    }

    /** The alert dialog the tracker service opened (as Android starts it), or null. */
    private DialogContainerActivity openedDialog(int type) {
        // getNextStartedActivity consumes the recorded intent, so each call sees the next activity
        // start, and null once none are left.
        Intent opened = shadowOf(app).getNextStartedActivity();
        if (opened == null) {
            return null;
        }
        // A missing type extra reads as 0, which fails any expected type here.
        assertEquals(type, opened.getIntExtra("type", 0));
        return start(DialogContainerActivity.class, opened);
    }

    /** The tag leaves; BLEService, which waits its shortest (3 s) here, tells the tracker service. */
    void takeTagAway() throws InterruptedException {
        // The default sound, index 0, gets media info so the alert player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, AppConstants.ALERT_SOUND_LIST[0]),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ble.getDeviceControllers().getController(tag.getAddress()).setLevel(3);
        // The tag leaves only after its controller's level is set, so BLEService uses the shorter
        // wait.
        tag.goAway();
        // BLEService's timer runs in real time: wait until it has told the lost tag (26).
        for (int i = 0; i < 100 && !bleMessages.contains(26); i++) {
            Thread.sleep(100);
            idle(100);
        }
        // Runs whatever the lost-tag message posted, without moving the clock on.
        idle(0);
    }

    private static void press(int button) {
        // Idling first lets a dialog the activity is about to show be created, so getLatestDialog
        // finds it.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.press(ShadowDialog.getLatestDialog(), button);
    }

    @Test
    public void lostTagRingsThePhoneAfterItsDelayUntilStopped() throws InterruptedException {
        Nut nut = new Nut();
        // disconnectRemind 1 turns on the phone's alert for a lost tag, and remindTime 10 delays
        // it by 10 s.
        nut.disconnectRemind = 1;
        nut.remindTime = 10;
        connectedTag(nut);
        takeTagAway();
        // Right after the loss, nothing rings, because the 10 s delay has not passed.
        assertFalse(ringing());
        // Moving the looper on by exactly remindTime brings on the ring.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(ringing());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // The returned activity is not needed; starting it shows the dialog that press then
        // answers.
        openedDialog(3);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(ringing());
    }

    @Test
    public void lostTagWithItsAlertModeOffRaisesNothing() throws InterruptedException {
        Nut nut = new Nut();
        nut.disconnectRemind = 1;
        // mode 1 is the row's alert-mode-off value; the alert page's switch checks the same state
        // through isAlertModeOn.
        nut.mode = 1;
        connectedTag(nut);
        takeTagAway();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(ringing());
        // Null means the tracker service started no dialog activity at all.
        assertEquals(null, openedDialog(3));
    }

    /**
     * The silences the screens made before the user's tag (phone alert on) connected; the tag
     * leaves. True when the phone alerted, ringing with its dialog, within the tag's delay.
     */
    private boolean lostTagAlerts() throws InterruptedException {
        Nut nut = new Nut();
        nut.disconnectRemind = 1;
        nut.remindTime = 10;
        connectedTag(nut);
        takeTagAway();
        return alerted();
    }

    private boolean alerted() {
        // Ten seconds matches the remindTime that lostTagAlerts sets, so a phone alert is due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        boolean ringing = ringing();
        // The player is stopped after reading it, so a later lostAgainAlerts starts from silence.
        ReflectionHelpers.<SoundPlayer>getField(tracker, "alertPlayer").stop();
        boolean dialog = false;
        // Every recorded start is drained, which leaves nothing stale for the next check, and any
        // start of type 3 counts as the dialog.
        for (Intent opened = shadowOf(app).getNextStartedActivity(); opened != null; opened = shadowOf(app).getNextStartedActivity()) {
            dialog |= opened.getIntExtra("type", 0) == 3;
        }
        // Ringing without the dialog, or the dialog without ringing, fails the test, so the single
        // value returned stands for both.
        assertEquals(ringing, dialog);
        return ringing;
    }

    /** BLEService tells the tracker service again that the (still absent) tag is lost, as its timer does. */
    private boolean lostAgainAlerts() {
        // The tag is still away after takeTagAway, so the loss is sent again here instead of
        // connecting the tag a second time.
        ble.sendDeviceStateMessage(tag.getAddress(), 0);
        return alerted();
    }

    private static int hour(int after) {
        // The hour wraps past midnight: at 23:00, hour(2) gives 1. The period then runs over
        // midnight.
        return (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + after) % 24;
    }

    private SilentModeListActivity silentModes() throws InterruptedException {
        SilentModeListActivity list = start(SilentModeListActivity.class, new Intent());
        // The wait lets the list load its saved entries.
        idle(100);
        return list;
    }

    @Test
    public void silentPeriodKeepsALostTagQuietOnlyWhileItCoversNow() throws InterruptedException {
        // Room's work for the silence screens runs on the main looper, so idling finishes it
        // before the tag leaves.
        runRoomOnMainLooper();
        SilentModeListActivity list = silentModes();
        add(list, R.id.silent_mode_3);
        SilentPeriodActivity editor = opened(list, SilentPeriodActivity.class, 102);
        enterName(editor, "Now");
        // A period from this hour to two hours on covers the present, so the loss stays quiet.
        enterTime(editor, hour(0), hour(2));
        shadowOf(editor).clickMenuItem(R.id.done);
        returnResult(editor, list);
        assertFalse(lostTagAlerts());

        list = silentModes();
        // Row 0 is the period just saved; it is moved to start two hours on, so it no longer
        // covers the present.
        rows(list).getChildAt(0).performClick();
        editor = opened(list, SilentPeriodActivity.class, 102);
        enterTime(editor, hour(2), hour(4));
        shadowOf(editor).clickMenuItem(R.id.done);
        returnResult(editor, list);
        // The tag is still away, so the changed silence is checked on a repeated loss.
        assertTrue(lostAgainAlerts());
    }

    private void onWiFi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The Wi-Fi manager then reports this network as the one the phone is on.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void silentWiFiZoneKeepsALostTagQuietOnlyOnItsNetwork() throws InterruptedException {
        runRoomOnMainLooper();
        onWiFi("HomeNet");
        SilentModeListActivity list = silentModes();
        add(list, R.id.silent_mode_2);
        SilentWiFiRegionActivity editor = opened(list, SilentWiFiRegionActivity.class, 101);
        // The editor is confirmed with no edits while the phone is on HomeNet, and the quiet
        // result shows that the saved zone covers that network.
        shadowOf(editor).clickMenuItem(R.id.done);
        returnResult(editor, list);
        assertFalse(lostTagAlerts());

        // Only the network changes; the saved zone stays as it was.
        onWiFi("CafeNet");
        assertTrue(lostAgainAlerts());
    }

    /** The phone's last known place, which the app may read. */
    static void phoneAt(double latitude, double longitude) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted and GPS is enabled, so the app may read the fix set below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The fix is stamped with the current time.
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    @Config(shadows = MapScreensTest.ShadowPlaces.class)
    public void silentGPSZoneKeepsALostTagQuietOnlyWithinItsRadius() throws InterruptedException {
        runRoomOnMainLooper();
        // ShadowPlaces is reset before use so that state left by another test does not affect this
        // one.
        MapScreensTest.ShadowPlaces.reset();
        phoneAt(31.2295, 121.4742);
        SilentModeListActivity list = silentModes();
        add(list, R.id.silent_mode_1);
        SilentGPSRegionActivity map = opened(list, SilentGPSRegionActivity.class, 100);
        // Four seconds of looper time let the map screen take the phone's place before the radius
        // is set.
        idle(4000);
        map.radiusSeekBar.setProgress(300);
        shadowOf(map).clickMenuItem(R.id.action_next);
        SilentGPSRegionNameActivity naming = opened(map, SilentGPSRegionNameActivity.class, 100);
        ((EditText) naming.findViewById(R.id.name)).setText("Office");
        shadowOf(naming).clickMenuItem(R.id.action_save);
        // Results are returned in order: first the naming screen to the map, then the map to the
        // list.
        returnResult(naming, map);
        returnResult(map, list);
        assertFalse(lostTagAlerts());

        // A step of 0.01 degree north is about 1.1 km, and the alert that follows shows this point
        // lies outside the saved zone.
        phoneAt(31.2395, 121.4742);
        assertTrue(lostAgainAlerts());
    }

    @Test
    public void usersSilenceKeepsALostTagQuietOnlyWhileSwitchedOn() throws InterruptedException {
        runRoomOnMainLooper();
        User user = new User();
        user.uuid = "u1";
        user.accessToken = "token";
        // The silences are set on the signed-in user, so a user with reset alert settings is saved
        // first.
        user.resetAlertSettings();
        UserManager.getInstance().saveUser(user);
        ActivityController<SilencesActivity> screen = Robolectric.buildActivity(SilencesActivity.class,
                new Intent(app, SilencesActivity.class)).setup();
        SilencesActivity silences = screen.get();
        silences.findViewById(R.id.tv_add_silence_time).performClick();
        SilenceAddOrEditActivity editor = opened(silences, SilenceAddOrEditActivity.class, 1);
        enterName(editor, "Now");
        enterTime(editor, hour(0), hour(2));
        shadowOf(editor).clickMenuItem(R.id.done);
        returnResult(editor, silences);
        // The screen is paused before the tag leaves.
        screen.pause();
        assertFalse(lostTagAlerts());

        screen = Robolectric.buildActivity(SilencesActivity.class, new Intent(app, SilencesActivity.class)).setup();
        // A fresh screen lists the saved silence; clicking its switch turns it off.
        screen.get().findViewById(R.id.cb_silence_switch).performClick();
        screen.pause();
        assertTrue(lostAgainAlerts());
    }

    @Test
    public void lowBatteryIsToldAndListed() throws InterruptedException {
        connectedTag();
        tag.setBattery(64);
        // The list keeps one reading a second: once 64 is kept, the next comes in a later second.
        waitFor(() -> {
            try (Cursor kept = NutTrackerApplication.getInstance().getAppDatabase()
                    .query("SELECT * FROM battery_record WHERE device_id = ?", new Object[]{"258"})) {
                return kept.getCount() == 1;
            }
        });
        long second = AppUtils.nowSeconds();
        // Waits for the clock to pass the second in which 64 was kept.
        waitFor(() -> AppUtils.nowSeconds() > second, 200, 10);
        // Ten percent brings the low-battery dialog, type 5.
        tag.setBattery(10);
        idle(100);
        DialogContainerActivity dialog = openedDialog(5);
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive button opens a page whose URL ends in the battery-change path.
        assertTrue(shadowOf(dialog).getNextStartedActivity().getStringExtra("URL").endsWith("/#/changeBattery"));

        // The tag's page opens its battery list (AboutNut, after some taps).
        BatteryListActivity list = start(BatteryListActivity.class, new Intent().putExtra("device_id", "258"));
        RecyclerView records = list.findViewById(R.id.recycler_battery_records);
        // Two readings give three items; rows 1 and 2 hold the readings, newest first.
        waitFor(() -> records.getAdapter().getItemCount() == 3, 50, 50);
        assertEquals(View.GONE, list.emptyView.getVisibility());
        TextView row = records.getChildAt(1).findViewById(R.id.item_content);
        assertEquals("Battery: 10%", row.getText().toString());
        assertEquals("Battery: 64%", ((TextView) records.getChildAt(2).findViewById(R.id.item_content)).getText().toString());
    }

    @Test
    public void tagButtonRingsThePhoneOnlyWithFindPhoneOn() throws InterruptedException {
        // The default sound can play, so the ring started by the button press is real.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, AppConstants.ALERT_SOUND_LIST[0]),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        Nut nut = connectedTag();
        tag.pressButton();
        idle(100);
        assertTrue(ringing());
        openedDialog(6);
        // The negative button stops the ring started by the tag's button.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ringing());

        // The row is changed after the tag connected; the idle lets the tracker service act on the
        // saved change before the second press.
        nut.findPhoneEnabled = 0;
        nut.save();
        idle(100);
        tag.pressButton();
        idle(100);
        assertFalse(ringing());
        // With find-phone off, the press neither rings nor starts a dialog.
        assertEquals(null, openedDialog(6));
    }

    @Test
    public void bluetoothAlertScreenSetsTheTagsOwnAlert() throws InterruptedException {
        Nut nut = new Nut();
        nut.deviceAlertPeriodStart = 0;
        nut.deviceAlertPeriodEnd = 86400;
        nut = connectedTag(nut);
        // The tag's second settings page opens it for its result (request 14).
        BluetoothDeviceAlertActivity page = start(BluetoothDeviceAlertActivity.class, new Intent().putExtra("nut", nut));
        idle(100);
        page.findViewById(R.id.alertSwitchButton).performClick();
        page.findViewById(R.id.delaySettingsLayout).performClick();
        // On this page, picker value 2 is the 30 s delay the tag then reports.
        pick(page, "picker_number", 2);
        idle(100);
        assertTrue(tag.isLostAlertOn());
        assertEquals(30, tag.getAlertDelay());
        page.onBackPressed();
        Nut returned = shadowOf(page).getResultIntent().getParcelableExtra("nut");
        assertEquals(30, returned.bleDeviceAlertTime);
        // Turning the alert on is stored as twoWayAntiLost = 1, the same as on
        // AlertModeSettingActivity.
        assertEquals(1, app.getAppDatabase().nutDao().findById("258").twoWayAntiLost);
    }

    @Test
    public void alertDialogButtonsGoWhereTheirTypeSays() {
        Nut nut = new Nut();
        nut.deviceId = "258";
        nut.name = "Keys";
        // Each case gives a dialog type, the button pressed, and the activity that button must
        // open, or null for none.
        Object[][] cases = {
                {1, AlertDialog.BUTTON_POSITIVE, AlertModeSettingActivity.class},
                {2, AlertDialog.BUTTON_POSITIVE, MapLocationActivity.class},
                // the first guide offers the alert settings, once
                {7, AlertDialog.BUTTON_NEGATIVE, AlertModeSettingActivity.class},
                {9, AlertDialog.BUTTON_NEGATIVE, null},
                {6, AlertDialog.BUTTON_POSITIVE, FindPhoneActivity.class},
                {8, AlertDialog.BUTTON_POSITIVE, MapLocationActivity.class},
                {4, AlertDialog.BUTTON_NEGATIVE, null}};
        for (Object[] c : cases) {
            DialogContainerActivity host = start(DialogContainerActivity.class,
                    new Intent().putExtra("type", (int) c[0]).putExtra("nut", nut));
            press((int) c[1]);
            Intent opened = shadowOf(host).getNextStartedActivity();
            // The message names the type, so a failing case can be found in the table.
            assertEquals("type " + c[0], c[2] == null ? null : ((Class<?>) c[2]).getName(),
                    opened == null ? null : opened.getComponent().getClassName());
            // Every dialog host finishes after a button, whether or not it opened a screen.
            assertTrue(host.isFinishing());
        }
        // With no type extra, the host finishes at once.
        assertTrue(start(DialogContainerActivity.class, new Intent().putExtra("nut", nut)).isFinishing());
    }

    /**
     * The server holds firmware of this version for the tag's type; the app's start synced the
     * device catalogue (DataSyncIntentService's first task) before the user's tag was bound. The
     * tag connects, the home opens its settings page, which reads the tag's firmware (10), and the
     * firmware row is tapped.
     */
    private NutSettingActivity tapFirmwareRow(String version, byte[] image) throws Exception {
        server = new AppServer();
        startServer(server);
        // The firmware is filed under the tag's type, 5, with the given version.
        server.putFirmware("5", version, image);
        DataSyncIntentService.startSync(app);
        // startSync only records the service start; the captured intent is then handled by hand.
        Intent catalogue = shadowOf(app).getNextStartedService();
        // A trampoline io scheduler runs the sync's Rx work on this thread, so the catalogue is
        // complete when onHandleIntent returns. The finally block restores the default schedulers
        // for later code.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            // onHandleIntent is protected, so it is called through reflection on the created
            // service.
            ReflectionHelpers.callInstanceMethod(Robolectric.buildService(DataSyncIntentService.class, catalogue).create().get(),
                    "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, catalogue));
        } finally {
            RxJavaPlugins.reset();
        }
        Nut nut = new Nut();
        // isOwner is set true on the inserted row.
        nut.isOwner = true;
        nut = connectedTag(nut);
        grantLocationAndBluetooth();
        // The page's Room data is read on the main looper, in turn, so none is left reading when the test ends.
        runRoomOnMainLooper();
        NutSettingActivity page = start(NutSettingActivity.class, new Intent().putExtra("nut", nut).putExtra("show_bind_guide", false));
        // The page shows the firmware row only after it has read the tag's version, "10".
        waitFor(() -> "10".equals(page.nut.firmwareVersion), 100, 50);
        page.findViewById(R.id.tab_firmware).performClick();
        return page;
    }

    @Test
    public void newerFirmwareOnTheServerIsDownloadedAndSentToTheTag() throws Exception {
        byte[] image = new byte[3000];
        // A fixed seed gives the same image on every run, so any byte the tag receives wrongly
        // fails the array check.
        new Random(7).nextBytes(image);
        NutSettingActivity page = tapFirmwareRow("12", image);
        // A newer version on the server brings a dialog offering the update.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 100, 50);
        press(AlertDialog.BUTTON_POSITIVE);

        // The update screen opens with the intent the settings page started.
        DfuActivity update = start(DfuActivity.class, shadowOf(page).getNextStartedActivity());
        Intent dfu = new Intent();
        // Services started before DfuService are skipped; filterEquals compares the component and
        // ignores extras, so the matched intent keeps its extras.
        for (int i = 0; i < 100 && !dfu.filterEquals(new Intent(app, DfuService.class)); i++) {
            idle(100);
            Intent started = shadowOf(app).getNextStartedService();
            dfu = started == null ? dfu : started;
        }
        assertTrue(dfu.filterEquals(new Intent(app, DfuService.class)));
        Robolectric.buildService(DfuService.class, dfu).create().startCommand(0, 1);
        TextView status = update.findViewById(R.id.dfu_status);
        ProgressBar progress = update.findViewById(R.id.dfu_progress);
        boolean progressShown = false;
        Intent fromNotification = null;
        // At most 1500 rounds of 50 ms looper time, plus idle's real sleep, for the transfer to
        // finish.
        for (int i = 0; i < 1500 && !status.getText().toString().equals("The tag is up to date."); i++) {
            idle(50);
            // Only a value strictly between 0 and 100 counts, so just a start or an end does not
            // prove progress was shown.
            progressShown |= progress.getProgress() > 0 && progress.getProgress() < 100;
            for (Notification shown : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                // The saved intent of the last notification that has a content intent is kept.
                fromNotification = shown.contentIntent == null ? fromNotification : shadowOf(shown.contentIntent).getSavedIntent();
            }
        }
        assertTrue(progressShown);
        // The tag ends up holding exactly the served image.
        assertArrayEquals(image, tag.getFirmware());
        assertEquals("The tag is up to date.", status.getText().toString());
        assertEquals(100, progress.getProgress());
        // the update's notification opens the update screen of the same tag
        assertEquals(page.nut.deviceId, start(DfuActivity.class, fromNotification).nut.deviceId);
    }

    @Test
    public void withNoNewerFirmwareTheTagIsUpToDate() throws Exception {
        // The server's version equals the tag's, so nothing is offered.
        NutSettingActivity page = tapFirmwareRow("10", new byte[3000]);
        idle(1000);
        assertEquals(page.getString(R.string.up_to_date), ShadowToast.getTextOfLatestToast());
        // No firmware file was saved for type 5, so no image was downloaded.
        assertEquals(null, DeviceStore.getInstance().getDeviceInfo(5).firmware.localPath);
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }
}
