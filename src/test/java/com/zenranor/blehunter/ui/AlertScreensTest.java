package com.zenranor.blehunter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ble.BLEService;
import com.zenranor.blehunter.db.AppDatabase;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.service.NutTrackerService;
import com.zenranor.blehunter.stub.StandInTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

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
}
