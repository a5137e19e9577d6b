/*
 * Drives the silent-mode screens under Robolectric as a user would. Each activity is opened with
 * the intent its caller uses, and entries are picked from menus and dialogs. Each editor's result
 * is carried back by hand to the screen that started it. Every action is followed by advancing the
 * main looper, so posted dialogs, delayed work and database deliveries run before anything is
 * checked. Storage is checked by closing the database and reading again, through the screens or
 * the DAO, and account settings by reading the user back through UserManager. Process-wide state
 * is reset before each test and closed after it.
 */
package com.zenranor.blehunter.ui;

import static com.zenranor.blehunter.TestSupport.closeDatabase;
import static com.zenranor.blehunter.TestSupport.find;
import static com.zenranor.blehunter.TestSupport.runRoomOnMainLooper;
import static com.zenranor.blehunter.TestSupport.signOutAndCloseDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.TestSupport;
import com.zenranor.blehunter.db.entity.SilentGPSRegion;
import com.zenranor.blehunter.db.entity.SilentPeriod;
import com.zenranor.blehunter.db.entity.SilentScene;
import com.zenranor.blehunter.entity.User;

import app.shared.core.account.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The silent-mode screens, started as their callers start them, under the app's application. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapScreensTest.ShadowPlaces.class)
public class SilentModeScreensTest {
    /**
     * The application Robolectric runs the tests under, cast to the app's class so its database
     * can be read through getAppDatabase.
     */
    private final NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();

    /** Statics outlive one test's application, so the process state starts over here. */
    @Before
    public void startProcess() {
        // Clears the user and the database that statics may still hold from an earlier test,
        // before this test touches them.
        signOutAndCloseDatabase();
        // From here on, Room's work is expected on the main looper, which is why every helper
        // below advances that looper before checking a result.
        runRoomOnMainLooper();
        // The fake place list shared with the map tests is emptied, so an address added by one
        // test is not found by the next.
        MapScreensTest.ShadowPlaces.reset();
    }

    @After
    public void stopProcess() {
        closeDatabase();
        // Drops the executor delegate installed for this test, so the next test starts from the
        // library's default.
        ArchTaskExecutor.getInstance().setDelegate(null);
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by the given time and runs every task that falls
        // due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = TestSupport.start(screen, intent);
        // A tenth of a second covers the work a screen posts on start; tests that need longer call
        // idle themselves.
        idle(100);
        return activity;
    }

    /** The list as the settings screen opens it. */
    private SilentModeListActivity openList() {
        return start(SilentModeListActivity.class, new Intent());
    }

    /** The editor a caller started for a result, opened with the intent it was given. */
    static <T extends Activity> T opened(Activity caller, Class<T> screen, int requestCode) {
        // Each call takes one start request off the caller, and checking class and request code
        // here makes a wrong screen fail at this point rather than later.
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        // The editor is built from the very intent the caller sent, so its extras reach the new
        // screen as they would in the app; setup runs it to resumed.
        T activity = Robolectric.buildActivity(screen, next.intent).setup().get();
        idle(100);
        return activity;
    }

    /** Hands the finished editor's result back to the caller that started it. */
    static void returnResult(Activity editor, Activity caller) {
        // Only a finished editor has a result to hand over, so a save that was refused fails here.
        assertTrue(editor.isFinishing());
        // receiveResult matches the editor's starting intent to the caller's request and calls the
        // caller's onActivityResult with the editor's result code and data.
        shadowOf(caller).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle(100);
    }

    /** Picks a kind of mode from the list's add menu. */
    static void add(SilentModeListActivity list, int kind) {
        // kind is the id of a view inside the picker dialog: the tests use R.id.silent_mode_3 for
        // a period, R.id.silent_mode_2 for a Wi-Fi zone and R.id.silent_mode_1 for a GPS zone.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        idle(100);
        // The picker is a dialog fragment shown through a posted transaction, so it is looked up
        // only after the looper has run.
        DialogFragment picker = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("ModePickerDialog");
        picker.getDialog().findViewById(kind).performClick();
        idle(100);
    }

    /** The dialog shown under this tag. */
    private static AlertDialog dialog(FragmentActivity screen, String tag) {
        // Idles first because a dialog fragment appears only once its transaction runs; before
        // that the lookup by tag finds nothing and the cast fails.
        idle(100);
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void confirm(AlertDialog dialog) {
        // Goes through the positive button, so the dialog's own listener does the work as it would
        // for a user.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    static void enterName(FragmentActivity editor, String name) {
        // The name is not edited in place: the button opens an input dialog tagged input_name.
        editor.findViewById(R.id.createSilencePeriod).performClick();
        AlertDialog input = dialog(editor, "input_name");
        find(input.getWindow().getDecorView(), EditText.class).setText(name);
        confirm(input);
    }

    @SuppressWarnings("deprecation")
    static void enterTime(FragmentActivity editor, int startHour, int endHour) {
        editor.findViewById(R.id.time).performClick();
        AlertDialog times = dialog(editor, "set_time");
        TimePicker start = find(times.getWindow().getDecorView(), TimePicker.class);
        // The end picker is taken as the second child of the start picker's parent, so this relies
        // on the two pickers sitting side by side in that order.
        TimePicker end = (TimePicker) ((ViewGroup) start.getParent()).getChildAt(1);
        // Minutes are set to zero on both pickers, so only the hours given vary.
        start.setCurrentHour(startHour);
        start.setCurrentMinute(0);
        end.setCurrentHour(endHour);
        end.setCurrentMinute(0);
        confirm(times);
    }

    private static void tap(View view, float x, float y) {
        // A down and an up at the same point 50 ms apart make one tap; x and y are in the
        // coordinates of the view that receives the events.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static RecyclerView rows(SilentModeListActivity list) {
        return list.findViewById(R.id.silentModeRecyclerView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<SilentScene> storedScenes() {
        List<SilentScene> scenes = new ArrayList<>();
        // The DAO returns LiveData, which is observed and copied into the list when it delivers;
        // the idle lets that happen, so an empty result means nothing was stored or nothing had
        // arrived.
        app.getAppDatabase().getSilentSceneDao().loadSilentScenes().observeForever(scenes::addAll);
        idle(100);
        return scenes;
    }

    @Test
    public void periodIsAddedSwitchedEditedAndDeletedAndEachStepOutlivesARestart() {
        SilentModeListActivity list = openList();
        add(list, R.id.silent_mode_3);
        SilentPeriodActivity editor = opened(list, SilentPeriodActivity.class, 102);
        assertEquals("Every day", text(editor.getWindow().getDecorView(), R.id.repeattime));
        enterName(editor, "Work");
        enterTime(editor, 8, 18);

        // Monday to Friday: Saturday and Sunday tapped off in the repeat picker
        editor.findViewById(R.id.repeat).performClick();
        SilenceRepeatActivity days = opened(editor, SilenceRepeatActivity.class, 1);
        RecyclerView dayRows = days.findViewById(R.id.recyclerView);
        // Each row is tapped at its centre; getLeft and getTop are relative to the recycler view,
        // which is the view the events are sent to.
        for (int row : new int[]{5, 6}) {
            View day = dayRows.getChildAt(row);
            tap(dayRows, day.getLeft() + day.getWidth() / 2f, day.getTop() + day.getHeight() / 2f);
        }
        // Saving finishes the day picker, and the editor relabels its repeat line from the result
        // handed back to it.
        shadowOf(days).clickMenuItem(R.id.action_save);
        returnResult(days, editor);
        assertEquals("Weekdays", text(editor.getWindow().getDecorView(), R.id.repeattime));
        shadowOf(editor).clickMenuItem(R.id.done);
        returnResult(editor, list);

        // A new list instance reads the saved scene back instead of showing what the old screen
        // held.
        list = openList();
        View row = rows(list).getChildAt(0);
        assertEquals("Work", text(row, R.id.modeName));
        assertEquals("08:00--18:00", text(row, R.id.subTitle2));
        // 31 has the five low bits set, two fewer than the 127 the tabs test stores for every day,
        // matching the two rows tapped off.
        assertEquals(31, storedScenes().get(0).periods.get(0).repeatMask);

        // switched off, then on again
        row.findViewById(R.id.toggle).performClick();
        idle(100);
        // Closing the database makes the next read go to storage again, as after a restart.
        closeDatabase();
        // silentOpen is the stored switch: 0 after the single tap here, and 1 for the switched-on
        // scenes that savedScene writes.
        assertEquals(0, storedScenes().get(0).silentOpen);
        list = openList();
        rows(list).getChildAt(0).findViewById(R.id.toggle).performClick();
        idle(100);
        closeDatabase();
        list = openList();
        assertTrue(((CompoundButton) rows(list).getChildAt(0).findViewById(R.id.toggle)).isChecked());

        // edited
        rows(list).getChildAt(0).performClick();
        editor = opened(list, SilentPeriodActivity.class, 102);
        assertEquals("Work", text(editor.getWindow().getDecorView(), R.id.textview));
        enterName(editor, "Office hours");
        shadowOf(editor).clickMenuItem(R.id.done);
        returnResult(editor, list);
        closeDatabase();
        list = openList();
        assertEquals("Office hours", text(rows(list).getChildAt(0), R.id.modeName));
        // Editing must replace the stored scene, not add a second one.
        assertEquals(1, storedScenes().size());

        // the question goes with a turn of the screen, which can't rebuild it, and is asked again
        ActivityController<SilentModeListActivity> turned = Robolectric.buildActivity(SilentModeListActivity.class, new Intent()).setup();
        rows(turned.get()).getChildAt(0).performLongClick();
        // Used here only to show the dialog is up before the recreate; the lookup and cast fail if
        // it is not.
        dialog(turned.get(), "DialogBuilder");
        list = turned.recreate().get();
        idle(100);
        assertNull(list.getSupportFragmentManager().findFragmentByTag("DialogBuilder"));
        // deleted after the confirmation
        rows(list).getChildAt(0).performLongClick();
        confirm(dialog(list, "DialogBuilder"));
        closeDatabase();
        assertTrue(storedScenes().isEmpty());
        assertEquals(1, rows(openList()).getAdapter().getItemCount()); // the footer alone
    }

    @Test
    public void periodWithNoNameOrNoTimeIsRefusedWithItsMessage() {
        SilentModeListActivity list = openList();
        add(list, R.id.silent_mode_3);
        SilentPeriodActivity editor = opened(list, SilentPeriodActivity.class, 102);
        // The input dialog accepts an empty name; the refusal comes only when done is pressed, and
        // the editor stays open.
        enterName(editor, "");
        shadowOf(editor).clickMenuItem(R.id.done);
        assertEquals("Enter a name for the silent period", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        enterName(editor, "Work");
        // Equal start and end hours count as no time chosen, so the second message is shown.
        enterTime(editor, 0, 0);
        shadowOf(editor).clickMenuItem(R.id.done);
        assertEquals("Choose the time of the silent period", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void wifiZoneIsAddedForTheNetworkThePhoneIsOn() {
        SilentModeListActivity list = openList();
        add(list, R.id.silent_mode_2);
        // With no connection set up yet, picking the Wi-Fi kind is refused with a toast, and no
        // editor is started.
        assertEquals("The phone is on no Wi-Fi", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivityForResult());

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        // The Wi-Fi manager now reports HomeNet as the current connection, which the list reads
        // when the Wi-Fi kind is picked again.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        add(list, R.id.silent_mode_2);
        SilentWiFiRegionActivity editor = opened(list, SilentWiFiRegionActivity.class, 101);
        assertEquals("Connected to HomeNet", text(editor.getWindow().getDecorView(), R.id.connected_hint));
        // no name given: the zone is named after the network
        shadowOf(editor).clickMenuItem(R.id.done);
        returnResult(editor, list);

        closeDatabase();
        View row = rows(openList()).getChildAt(0);
        assertEquals("HomeNet", text(row, R.id.modeName));
        // With no name given, both the title and the subtitle show the network name.
        assertEquals("HomeNet", text(row, R.id.subTitle));
        assertEquals("HomeNet", storedScenes().get(0).wifiRegions.get(0).ssid);
    }

    @Test
    public void gpsZoneIsAddedWithItsCentreRadiusAndName() {
        // The fake place lookup returns this address, which the naming screen shows and the zone
        // stores.
        android.location.Address place = new android.location.Address(java.util.Locale.US);
        place.setLatitude(31.2295);
        place.setLongitude(121.4742);
        place.setAddressLine(0, "2 Harbour Street");
        MapScreensTest.ShadowPlaces.PLACES.add(place);
        // Location access is granted and a fresh GPS fix at the same coordinates is set as the
        // last known location, so the map has a current position at the place added above.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2295);
        here.setLongitude(121.4742);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        SilentModeListActivity list = openList();
        add(list, R.id.silent_mode_1);
        SilentGPSRegionActivity map = opened(list, SilentGPSRegionActivity.class, 100);
        assertEquals("Silent zone", map.getTitle().toString());
        // Four seconds of main-looper time pass before the next action is checked as enabled; menu
        // and radiusSeekBar are fields of the map screen read directly.
        idle(4000);
        assertTrue(map.menu.findItem(R.id.action_next).isEnabled());
        // A seek bar progress of 300 is stored as a radius of 400 below, so the bar's value is not
        // the radius itself.
        map.radiusSeekBar.setProgress(300);
        shadowOf(map).clickMenuItem(R.id.action_next);

        // The naming screen is started from the map with request code 100, the same code the list
        // used to start the map.
        SilentGPSRegionNameActivity naming = opened(map, SilentGPSRegionNameActivity.class, 100);
        assertEquals("2 Harbour Street", text(naming.getWindow().getDecorView(), R.id.address));
        ((EditText) naming.findViewById(R.id.name)).setText("Office");
        shadowOf(naming).clickMenuItem(R.id.action_save);
        // Results unwind in order: the naming screen's result goes to the map, which must then be
        // finishing for its own result to reach the list.
        returnResult(naming, map);
        returnResult(map, list);

        closeDatabase();
        assertEquals("Office", text(rows(openList()).getChildAt(0), R.id.modeName));
        SilentGPSRegion zone = storedScenes().get(0).gpsRegion;
        assertEquals(31.2295, zone.latitude, 1e-6);
        assertEquals(121.4742, zone.longitude, 1e-6);
        assertEquals(400, zone.radius);
        assertEquals("2 Harbour Street", zone.address);
    }

    /**
     * Writes a scene directly through the DAO with its switch on; with a null period the periods
     * list is left as the entity sets it.
     */
    private void savedScene(String uuid, SilentGPSRegion region, SilentPeriod period) {
        SilentScene scene = new SilentScene();
        scene.uuid = uuid;
        scene.silentOpen = 1;
        scene.gpsRegion = region;
        if (period != null) {
            scene.periods = new ArrayList<>();
            scene.periods.add(period);
        }
        app.getAppDatabase().getSilentSceneDao().insert(scene);
    }

    @Test
    public void tabsListAllModesAndThePeriodsAndASwitchIsKept() {
        SilentGPSRegion office = new SilentGPSRegion();
        office.name = "Office";
        office.address = "1 Main St";
        office.latitude = 52.5;
        office.longitude = 13.4;
        office.radius = 200;
        savedScene("gps", office, null);
        SilentPeriod night = new SilentPeriod();
        night.name = "Night";
        // Times are seconds after midnight: 22 * 3600 is 22:00 and 7 * 3600 is 07:00, so the
        // period runs overnight.
        night.startTime = 22 * 3600;
        night.endTime = 7 * 3600;
        night.repeatMask = 127;
        savedScene("night", null, night);

        // as the home's tips open it: on the last tab
        SilentModeSettingsActivity screen = start(SilentModeSettingsActivity.class, new Intent().putExtra("home_tips", true));
        assertEquals(1, screen.viewPager.getCurrentItem());
        RecyclerView all = (RecyclerView) screen.pagerAdapter.getItem(0).getView();
        RecyclerView periods = (RecyclerView) screen.pagerAdapter.getItem(1).getView();
        // The first tab lists both scenes, the second only the scene that has a period.
        assertEquals(2, all.getAdapter().getItemCount());
        assertEquals(1, periods.getAdapter().getItemCount());

        screen.viewPager.setCurrentItem(0);
        idle(100);
        View officeRow = all.getChildAt(0);
        assertEquals("1 Main St", text(officeRow, R.id.subTitle));
        // Only the GPS scene's switch is turned off, so after reopening, its row is unchecked and
        // the period scene's row is still checked.
        officeRow.findViewById(R.id.toggle).performClick();
        idle(100);

        closeDatabase();
        SilentModeSettingsActivity again = start(SilentModeSettingsActivity.class, new Intent());
        RecyclerView allAgain = (RecyclerView) again.pagerAdapter.getItem(0).getView();
        assertFalse(((CompoundButton) allAgain.getChildAt(0).findViewById(R.id.toggle)).isChecked());
        assertTrue(((CompoundButton) allAgain.getChildAt(1).findViewById(R.id.toggle)).isChecked());
    }

    @Test
    public void wifiPickedForHomeIsKeptOnTheUserAndSynced() {
        User user = new User();
        user.uuid = "u1";
        user.accessToken = "token";
        // Networks picked here are kept on the saved user record, so a user is stored first.
        UserManager.getInstance().saveUser(user);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
        WifiConfiguration office = new WifiConfiguration();
        // WifiConfiguration keeps the SSID in quotes; the list shows it without them.
        office.SSID = "\"Office\"";
        wifi.addNetwork(office);

        SelectWiFiActivity screen = start(SelectWiFiActivity.class, new Intent().putExtra("WIFIConf", "home"));
        ListView list = screen.findViewById(R.id.listView);
        // The connected network comes first and the configured network after it.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("HomeNet", screen.wifiItems.get(0).getSsid());
        assertEquals("Office", screen.wifiItems.get(1).getSsid());

        // Picking the first row stores HomeNet under home and starts the data sync service,
        // checked by its class name and task_id of 3.
        list.performItemClick(null, 0, 0);
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals("com.zenranor.blehunter.service.DataSyncIntentService", sync.getComponent().getClassName());
        assertEquals(3, sync.getIntExtra("task_id", 0));

        User stored = new UserManager().getUser();
        assertTrue(stored.getRegions("home").contains("HomeNet"));
        assertFalse(stored.getRegions("home").contains("Office"));

        // Picked for home, the network cannot be picked for the company list.
        SelectWiFiActivity company = start(SelectWiFiActivity.class, new Intent().putExtra("WIFIConf", "company"));
        ((ListView) company.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // The company list starts with the same network, and picking it leaves the company regions
        // without HomeNet.
        assertFalse(new UserManager().getUser().getRegions("company").contains("HomeNet"));
    }

    @Test
    public void silencePeriodsAndTheirSwitchAreKeptOnTheUser() {
        User user = new User();
        user.uuid = "u1";
        user.accessToken = "token";
        UserManager.getInstance().saveUser(user);
        // The screen is kept through its controller so it can be paused; the stored user is read
        // only after each pause.
        ActivityController<SilencesActivity> screen = Robolectric.buildActivity(SilencesActivity.class,
                new Intent(app, SilencesActivity.class)).setup();
        SilencesActivity silences = screen.get();
        silences.findViewById(R.id.tv_add_silence_time).performClick();
        SilenceAddOrEditActivity editor = opened(silences, SilenceAddOrEditActivity.class, 1);
        // A name is entered but no time, so the period keeps the editor's starting times, shown
        // after the restart as 22:00--07:00 every day.
        editor.findViewById(R.id.createSilencePeriod).performClick();
        AlertDialog input = dialog(editor, "input_name");
        find(input.getWindow().getDecorView(), EditText.class).setText("Night");
        confirm(input);
        shadowOf(editor).clickMenuItem(R.id.done);
        returnResult(editor, silences);
        // Adding the first period switches the feature on, with a toast and switchValue 1 on the
        // stored user.
        assertEquals("Silent periods are switched on", ShadowToast.getTextOfLatestToast());
        screen.pause();

        User stored = new UserManager().getUser();
        assertEquals(1, stored.silenceTime.switchValue);
        assertEquals("Night", stored.silenceTime.safeTimes.get(0).name);

        // shown again after a restart, then switched off
        screen = Robolectric.buildActivity(SilencesActivity.class, new Intent(app, SilencesActivity.class)).setup();
        silences = screen.get();
        ViewGroup rows = silences.findViewById(R.id.ll_silence_time_container);
        assertEquals("22:00--07:00", text(rows.getChildAt(0), R.id.tv_time));
        assertEquals("Every day", text(rows.getChildAt(0), R.id.tv_repeat));
        CompoundButton master = silences.findViewById(R.id.cb_silence_switch);
        assertTrue(master.isChecked());
        // switchValue is expected to be 0 at the end, after this tap and the delete below.
        master.performClick();

        // backing out of the editor changes nothing; its delete removes the period
        rows.getChildAt(0).performClick();
        // Existing periods are opened with request code 2, new ones with 1.
        editor = opened(silences, SilenceAddOrEditActivity.class, 2);
        // The editor's result is handed back after a back press too, and the row count staying at
        // one shows nothing changed.
        editor.onBackPressed();
        returnResult(editor, silences);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        editor = opened(silences, SilenceAddOrEditActivity.class, 2);
        editor.findViewById(R.id.delete).performClick();
        returnResult(editor, silences);
        assertEquals(0, rows.getChildCount());
        // Pausing again before the user is read back, as after the first pause.
        screen.pause();
        stored = new UserManager().getUser();
        assertEquals(0, stored.silenceTime.switchValue);
        assertTrue(stored.silenceTime.safeTimes.isEmpty());
    }
}
