package com.zenranor.blehunter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.AppDatabase;
import com.zenranor.blehunter.db.entity.SilentGPSRegion;
import com.zenranor.blehunter.db.entity.SilentPeriod;
import com.zenranor.blehunter.db.entity.SilentScene;
import com.zenranor.blehunter.entity.User;

import app.shared.core.account.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SilentModeScreensTest {
    private final NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();

    /** Statics outlive one test's application, so the process state starts over here. */
    @Before
    public void startProcess() {
        UserManager.getInstance().clearUser();
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
            AppDatabase.instance = null;
        }
    }

    private <T extends BaseActivity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
    }

    /** The dialog shown under this tag, after the main looper has run. */
    private static AlertDialog dialog(FragmentActivity screen, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enterName(SilentPeriodActivity editor, String name) {
        editor.findViewById(R.id.createSilencePeriod).performClick();
        AlertDialog input = dialog(editor, "input_name");
        find(input.getWindow().getDecorView(), EditText.class).setText(name);
        confirm(input);
    }

    @SuppressWarnings("deprecation")
    private static void enterTime(SilentPeriodActivity editor, int startHour, int endHour) {
        editor.findViewById(R.id.time).performClick();
        AlertDialog times = dialog(editor, "set_time");
        ((TimePicker) times.findViewById(R.id.start_time)).setCurrentHour(startHour);
        ((TimePicker) times.findViewById(R.id.end_time)).setCurrentHour(endHour);
        ((TimePicker) times.findViewById(R.id.start_time)).setCurrentMinute(0);
        ((TimePicker) times.findViewById(R.id.end_time)).setCurrentMinute(0);
        confirm(times);
    }

    /** The period editor as the list opens it for a new period. */
    private SilentPeriodActivity newPeriodEditor() {
        SilentPeriod period = new SilentPeriod();
        period.name = "Period";
        period.startTime = 22 * 3600;
        period.endTime = 7 * 3600;
        period.repeatMask = 127;
        return start(SilentPeriodActivity.class, new Intent().putExtra("silent_period", period));
    }

    @Test
    public void aPeriodWithNoNameOrNoTimeIsRefusedWithItsMessage() {
        SilentPeriodActivity editor = newPeriodEditor();
        enterName(editor, "");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        assertEquals("Enter a name for the silent period", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        enterName(editor, "Work");
        enterTime(editor, 0, 0);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        assertEquals("Choose the time of the silent period", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        enterTime(editor, 8, 18);
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        assertTrue(editor.isFinishing());
    }

    private SilentScene savedScene(String uuid, SilentGPSRegion region, SilentPeriod period) {
        SilentScene scene = new SilentScene();
        scene.uuid = uuid;
        scene.silentOpen = 1;
        scene.gpsRegion = region;
        if (period != null) {
            scene.periods = new ArrayList<>();
            scene.periods.add(period);
        }
        app.getAppDatabase().getSilentSceneDao().insert(scene);
        return scene;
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
        night.startTime = 22 * 3600;
        night.endTime = 7 * 3600;
        night.repeatMask = 127;
        savedScene("night", null, night);

        SilentModeSettingsActivity screen = start(SilentModeSettingsActivity.class, new Intent().putExtra("home_tips", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.viewPager.getCurrentItem());
        RecyclerView all = (RecyclerView) screen.pagerAdapter.getItem(0).getView();
        RecyclerView periods = (RecyclerView) screen.pagerAdapter.getItem(1).getView();
        assertEquals(2, all.getAdapter().getItemCount());
        assertEquals(1, periods.getAdapter().getItemCount());

        screen.viewPager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        View officeRow = all.getChildAt(0);
        assertEquals("1 Main St", ((TextView) officeRow.findViewById(R.id.subTitle)).getText().toString());
        officeRow.findViewById(R.id.toggle).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SilentModeSettingsActivity again = start(SilentModeSettingsActivity.class, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView allAgain = (RecyclerView) again.pagerAdapter.getItem(0).getView();
        assertFalse(((CompoundButton) allAgain.getChildAt(0).findViewById(R.id.toggle)).isChecked());
        assertTrue(((CompoundButton) allAgain.getChildAt(1).findViewById(R.id.toggle)).isChecked());
    }

    @Test
    public void wifiPickedForHomeIsKeptOnTheUserAndSynced() {
        User user = new User();
        user.uuid = "u1";
        user.accessToken = "token";
        UserManager.getInstance().saveUser(user);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
        WifiConfiguration office = new WifiConfiguration();
        office.SSID = "\"Office\"";
        wifi.addNetwork(office);

        SelectWiFiActivity screen = start(SelectWiFiActivity.class, new Intent().putExtra("WIFIConf", "home"));
        ListView list = screen.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("HomeNet", screen.wifiItems.get(0).getSsid());
        assertEquals("Office", screen.wifiItems.get(1).getSsid());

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
        assertFalse(new UserManager().getUser().getRegions("company").contains("HomeNet"));
    }
}
