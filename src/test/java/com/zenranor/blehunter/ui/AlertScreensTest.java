package com.zenranor.blehunter.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ble.BLEService;
import com.zenranor.blehunter.db.AppDatabase;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.dfu.DfuActivity;
import com.zenranor.blehunter.dfu.DfuService;
import com.zenranor.blehunter.entity.FirmwareInfo;
import com.zenranor.blehunter.rxApi.ApiClient;
import com.zenranor.blehunter.rxApi.model.CheckFirmwareVersionRequestBody;
import com.zenranor.blehunter.standin.AppServer;
import com.zenranor.blehunter.service.NutTrackerService;
import com.zenranor.blehunter.stub.StandInTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Random;

import app.nut.core.firmware.FirmwareDownloader;
import f.j.a.GuideParser;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import org.json.JSONObject;

import app.shared.core.model.ProductCategory;
import app.shared.core.util.AppUtils;

/**
 * A tag's alert, category and control screens, started as their callers start them, with the
 * app's services and a stand-in tag.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertScreensTest {

    private final NutTrackerApplication app = (NutTrackerApplication) RuntimeEnvironment.getApplication();
    private StandInTag tag;
    private BLEService ble;

    @Before
    public void freshDatabase() {
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
            AppDatabase.instance = null;
        }
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
    }

    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The user's tag saved and its stand-in nearby; the tracker service, as the app starts it,
     * binds BLEService, which connects the tag.
     */
    private Nut connectedTag() throws InterruptedException {
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        tag = new StandInTag(app, "00:00:00:00:01:02", 5);
        tag.pairWithApp();
        tag.advertise();
        ble = Robolectric.setupService(BLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), ble.onBind(new Intent()));
        Nut nut = new Nut();
        nut.deviceId = "258";
        nut.deviceName = 5;
        nut.name = "Keys";
        nut.status = 1;
        nut.updateTime = AppUtils.nowSeconds();
        app.getAppDatabase().nutDao().insert(nut);
        Robolectric.buildService(NutTrackerService.class, new Intent(NutTrackerService.ACTION_START)).create().startCommand(0, 1);
        for (int i = 0; i < 100 && !online(); i++) {
            idle(100);
        }
        assertTrue(online());
        return app.getAppDatabase().nutDao().findById("258");
    }

    private boolean online() {
        return ble.getDeviceControllers().getController(tag.getAddress()) != null
                && ble.getDeviceControllers().getController(tag.getAddress()).isOnline();
    }

    @Test
    public void pickedCategoryGoesBackToTheTagPage() {
        Nut nut = new Nut();
        nut.category = ProductCategory.KEY.getCode();
        SettingCategoryActivity page = start(SettingCategoryActivity.class, new Intent().putExtra("nut", nut));
        RecyclerView list = page.findViewById(R.id.list);
        assertEquals(12, list.getAdapter().getItemCount());

        list.getChildAt(1).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(ProductCategory.WALLET.getCode(), shadowOf(page).getResultIntent().getStringExtra("selected_category"));
    }

    @Test
    public void advancedActionAnswerIsToasted() throws InterruptedException {
        Nut nut = connectedTag();
        AdvancedSettingActivity page = start(AdvancedSettingActivity.class, new Intent().putExtra("nut", nut));
        idle(100);
        page.findViewById(R.id.advanced_led_check).performClick();
        idle(100);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerFirmwareOnTheServerIsDownloadedAndSentToTheTag() throws Exception {
        AppServer server = new AppServer();
        server.start(0);
        ApiClient.setBaseUrl(server.baseUrl());
        byte[] image = new byte[3000];
        new Random(7).nextBytes(image);
        server.putFirmware("5", "12", image);
        Nut nut = connectedTag();
        nut.firmwareVersion = "10";

        // The tag's settings page asks the server, then downloads what is newer.
        String answer = ApiClient.nutService().checkFirmwareVersion(new CheckFirmwareVersionRequestBody("5", "10")).execute().body();
        FirmwareInfo firmware = GuideParser.fromJson(new JSONObject(answer).optString("firmware"), FirmwareInfo.class);
        SettingsPage page = start(SettingsPage.class, new Intent().putExtra("nut", nut));
        FirmwareDownloader.startDownload(page, nut.deviceName, firmware, page);
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            idle(50);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);

        DfuActivity update = start(DfuActivity.class, shadowOf(page).getNextStartedActivity());
        Intent dfu = new Intent();
        for (int i = 0; i < 100 && !dfu.filterEquals(new Intent(app, DfuService.class)); i++) {
            idle(100);
            Intent started = shadowOf(app).getNextStartedService();
            dfu = started == null ? dfu : started;
        }
        Robolectric.buildService(DfuService.class, dfu).create().startCommand(0, 1);
        TextView status = update.findViewById(R.id.dfu_status);
        for (int i = 0; i < 1500 && !status.getText().toString().equals("The tag is up to date."); i++) {
            idle(50);
        }
        assertArrayEquals(image, tag.getFirmware());
        assertEquals("The tag is up to date.", status.getText().toString());
        assertEquals(100, ((ProgressBar) update.findViewById(R.id.dfu_progress)).getProgress());
        server.stop();
    }

    /** Opens the update screen on the downloaded firmware's "dfu" dialog, as the tag's settings pages do. */
    public static class SettingsPage extends BaseActivity implements DialogButtonListener {
        @Override
        public void onClick(DialogFragment dialog, int which) {
            if ("dfu".equals(dialog.getTag())) {
                openActivity(new Intent(this, DfuActivity.class).putExtra("nut", (Nut) getIntent().getParcelableExtra("nut")));
            }
        }
    }
}
