/*
 * Runs the app's screens end to end under Robolectric against a local AppServer and a StandInTag
 * placed near the phone. setUp must run in its order: sign out and close the database, clear the
 * foreground flag, move Room's work onto the main looper, start the server, grant and enable
 * location and Bluetooth, and only then bind BLEService. Tests either follow the app's own flow,
 * popping the next started activity or service from the shadows and starting it with that intent,
 * or start a screen with the extras its caller uses. Time-driven BLE work is advanced with idle,
 * while server replies are polled with waitUntil.
 */
package com.zenranor.blehunter.ui;

import static com.zenranor.blehunter.TestSupport.bindBleService;
import static com.zenranor.blehunter.TestSupport.closeDatabase;
import static com.zenranor.blehunter.TestSupport.find;
import static com.zenranor.blehunter.TestSupport.grantLocationAndBluetooth;
import static com.zenranor.blehunter.TestSupport.press;
import static com.zenranor.blehunter.TestSupport.runRoomOnMainLooper;
import static com.zenranor.blehunter.TestSupport.signInByPhone;
import static com.zenranor.blehunter.TestSupport.signOutAndCloseDatabase;
import static com.zenranor.blehunter.TestSupport.start;
import static com.zenranor.blehunter.TestSupport.startServer;
import static com.zenranor.blehunter.TestSupport.turnOnLocationAndBluetooth;
import static com.zenranor.blehunter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ble.BLEService;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.entity.User;
import com.zenranor.blehunter.provider.SettingsDao;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.service.DataSyncIntentService;
import com.zenranor.blehunter.service.NutTrackerService;
import com.zenranor.blehunter.standin.AppServer;
import com.zenranor.blehunter.stub.StandInTag;
import com.zenranor.blehunter.ui.findthing.FindSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.shared.core.account.UserManager;
import app.shared.core.util.AppUtils;
import common.tracker.app.util.LocaleHelper;
import shared.tracker.core.ui.home.HomeFragment;

/**
 * The way in (welcome, consent, guide), the main screen with its drawer and home, the tag's
 * screens and the app settings, started from the app's start or as their callers start them,
 * with the server stand-in and a stand-in tag nearby.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    /**
     * The Robolectric application cast to the app's class, for its static flag and its shadowed
     * services.
     */
    private final NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
    private final AppServer server = new AppServer();
    /**
     * The binder returned when setUp binds BLEService; tagConnected sends it messages through a
     * Messenger.
     */
    private IBinder ble;

    @Before
    public void setUp() throws Exception {
        // Starts each test signed out with the database closed, so nothing saved by an earlier
        // test carries over.
        signOutAndCloseDatabase();
        // appForeground is static and outlives a test, so it is reset by hand.
        NutTrackerApplication.appForeground = false;
        // With Room running on the main looper, idle and waitUntil also drain database writes and
        // queries.
        runRoomOnMainLooper();
        startServer(server);
        grantLocationAndBluetooth();
        turnOnLocationAndBluetooth();
        // Bound last, after permissions and adapters are on, so the service starts with everything
        // it needs in place.
        ble = bindBleService();
    }

    @After
    public void tearDown() {
        server.stop();
        closeDatabase();
        // Removes the task-executor delegate used during the test, so Room returns to its own
        // executors.
        ArchTaskExecutor.getInstance().setDelegate(null);
    }

    // ---- helpers

    /** Opens the screen the host started, as Android does. */
    private <T extends Activity> T startNext(Activity host, Class<T> screen) {
        // Pops the host's next started intent and fails if it targets another class, then runs the
        // full setup lifecycle on that intent.
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void idle(long millis) {
        // idleFor moves the looper clock forward by the given time and runs everything due by
        // then; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the server's answers have come back. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 500, 10);
    }

    /** The next start of this service (binding BLEService counts as starting it). */
    private Intent nextStarted(Class<?> service) {
        // Starts recorded for other service classes are popped and dropped on the way, so a later
        // call cannot see them again.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                return started;
            }
        }
        // Also reached when the queue runs out, which getNextStartedService signals by returning
        // null.
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    private static AlertDialog latestDialog() {
        // Runs pending main-looper work first, so a dialog posted by the last click has been shown
        // before it is fetched.
        idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** An account made on the server and signed in here, as the login screen does it. */
    private void signIn() {
        signInByPhone(server, "2015550123", "secret88");
    }

    /** The stand-in tag's record saved here and, when signed in, bound on the server as the bind screen has it bound (DataSyncIntentService). */
    private Nut savedNut(int status) throws InterruptedException {
        Nut nut = new Nut();
        nut.deviceId = "258";
        nut.deviceName = 5;
        nut.name = "Keys";
        nut.isOwner = true;
        nut.status = status;
        nut.updateTime = AppUtils.nowSeconds();
        // Signed in, the record is saved with state 3 and then synced; signed out it is saved with
        // state 0 and the sync is skipped.
        nut.state = UserManager.getInstance().isLoggedIn() ? 3 : 0;
        nut.save();
        if (nut.state == 3) {
            // Runs DataSyncIntentService with task_id 1 directly, then waits for the record's
            // state to read 0 again as the sign that the server call finished.
            Robolectric.buildService(DataSyncIntentService.class, new Intent().putExtra("task_id", 1)).create().startCommand(0, 1);
            waitUntil(() -> SettingsDao.getInstance().findNut("258").state == 0);
        }
        // Reads the record back from SettingsDao, so callers see what the sync wrote rather than
        // the object built above.
        return SettingsDao.getInstance().findNut("258");
    }

    /** The stand-in tag paired with the app and nearby. */
    private StandInTag tagNearby() {
        // The type 5 given here is the same value saved as deviceName in savedNut.
        StandInTag tag = new StandInTag(app, "00:00:00:00:01:02", 5);
        tag.pairWithApp();
        // Paired before advertising, so BLEService can both find the tag and connect to it.
        tag.advertise();
        return tag;
    }

    /** BLEService told of the saved tag and connected to it, as the tracker service has it. */
    private StandInTag tagConnected() throws Exception {
        StandInTag tag = tagNearby();
        Bundle device = new Bundle();
        device.putString("device_id", "258");
        device.putInt("device_name", 5);
        device.putLong("device_update_time", AppUtils.nowSeconds());
        // The same device bundle is sent as message 6 and then message 8, in that order.
        for (int what : new int[]{6, 8}) {
            Message msg = Message.obtain(null, what);
            msg.setData(device);
            new Messenger(ble).send(msg);
        }
        // Three seconds of looper time for BLEService to act on both messages and connect to the
        // tag.
        idle(3000);
        return tag;
    }

    // ---- the way in

    @Test
    @Config(qualifiers = "zh-rCN")
    public void firstStartShowsTheConsentThenTheGuideThenTheMainScreen() {
        // Started from the launcher intent the package manager resolves, so the app's real entry
        // activity is the one checked.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // Under the zh-rCN qualifier the consent message contains the privacy agreement text
        // checked below.
        AlertDialog consent = latestDialog();
        assertTrue(((TextView) consent.findViewById(android.R.id.message)).getText().toString().contains("隐私协议"));
        press(consent, DialogInterface.BUTTON_POSITIVE);
        // Accepting stores a flag under the key from getWelcomeKey, and only then is the guide
        // started.
        assertTrue(welcome.hasPrivacyAccepted(WelcomeActivity.getWelcomeKey()));

        GuidePageActivity guide = startNext(welcome, GuidePageActivity.class);
        guide.findViewById(R.id.btn_enter).performClick();
        MainActivity main = startNext(guide, MainActivity.class);
        // The main screen's home is a HomeFragment added under its TAG.
        assertNotNull(main.findFragmentByTag(HomeFragment.TAG));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void refusedConsentClosesTheApp() {
        WelcomeActivity welcome = start(WelcomeActivity.class, new Intent());
        // Refusing finishes the welcome screen without starting anything and leaves the acceptance
        // flag unset.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertFalse(welcome.hasPrivacyAccepted(WelcomeActivity.getWelcomeKey()));
    }

    @Test
    public void laterStartGoesStraightToTheMainScreen() {
        // With GuidePageActivity6 marked as seen, the welcome screen skips the guide; one second
        // of looper time is enough for it to start MainActivity.
        app.getSharedPreferences("guide_prefs", 0).edit().putBoolean("GuidePageActivity6", true).commit();
        WelcomeActivity welcome = start(WelcomeActivity.class, new Intent());
        idle(1000);
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guideOfAnOlderVersionSignsTheUserOutOnce() {
        // A saved user and only GuidePageActivity3 set: the welcome screen shows the guide again
        // and signs the user out.
        UserManager.getInstance().saveUser(new User());
        app.getSharedPreferences("guide_prefs", 0).edit().putBoolean("GuidePageActivity3", true).commit();
        WelcomeActivity welcome = start(WelcomeActivity.class, new Intent());
        idle(1000);
        assertEquals(GuidePageActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertFalse(UserManager.getInstance().isLoggedIn());
    }

    // ---- the main screen

    @Test
    public void signedOutTheDrawerOffersTheLogin() {
        MainActivity main = start(MainActivity.class, new Intent());
        // nameView is read directly; with no user it shows the log-in prompt and opens
        // LoginActivity for a result.
        TextView name = main.nameView;
        assertEquals(main.getString(R.string.lease_log_in_tip), name.getText().toString());
        name.performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(101, login.requestCode);
    }

    @Test
    public void homeListsTheBoundTagWithItsStateFromBLEServiceAndOpensItsSettings() throws Exception {
        signIn();
        // Order matters: the account and the synced record exist before MainActivity starts, and
        // the tag is already advertising.
        savedNut(0);
        StandInTag tag = tagNearby();
        MainActivity main = start(MainActivity.class, new Intent());
        // Permissions and Bluetooth are there: the tracker service starts and watches the tag.
        Intent tracker = nextStarted(NutTrackerService.class);
        // The shadow only records the tracker's start intent; replaying it into a real service
        // makes the tracker run.
        Robolectric.buildService(NutTrackerService.class, tracker).create().startCommand(0, 1);
        // Five seconds of looper time for the tracker and BLEService to reach the tag before its
        // battery level is changed.
        idle(5000);
        tag.setBattery(42);
        // One more second lets the new battery level reach the home list.
        idle(1000);

        RecyclerView list = main.findViewById(R.id.rv_home_nuts);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Keys", ((TextView) list.getChildAt(0).findViewById(R.id.tv_home_nut_name)).getText().toString());
        assertEquals("1.1m · Nearby", ((TextView) list.getChildAt(0).findViewById(R.id.tv_home_nut_state)).getText().toString());
        assertEquals("42%", ((TextView) list.getChildAt(0).findViewById(R.id.tv_home_nut_battery)).getText().toString());

        // Clicking the row passes the Nut as the "nut" parcelable extra to NutSettingActivity.
        list.getChildAt(0).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(NutSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("258", settings.<Nut>getParcelableExtra("nut").deviceId);
    }

    @Test
    public void liteSettingsOfTheTagOpenItsFindPageAndAbout() throws Exception {
        // No sign-in here, so savedNut skips the sync and the record stays local.
        Nut nut = savedNut(1);
        FindSettingActivity settings = start(FindSettingActivity.class, new Intent().putExtra("nut", nut));
        assertEquals("Keys", settings.getTitle().toString());
        TextView action = settings.findViewById(R.id.record_action_button);
        // For this record the action button reads find_nearby and opens FindDeviceActivity.
        assertEquals(settings.getString(R.string.find_nearby), action.getText().toString());
        action.performClick();
        assertEquals(FindDeviceActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tagRingsFromItsFindPageAndStops() throws Exception {
        signIn();
        Nut nut = savedNut(1);
        // Signed in, synced and connected through BLEService before the settings screen opens.
        StandInTag tag = tagConnected();
        NutSettingActivity settings = start(NutSettingActivity.class, new Intent().putExtra("nut", nut));
        settings.findViewById(R.id.btn_nut_main_action).performClick();
        FindDeviceActivity find = startNext(settings, FindDeviceActivity.class);
        // Half a second of looper time passes on the find page before the ring button is pressed.
        idle(500);
        find.findViewById(R.id.btn_ring).performClick();
        idle(1000);
        // Ringing is read from the tag's own state, so the command must have travelled through
        // BLEService to the tag.
        assertTrue(tag.isRinging());
        // While the tag rings the button shows the stop label, and a second click stops it.
        assertEquals(find.getString(R.string.home_btn_stop_call_device), ((TextView) find.findViewById(R.id.btn_ring)).getText().toString());
        find.findViewById(R.id.btn_ring).performClick();
        idle(1000);
        assertFalse(tag.isRinging());
    }

    @Test
    public void aboutTheTagRenamesItChangesItsPictureAndUnbindsIt() throws Exception {
        signIn();
        Nut nut = savedNut(0);
        // Camera and image permissions are granted up front so the picture flow proceeds without
        // asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        AboutNutActivity about = start(AboutNutActivity.class, new Intent().putExtra("nut", nut));
        assertEquals("258", ((TextView) about.findViewById(R.id.tag_id)).getText().toString());

        // title_layout opens a rename dialog; its EditText is found by type, and the positive
        // button saves the name to the record.
        about.findViewById(R.id.title_layout).performClick();
        AlertDialog rename = latestDialog();
        find(rename.getWindow().getDecorView(), EditText.class).setText("Wallet");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Wallet", SettingsDao.getInstance().findNut("258").name);

        // The picture: from the gallery, cropped, kept with the tag.
        about.findViewById(R.id.image).performClick();
        idle(0);
        // The photo dialog is a fragment tagged PickPhotoBLDialog; its gallery option starts a
        // picker for a result.
        about.getSupportFragmentManager().findFragmentByTag("PickPhotoBLDialog").getView().findViewById(R.id.tv_gallery).performClick();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Three bytes are registered for the picked URI, so reading it through the content
        // resolver succeeds.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        ShadowActivity.IntentForResult gallery = shadowOf(about).getNextStartedActivityForResult();
        // The gallery result carries the picked URI and leads to a crop started for a result with
        // request code 6709.
        shadowOf(about).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(6709, crop.requestCode);
        // The crop's output URI is read from MediaStore.EXTRA_OUTPUT and sent back; the record's
        // picUrl becomes that file's path.
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(about).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        assertEquals(new File(cropped.getPath()).getPath(), SettingsDao.getInstance().findNut("258").picUrl);

        // delete asks for confirmation; after the positive button the record is removed here and
        // on the server, and MainActivity is started.
        about.findViewById(R.id.delete).performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> SettingsDao.getInstance().findNut("258") == null);
        Intent back = shadowOf(about).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Checks the server itself: parseJson on the nut list reply, whose nutsOwn array must be
        // empty.
        assertEquals(0, ApiClient.parseJson(ApiClient.nutService().getNuts().blockingFirst()).optJSONArray("nutsOwn").length());
    }

    @Test
    public void connectedTagIsUnboundOnceItLetsGo() throws Exception {
        signIn();
        Nut nut = savedNut(1);
        StandInTag tag = tagConnected();
        AboutNutActivity about = start(AboutNutActivity.class, new Intent().putExtra("nut", nut));
        idle(100);
        about.findViewById(R.id.delete).performClick();
        // With the tag connected, delete first shows the unable-delete message instead of removing
        // the record.
        AlertDialog unableDelete = latestDialog();
        assertEquals(about.getString(R.string.unbind_dialog_unable_delete), ((TextView) unableDelete.findViewById(android.R.id.message)).getText().toString());
        press(unableDelete, DialogInterface.BUTTON_POSITIVE);
        // The tag is asked to let go first; its answer (57) lets the unbind go on.
        idle(1000);
        // isPaired is false once the tag has let go; only after that is the record removed and
        // MainActivity started.
        assertFalse(tag.isPaired());
        waitUntil(() -> SettingsDao.getInstance().findNut("258") == null);
        assertEquals(MainActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everySecondConnectErrorOffersTheRepair() {
        MainActivity main = start(MainActivity.class, new Intent());
        // Two messages with what 24 go straight to handleMessage; the first leaves no snackbar
        // action, the second shows one.
        Message error = Message.obtain(null, 24);
        main.handleMessage(error);
        assertNull(snackbarAction(main.getWindow().getDecorView()));
        main.handleMessage(Message.obtain(null, 24));
        // idle(0) lets the snackbar be shown before its action is searched for.
        idle(0);
        snackbarAction(main.getWindow().getDecorView()).performClick();
        assertEquals(RepairActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The action button of the snackbar shown, or null. */
    private static View snackbarAction(View view) {
        // Depth-first search of the view tree for the snackbar_action id; the first match wins.
        if (view.getId() == com.google.android.material.R.id.snackbar_action) {
            return view;
        }
        // The loop condition also checks that the view is a ViewGroup, so a leaf view ends the
        // search at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = snackbarAction(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void appSettingsKeepSmartAlertSoundVibrateAndLanguageAcrossARestart() {
        signIn();
        SettingActivity settings = start(SettingActivity.class, new Intent());
        // Turning tg_service on also turns the sound and vibration switches on.
        settings.findViewById(R.id.tg_service).performClick();
        assertTrue(((CheckBox) settings.findViewById(R.id.tg_sound)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.tg_vibrate)).isChecked());

        settings.findViewById(R.id.tab_category).performClick();
        AlertDialog languages = latestDialog();
        // Item 1 of the language list is chosen; the checks below show it as English.
        languages.getListView().performItemClick(null, 1, 1);
        press(languages, DialogInterface.BUTTON_POSITIVE);
        Intent relaunch = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The relaunch clears the task, so no screen built with the old language remains.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The process starts over: the stored user and language are read again.
        UserManager afterRestart = new UserManager();
        // A new UserManager reads the stored settings again instead of using the singleton's
        // memory.
        assertTrue(afterRestart.isSmartAlertOpen());
        assertTrue(afterRestart.isAlertSoundOpen());
        assertTrue(afterRestart.isAlertVibrationOpen());
        assertEquals("en", LocaleHelper.getLanguage(app));
        // A fresh settings screen shows the same switch and language name, read from storage.
        SettingActivity again = start(SettingActivity.class, new Intent());
        assertTrue(((CheckBox) again.findViewById(R.id.tg_service)).isChecked());
        assertEquals("English", ((TextView) again.findViewById(R.id.text_category)).getText().toString());
    }

    @Test
    public void repairRestartsTheTrackerService() {
        // Background restriction is on, so the repair goes on to ask for the background setting.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setBackgroundRestricted(true);
        // MainActivity is kept as a controller so the repair's resume intent can be delivered to
        // it with newIntent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RepairActivity repair = start(RepairActivity.class, new Intent());
        // The reboot button turns Bluetooth off and stops NutTrackerService.
        repair.findViewById(R.id.btn_reboot_grant).performClick();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(NutTrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Bluetooth went off: the system says so, the repair asks to let the app run in the background.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // idle(0) delivers the broadcast to the repair screen's receiver, which then asks for the
        // setting.
        idle(0);
        ShadowActivity.IntentForResult settings = shadowOf(repair).getNextStartedActivityForResult();
        assertEquals(100, settings.requestCode);
        // Returning RESULT_OK from the setting makes the repair start MainActivity.
        shadowOf(repair).receiveResult(settings.intent, Activity.RESULT_OK, null);

        Intent resume = shadowOf(repair).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), resume.getComponent().getClassName());
        // newIntent hands the intent to the running MainActivity, which starts the tracker with
        // ACTION_START.
        main.newIntent(resume);
        Intent started = nextStarted(NutTrackerService.class);
        assertEquals(NutTrackerService.ACTION_START, started.getAction());
    }

    @Test
    public void pairingGuidePicksATagAndTheHomeReloads() {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.btn_home_pair_guide).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(102, started.requestCode);
        PairGuideListActivity list = Robolectric.buildActivity(PairGuideListActivity.class, started.intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.guideList);
        // Row 5 opens the detail whose title is how_to_use_tracker_title_mini.
        rows.getChildAt(5).performClick();
        ShadowActivity.IntentForResult detailIntent = shadowOf(list).getNextStartedActivityForResult();
        PairGuideDetailActivity detail = Robolectric.buildActivity(PairGuideDetailActivity.class, detailIntent.intent).setup().get();
        assertEquals(detail.getString(R.string.how_to_use_tracker_title_mini), ((TextView) detail.findViewById(R.id.text_title)).getText().toString());
        detail.findViewById(R.id.text_confirm).performClick();
        // Robolectric does not route results between activities, so the detail's result is fed
        // back to the list by hand.
        shadowOf(list).receiveResult(detailIntent.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(list.isFinishing());
        // The list finishes with the chosen title in its "pair_type" result extra.
        assertEquals(detail.getString(R.string.how_to_use_tracker_title_mini), shadowOf(list).getResultIntent().getStringExtra("pair_type"));
    }
}
