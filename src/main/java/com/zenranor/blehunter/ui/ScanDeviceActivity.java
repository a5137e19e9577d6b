/*
 * Scans for Bluetooth LE advertisers whose name starts with "nut", lists them by signal strength,
 * and lets the user tap one to connect and then bind it in BindDeviceActivity. onStart runs a
 * permission chain that ends in startDeviceScan, which calls startBleScan; each scan callback goes
 * through handleScanResult into DeviceListAdapter. The pageState field and switchPage decide which
 * of four containers is visible. When switchPage's pop-up animation ends, it restarts scanning or
 * starts the connect timeout. Messages from the Bluetooth service arrive in handleMessage and lead
 * to a reconnect, a return to the list, or the bind screen. One main-thread handler carries every
 * delayed task, and onDestroy clears it.
 */
package com.zenranor.blehunter.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bingerz.flipble.central.CentralManager;
import cn.bingerz.flipble.scanner.ScanDevice;
import cn.bingerz.flipble.scanner.ScanFilterConfig;
import cn.bingerz.flipble.scanner.ScanRecord;
import cn.bingerz.flipble.scanner.ScanRuleConfig;
import cn.bingerz.flipble.scanner.callback.ScanCallback;

import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.qrcode.CaptureActivity;
import com.zenranor.blehunter.R;

import core.shared.app.AppConstants;
import com.zenranor.blehunter.Analytics;
import app.shared.core.PageTracker;
import lib.app.core.ble.CommandBuilder;
import shared.core.base.ble.uuid.NutServiceUuids;
import shared.core.base.model.ScannedDevice;
import app.shared.core.store.DeviceStore;
import shared.core.base.util.ByteUtils;
import app.shared.core.util.PermissionUtils;
import shared.core.base.util.SignalUtils;
import app.shared.core.util.AppUtils;
import app.shared.core.util.ToastUtils;
import app.shared.core.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import timber.log.Timber;

/**
 * 添加或绑定设备
 */
public class ScanDeviceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * BLUETOOTH, ENABLE_BLUETOOTH and BIND come back through onActivityResult, while SCAN, CAMERA
     * and LOCATION come back through onRequestPermissionsResult. Codes that share one of those
     * switches must stay distinct.
     */
    private static final int REQUEST_CODE_BLUETOOTH = 100;
    private static final int REQUEST_CODE_SCAN = 101;
    private static final int REQUEST_CODE_ENABLE_BLUETOOTH = 102;
    private static final int REQUEST_CODE_BIND = 1;
    private static final int REQUEST_CODE_CAMERA = 110;
    private static final int REQUEST_CODE_LOCATION = 111;

    /**
     * Only states 1 to 4 own a container in switchPage. State 5 is read by handleMessage and
     * onBackPressed, but switchPage has no branch that shows a view for it.
     */
    private static final int PAGE_STATE_SCAN = 1; //搜索蓝牙列表页
    private static final int PAGE_STATE_CONNECT_DEVICE = 2; //连接页，用户手动点击
    private static final int PAGE_STATE_SCAN_TIMEOUT = 3; //搜索超时页
    private static final int PAGE_STATE_SCAN_ERROR = 4; //搜索错误页
    private static final int PAGE_STATE_SCAN_ANIMATION = 5; //搜索进入动画页

    /**
     * TIME_DELAY is the wait before a reconnect after a failure message. It is also added to
     * connectStartTime so the pair duration counts from the retry. SCAN_PERIOD is handed to
     * startBleScan as the scan duration.
     */
    private static final int TIME_DELAY = 500;
    private static final int SCAN_PERIOD = 120000;

    /**
     * onBackPressed and handleMessage branch on the current page. Only switchPage changes it.
     */
    public int pageState = PAGE_STATE_SCAN;
    /**
     * Tapping the radar image toggles this flag. When it is true, bindDeviceName appends the
     * productId and the address to each row.
     */
    public boolean detailsVisible = false;
    /**
     * Toggled on each repeat of radarAnimator so that alternate passes mirror the arc; see
     * initRadarAnimator.
     */
    public boolean radarFlipped = false;
    /**
     * Set by handleScanResult and never reset in this class. onScanFinished shows the timeout page
     * only while it is false.
     */
    public boolean deviceFound = false;
    /**
     * Product id of the tapped device. It is passed to startBindDevice and logPairEvent.
     */
    public int productId;
    /**
     * Start times that logScanEvent and logPairEvent turn into durations. connectStartTime is
     * pushed forward on every retry.
     */
    public long scanStartTime;
    public long connectStartTime;

    public ValueAnimator radarAnimator;
    public Handler handler;
    public DeviceListAdapter deviceAdapter;
    public ScannedDevice selectedDevice;
    /**
     * Built once in initTimeoutRunnable. The same instance is posted and removed, so
     * removeCallbacks can find it.
     */
    public Runnable timeoutRunnable;
    /**
     * Device entries already added, read from the "nuts" extra. Any scanned address that matches
     * one of them is skipped in handleScanResult and handleMessage.
     */
    public List<Nut> nuts = new ArrayList<>();
    public PageTracker pageTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order below matters: initViews builds radarAnimator before startRadar runs it. If
        // that order were swapped, playRadar would hit a null animator and only print the
        // exception.
        setupWindow();
        pageTracker = new PageTracker(this, ScanDeviceActivity.class.getSimpleName());
        setContentView(2131492936);
        setToolbarTitle(2131821365);

        Intent intent = getSafeIntent(getIntent());
        // If the extra is missing this returns null and replaces the empty list. isNutAdded checks
        // for null because of this.
        nuts = intent.getParcelableArrayListExtra("nuts");

        handler = new Handler(Looper.getMainLooper());

        initTimeoutRunnable();

        initViews();

        startRadar();

        // CentralManager is initialised here, before onStart can start a scan through the
        // permission chain.
        CentralManager.getInstance().init(getApplication());
    }

    @Override
    public int getNavigationIcon() {
        return 2131231199;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131558415, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The help menu item does not open help; it starts the QR-code permission chain, which
        // ends in the capture screen.
        if (item.getItemId() == R.id.action_help) {
            checkQrCodePermissions();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After a scan-permission grant, scanning still waits for Bluetooth to be on. A camera or
        // location grant re-runs checkQrCodePermissions so the next missing permission is
        // requested, or the scanner opens. A camera or location denial does nothing.
        switch (requestCode) {
            case REQUEST_CODE_SCAN:
                if (PermissionUtils.isAllGranted(grantResults)) {
                    if (checkBluetoothEnabled()) {
                        startDeviceScan();
                    }
                } else {
                    showPermissionDeniedDialog();
                }
                break;
            case REQUEST_CODE_CAMERA:
            case REQUEST_CODE_LOCATION:
                if (PermissionUtils.isAllGranted(grantResults)) {
                    checkQrCodePermissions(); //重新调用一次
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the activity re-checks permissions and may start
        // a new scan. startBleScan ignores the call if a scan is already running.
        checkBluetoothPermission();
        connectService();
        pageTracker.start();

        // Paired with unregisterReceiver in onStop, so the receiver is only live between onStart
        // and onStop.
        registerBluetoothReceiver();
    }

    @Override
    public void onStop() {
        // Stops the scan and unregisters the receiver before super.onStop, so no scan result or
        // Bluetooth state change reaches this activity while it is stopped.
        stopScan();
        hideLoading();
        pageTracker.stop();
        disconnectService();

        unregisterReceiver(bluetoothReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops every pending task: the connect timeout, a delayed reconnect, the
            // paired-device check and the delayed QR launch.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onBackPressed() {
        // On the list and timeout pages, back stops the radar, sends the cancel command and the
        // scan, then leaves. On the other pages it returns to the list, where switchPage's
        // animation end starts a new scan. Leaving the connect page also cancels the 60-second
        // timeout.
        switch (pageState) {
            case PAGE_STATE_SCAN_TIMEOUT: //搜索超时页
            case PAGE_STATE_SCAN: //搜索蓝牙列表页
                stopRadar();
                sendBluetoothCommand(false);
                stopScan(); //退出时停止扫描
                super.onBackPressed();
                break;
            case PAGE_STATE_CONNECT_DEVICE: //连接页，用户手动点击
                cancelConnectTimeout();
                sendBluetoothCommand(false);
                switchPage(PAGE_STATE_SCAN);
                break;
            case PAGE_STATE_SCAN_ERROR: //搜索错误页
            case PAGE_STATE_SCAN_ANIMATION: //搜索进入动画页
                switchPage(PAGE_STATE_SCAN);
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages about a device whose address is already in nuts are dropped, but only when a
        // non-empty device_id is present. Without an id, the check is skipped.
        Bundle bundle = msg.getData();
        final String deviceId = bundle.getString("device_id", null);
        final String deviceAddress = bundle.getString("device_address", null);
        if (!TextUtils.isEmpty(deviceId) && isNutAdded(deviceAddress)) {
            return;
        }

        switch (msg.what) {
            // Code 41 opens the bind screen at once, whatever page is showing.
            case 41:
                startBindDevice(deviceId, productId, false);
                break;

            // On the connect page with a selected device, code 26 shows a toast, logs an error and
            // schedules reconnectDevice 500 ms later. For example, a failure at t=10000 logs, sets
            // connectStartTime to 10500 and reconnects at 10500. On the animation page it only
            // returns to the list.
            case 26:
                if (pageState == PAGE_STATE_CONNECT_DEVICE && selectedDevice != null) {
                    ToastUtils.show(this, "连接失败，尝试重连。");
                    logPairEvent("value_connect_error", productId, connectStartTime);
                    connectStartTime = AppUtils.currentTimeMillis() + TIME_DELAY;
                    handler.postDelayed(this::reconnectDevice, TIME_DELAY);
                } else if (pageState == PAGE_STATE_SCAN_ANIMATION) {
                    switchPage(PAGE_STATE_SCAN);
                }

                break;

            // The timeout is cancelled on every code 23. The bind screen opens only from the
            // connect page, and it receives the boolean from the bundle as its serviceError extra.
            case 23:
                final boolean serviceError = bundle.getBoolean(
                        "bluetooth_service_extra_result", false);
                cancelConnectTimeout(); //关闭连接超时
                if (pageState == PAGE_STATE_CONNECT_DEVICE) {
                    startBindDevice(deviceId, productId, serviceError);
                    logPairEvent("value_yes", productId, connectStartTime);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageview_radar:
                // Flipping the flag changes the text of every row, so the whole list is rebound.
                detailsVisible = !detailsVisible; // 切换状态
                if (deviceAdapter != null) {
                    deviceAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.button_help:
                Intent intent = new Intent(this, JumpWebViewActivity.class);
                intent.putExtra("URL", AppConstants.HELP_URL);
                openActivity(intent);
                break;
            case R.id.button_cancel:
                switchPage(PAGE_STATE_SCAN);
                break;
            case R.id.button_retry_connect:
                // Reuses selectedDevice. If nothing was selected, connectDevice logs and returns,
                // but the page still switches to connect and the timeout still starts.
                reconnectDevice();
                switchPage(PAGE_STATE_CONNECT_DEVICE);
                break;
            default:
                break;
        }
    }

    /**
     * 雷达
     */
    public final void startRadar() {
        playRadar(true);
    }

    /**
     * 连接超时
     */
    public final void initTimeoutRunnable() {
        //connect timeout
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                sendBluetoothCommand(false);
                showScanErrorPage();
                logPairEvent("value_timeout", productId, connectStartTime);
            }
        };
    }

    public void initViews() {
        //雷达
        initRadarAnimator();

        RecyclerView listView = findViewById(R.id.recycler_view);
        deviceAdapter = new DeviceListAdapter();
        deviceAdapter.setHasStableIds(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        listView.setLayoutManager(layoutManager);
        listView.setItemAnimator(null);
        listView.setAdapter(deviceAdapter);

        findViewById(R.id.imageview_radar).setOnClickListener(this);
        findViewById(R.id.button_help).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
        findViewById(R.id.button_retry_connect).setOnClickListener(this);
    }

    /**
     * 雷达
     */
    public final void initRadarAnimator() {
        final View radarView = findViewById(R.id.imageview_radar);
        // The animator sweeps from -1 to 1 in 800 ms and repeats without end. Each value p maps to
        // x = 25p and y = -25·√(1-p²), which traces the upper half of a circle of radius 25 px.
        // For example, p = -1 gives (-25, 0), p = 0 gives (0, -25) and p = 1 gives (25, 0).
        radarAnimator = ValueAnimator.ofFloat(-1.0f, 1.0f);
        radarAnimator.setDuration(800);
        radarAnimator.setRepeatCount(ValueAnimator.INFINITE);
        radarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                float x = progress * 25;
                float y = (float) (-1 * Math.sqrt(Math.pow(1, 2) - Math.pow(progress, 2)) * 25);
                // On flipped passes both offsets are negated, so the view runs back along the
                // lower half, from (25, 0) through (0, 25) to (-25, 0). Two passes make one full
                // circle every 1600 ms.
                if (radarFlipped) {
                    x = -x;
                    y = -y;
                }
                radarView.setTranslationX(x);
                radarView.setTranslationY(y);
            }
        });
        radarAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Fires between passes, so the next pass draws the mirrored half.
                radarFlipped = !radarFlipped;
            }
        });
    }

    /**
     * Membership uses ScannedDevice.equals through the adapter. A null device or a missing adapter
     * counts as not listed.
     */
    public final boolean isDeviceListed(ScannedDevice scannedDevice) {
        return scannedDevice != null && deviceAdapter != null &&
                deviceAdapter.indexOfDevice(scannedDevice) >= 0;
    }

    /**
     * The address must match exactly, including case. An empty address, a null list or an empty
     * list gives false.
     */
    public final boolean isNutAdded(String address) {
        if (!TextUtils.isEmpty(address) && nuts != null && !nuts.isEmpty()) {
            // 遍历已添加的设备
            Iterator<Nut> iterator = nuts.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getMacAddress().equals(address)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检测蓝牙是否支持蓝牙功能、是否打开蓝牙
     */
    public final boolean checkBluetoothEnabled() {
        // When Bluetooth is off, this only asks to turn it on and returns false. The scan then
        // starts from onActivityResult, which does not check the result code, or from the STATE_ON
        // broadcast.
        if (!isBluetoothEnabled()) {
            requestEnableBluetooth(REQUEST_CODE_ENABLE_BLUETOOTH);
            return false;
        }

        return true;
    }

    /**
     * get GrayBitmap
     *
     * @param bitmap color bitmap
     * @return gray bitmap
     */
    public Bitmap toGrayscale(Bitmap bitmap) {
        // Draws the source onto a new ARGB_8888 bitmap of the same size through a colour matrix
        // with saturation 0. Colour is removed, alpha is kept, and the source bitmap is left as it
        // was.
        Bitmap grayBitmap = Bitmap
                .createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(grayBitmap);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bitmap, 0, 0, paint);
        return grayBitmap;
    }

    /**
     * 搜索错误页
     */
    public final void showScanErrorPage() {
        // Cancels the timeout first, because the error page can also be reached from the timeout
        // runnable itself and no second timeout should stay pending.
        cancelConnectTimeout();
        switchPage(PAGE_STATE_SCAN_ERROR);
    }

    /**
     * 搜索超时页
     */
    public final void showScanTimeoutPage() {
        switchPage(PAGE_STATE_SCAN_TIMEOUT);
    }

    /**
     * 页面状态切换<br/>
     * PAGE_STATE_SCAN = 1;  //搜索蓝牙列表页 <br/>
     * PAGE_STATE_CONNECT_DEVICE = 2; //连接页，用户手动点击 <br/>
     * PAGE_STATE_SCAN_TIMEOUT = 3; //搜索超时页 <br/>
     * PAGE_STATE_SCAN_ERROR = 4; //搜索错误页 <br/>
     * PAGE_STATE_SCAN_ANIMATION = 5; //搜索进入动画页 <br/>
     *
     * @param pageState
     */
    public final void switchPage(int pageState) {
        // The field is set first, so back presses and messages see the new page at once. The
        // animation-end listener reads the pageState parameter, not the field, so it acts on the
        // page requested by this call.
        this.pageState = pageState;

        final Animation animation = AnimationUtils
                .loadAnimation(this, R.anim.pop_up_anim);

        final View pageScan = findViewById(R.id.page_scan);
        final View connect = findViewById(R.id.container_connect_device);
        final View pageScanTimeout = findViewById(R.id.container_scan_timeout);
        final View pageScanError = findViewById(R.id.container_scan_error);

        // The new container becomes visible and starts the pop-up animation. For state 5 no branch
        // runs, so the animation never starts and its end listener never fires.
        switch (this.pageState) {
            case PAGE_STATE_SCAN:
                setToolbarTitle(2131821365);
                getToolbar().setNavigationIcon(2131231199);
                pageScan.setVisibility(View.VISIBLE);
                pageScan.startAnimation(animation);
                break;
            case PAGE_STATE_CONNECT_DEVICE:
                setToolbarTitle(2131821365);
                getToolbar().setNavigationIcon(2131231197);
                connect.setVisibility(View.VISIBLE);
                connect.startAnimation(animation);

                break;
            case PAGE_STATE_SCAN_TIMEOUT:
                setToolbarTitle(2131821372);
                getToolbar().setNavigationIcon(2131231199);
                pageScanTimeout.setVisibility(View.VISIBLE);
                pageScanTimeout.startAnimation(animation);
                break;
            case PAGE_STATE_SCAN_ERROR:
                setToolbarTitle(2131821366);
                getToolbar().setNavigationIcon(2131231197);
                pageScanError.setVisibility(View.VISIBLE);
                pageScanError.startAnimation(animation);
                break;
        }

        // Forces exactly one of the four containers visible; the one shown above stays visible and
        // the rest are hidden.
        pageScan.setVisibility(this.pageState == PAGE_STATE_SCAN ? View.VISIBLE : View.GONE);
        connect.setVisibility(this.pageState == PAGE_STATE_CONNECT_DEVICE ? View.VISIBLE : View.GONE);
        pageScanTimeout
                .setVisibility(this.pageState == PAGE_STATE_SCAN_TIMEOUT ? View.VISIBLE : View.GONE);
        pageScanError
                .setVisibility(this.pageState == PAGE_STATE_SCAN_ERROR ? View.VISIBLE : View.GONE);

        // The listener is set after startAnimation. That is enough, because a View animation only
        // begins on the next drawn frame.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Work is deferred to the end of the pop-up animation. Returning to the list
                // restarts radar and scan, and entering the connect page stops the scan and starts
                // the 60-second timeout.
                playRadar(pageState == PAGE_STATE_SCAN); // 播放或暂停雷达

                // 连接动画
                playConnectAnimation(pageState == PAGE_STATE_CONNECT_DEVICE);

                switch (pageState) {
                    case PAGE_STATE_SCAN:
                        startDeviceScan(); //开始搜索
                        break;
                    case PAGE_STATE_CONNECT_DEVICE: //停止扫描
                        startConnectTimeout(); //开启连接超时
                        stopScan();
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Runs 2 s after each scan start and shows the repair snackbar if
     * PermissionUtils.isSystemPairedNut() returns true. stopScan does not remove it; only
     * onDestroy clears it.
     */
    public final void checkSystemPairedDelayed() {
        if (handler != null) {
            //delay 2s check
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PermissionUtils.isSystemPairedNut()) {
                        showRepairHint();
                    }
                }
            }, 2000);
        }

    }

    /**
     * 开启60秒连接超时
     */
    public final void startConnectTimeout() {
        // Cancelling first keeps at most one timeout pending when the connect page is entered
        // again. 60 × 1000L = 60000 ms.
        cancelConnectTimeout();

        if (handler != null) {
            handler.postDelayed(timeoutRunnable, 60 * 1000L);
        }
    }

    private void reconnectDevice() {
        connectDevice(selectedDevice);
    }

    /**
     * 向蓝牙服务发送连接设备的命令
     */
    public final void connectDevice(ScannedDevice scannedDevice) {
        // A null device is logged and ignored. Otherwise the device is remembered so a failure
        // message or the retry button can reconnect it. Then message 40 is sent carrying its
        // address and, under the key "device_name", its productId.
        if (scannedDevice == null) {
            Timber.e("connectDevice fail, device is null.");
            return;
        }

        selectedDevice = scannedDevice;

        final Bundle bundle = new Bundle();
        bundle.putString("device_address", scannedDevice.address);
        bundle.putInt("device_name", scannedDevice.productId);
        sendServiceMessage(40, bundle);
    }

    public final void handleScanResult(ScanDevice result) {
        final ScanRecord scanRecord = result.getScanRecord();
        final String deviceName = scanRecord.getDeviceName();
        //只处理nut开头的设备名
        if (TextUtils.isEmpty(deviceName) || !deviceName.startsWith("nut")) {
            return;
        }

        final int rssi = result.getRssi();

        int productId = 0;
        // productId comes from the first manufacturer-specific entry, converted by
        // ByteUtils.bytesToInt. It stays 0 when the advertisement has none.
        final SparseArray<byte[]> manufacturerArr = scanRecord.getManufacturerSpecificData();
        if (manufacturerArr != null && manufacturerArr.size() != 0) {
            final byte[] data = manufacturerArr.valueAt(0);
            productId = ByteUtils.bytesToInt(data);
        }

        final String address = result.getAddress();
        ScannedDevice scannedDevice = new ScannedDevice(address, productId, rssi);

        // Devices already in nuts never enter the list and never count as found.
        if (!isNutAdded(scannedDevice.address)) {

            // Only the first device at or above -85 dBm, while the list is empty, plays the found
            // animation and logs scan success. With an empty list, a device at -80 triggers both.
            // A device at -90 does not, and the adapter then drops it, so the list stays empty.
            if (deviceAdapter.getItemCount() == 0 && rssi >= -85) {
                showFoundAnimation();
                logScanEvent("value_yes", scanStartTime);
            }

            deviceAdapter.addOrUpdateDevice(scannedDevice);
            // This is set even when the adapter drops a weak device. After any non-added result,
            // onScanFinished no longer shows the timeout page.
            deviceFound = true;
        }
    }

    /**
     * 选择可用蓝牙设备之后
     */
    public final void startBindDevice(String deviceId, int productId, boolean enabledNotificationStatus) {
        // onActivityResult handles REQUEST_CODE_BIND. It passes RESULT_OK on and finishes this
        // activity whatever the result.
        Intent intent = new Intent(this, BindDeviceActivity.class);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("productId", productId);
        intent.putExtra("serviceError", enabledNotificationStatus);
        launchForResult(intent, REQUEST_CODE_BIND);
    }

    /**
     * First link of the scan chain. If the Bluetooth permission is missing, settings open and
     * onActivityResult resumes with checkScanPermission.
     */
    public final void checkBluetoothPermission() {
        if (PermissionUtils.hasBluetoothPermission()) {
            checkScanPermission();
        } else {
            PermissionUtils.openSettingsForResult(this, REQUEST_CODE_BLUETOOTH);
        }
    }

    /**
     * If the runtime permissions are held and Bluetooth is on, scanning starts. Otherwise they are
     * requested and onRequestPermissionsResult resumes.
     */
    public final void checkScanPermission() {
        if (PermissionUtils.hasPermissions(this)) {
            if (checkBluetoothEnabled()) {
                startDeviceScan();
            }
        } else {
            PermissionUtils.requestPermission(this, REQUEST_CODE_SCAN);
        }
    }

    /**
     * 停止搜索
     */
    public final void stopScan() {
        CentralManager.getInstance().stopScan();
    }

    /**
     * 停止雷达
     */
    public final void stopRadar() {
        // Besides cancelling, this removes every update listener. A later playRadar(true) would
        // run the animator without moving the view, so this is only used when leaving.
        playRadar(false);
        if (radarAnimator != null) {
            radarAnimator.removeAllUpdateListeners();
        }
    }

    /**
     * 连接超时
     */
    public final void cancelConnectTimeout() {
        // Safe to call when no timeout is pending; removeCallbacks simply finds nothing.
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * 找到设备以后
     */
    public final void showFoundAnimation() {
        // Shows the arrow and plays found_arrow_anim. The find image is hidden when the animation
        // starts, and the arrow stays visible after it ends.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.found_arrow_anim);
        findViewById(R.id.imageview_arrow).setVisibility(View.VISIBLE);
        findViewById(R.id.imageview_arrow).startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                findViewById(R.id.imageview_find).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.imageview_arrow).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * @param play
     */
    public final void playRadar(boolean play) {
        // Exceptions are printed and swallowed. A null radarAnimator, for example, does not crash
        // the caller.
        try {
            if (play) {
                radarAnimator.start();
            } else {
                radarAnimator.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showRepairHint() {
        // The snackbar is anchored to the scan page, and its action opens RepairActivity.
        ViewUtils.showSnackbar(findViewById(R.id.page_scan),
                2131821258,
                2131821257,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ScanDeviceActivity.this, RepairActivity.class);
                        openActivity(intent);
                    }
                });
    }

    /**
     * 播放或停止连接动画
     *
     * @param play
     */
    public final void playConnectAnimation(boolean play) {
        // The resource is set again on every call, then cast. The cast needs the resource to be an
        // AnimationDrawable; any other drawable type throws here, and nothing catches it.
        ImageView scanView = findViewById(R.id.imag01);
        scanView.setImageResource(2131230818);
        AnimationDrawable animationDrawable = (AnimationDrawable) scanView.getDrawable();
        if (play) {
            animationDrawable.start();
        } else {
            animationDrawable.stop();
        }
    }

    /**
     * 开始搜索设备
     */
    public final void startDeviceScan() {
        // startBleScan ignores the call while a scan is running. scanStartTime and the 2-second
        // paired check still happen on every call.
        startBleScan(SCAN_PERIOD);

        scanStartTime = AppUtils.currentTimeMillis();
        checkSystemPairedDelayed();
    }

    /**
     * 发送蓝牙命令
     *
     * @param state
     */
    public final void sendBluetoothCommand(boolean state) {
        // Every call in this class passes false.
        sendCommand(CommandBuilder.cancelBind("", state));
    }

    public final void logPairEvent(String isComplete, int productId, long startTime) {
        // The duration runs from startTime to now. connectStartTime is set when a device is tapped
        // and moved on each retry.
        long endTime = AppUtils.currentTimeMillis();
        Map<String, String> properties = new HashMap<>();
        properties.put("key_result", isComplete);
        properties.put("key_device_id", productId + "");
        Analytics.onEvent(this, "event_device_pair", properties);
        Analytics.onEventDuration(this, "event_device_pair_duration", properties, startTime, endTime);
    }

    public final void logScanEvent(String result, long startTime) {
        long endTime = AppUtils.currentTimeMillis();
        // Each flag is read when the event is logged, not when the scan started.
        String bluetoothStatus = PermissionUtils.hasBluetoothPermission() ? "value_on" : "value_off";
        String locationStatus = PermissionUtils.isLocationEnabled(this) ? "value_on" : "value_off";
        String systemPairedStatus = PermissionUtils.isSystemPairedNut() ? "value_yes" : "value_no";
        Map<String, String> properties = new HashMap<>();
        properties.put("key_result", result);
        properties.put("key_bluetooth_status", bluetoothStatus);
        properties.put("key_location_status", locationStatus);
        properties.put("key_system_paired_nut", systemPairedStatus);
        Analytics.onEvent(this, "event_device_scan", properties);
        Analytics.onEventDuration(this, "event_device_scan_duration", properties, startTime, endTime);
    }

    public final void checkQrCodePermissions() {
        // Location is checked before camera. Each grant re-enters here through
        // onRequestPermissionsResult until both are held.
        if (PermissionUtils.hasLocationPermission(this)) {
            if (PermissionUtils.hasCameraPermission(this)) {
                openQrCodeScanner();
            } else {
                PermissionUtils.requestCameraPermission(this, REQUEST_CODE_CAMERA);
            }
        } else {
            PermissionUtils.requestLocationPermission(this, REQUEST_CODE_LOCATION);
        }
    }

    public final void openQrCodeScanner() {
        // The capture screen opens 600 ms later. Failures while launching it are printed and
        // swallowed, and with no handler nothing happens.
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Intent intent = new Intent(ScanDeviceActivity.this, CaptureActivity.class);
                        openActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 600);
        }
    }

    public final void startBleScan(int duration) {
        List<ScanFilterConfig> filters = new ArrayList<>();
        ScanFilterConfig.Builder filterBuilder = new ScanFilterConfig.Builder();
        // The name filter is matched again by hand in handleScanResult, together with the
        // service-UUID filter set on the next line.
        filterBuilder.setDeviceName("nut");
        filterBuilder.setServiceUUID(NutServiceUuids.SERVICE_UUID);
        filters.add(filterBuilder.build());

        ScanRuleConfig.Builder builder = new ScanRuleConfig.Builder();
        builder.setScanMode(2);
        builder.setScanDuration(duration);
        builder.setScanFilterConfigs(filters);

        final ScanRuleConfig settings = builder.build();

        // If a scan is already running, the new settings and callback are discarded and the
        // earlier callback keeps delivering results.
        if (!CentralManager.getInstance().isScanning()) {
            CentralManager.getInstance().startScan(false, settings, new ScanCallback() {
                @Override
                public void onScanFailed(int code) {
                    // 扫描出错，提示修复
                    showRepairHint();
                }

                @Override
                public void onScanFinished(List<ScanDevice> results) {
                    // 扫描超时
                    if (!deviceFound) {
                        showScanTimeoutPage();
                        logScanEvent("value_no", scanStartTime);
                    }
                }

                @Override
                public void onScanStarted() {

                }

                @Override
                public void onScanning(ScanDevice scanDevice) {
                    handleScanResult(scanDevice);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_BLUETOOTH:
                checkScanPermission();
                break;
            case REQUEST_CODE_ENABLE_BLUETOOTH:
                // The scan starts whatever the result code. startBleScan decides what happens if
                // Bluetooth is still off.
                startDeviceScan();
                break;
            case REQUEST_CODE_BIND:
                // The bind result is passed on only on success, but this activity finishes either
                // way.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                }
                finish();
                break;
        }
    }

    public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                final int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, -1);
                // Bluetooth turning on restarts scanning, and turning off stops it. Intermediate
                // states and the -1 default are ignored.
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        startDeviceScan(); //开始扫描
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        stopScan();
                        break;
                }
            }
        }
    };

    public final void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * Keeps scanned devices in arrival order. Rows are never removed, and stale rows only have
     * their signal lowered.
     */
    public class DeviceListAdapter extends
            RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

        public ArrayList<ScannedDevice> devices;

        public DeviceListAdapter() {
            devices = new ArrayList<>();
        }

        /**
         * Matches by ScannedDevice.equals. indexOf then finds the same first equal entry, so the
         * list is walked twice.
         */
        public final int indexOfDevice(ScannedDevice device) {
            if (device == null) {
                return -1;
            }

            ScannedDevice temp;
            for (Iterator<ScannedDevice> iterator = devices.iterator(); iterator.hasNext(); ) {
                temp = iterator.next();
                if (device.equals(temp)) {
                    return devices.indexOf(temp);
                }
            }

            return -1;
        }

        /**
         * Copies rssi, productId and lastScanTime into the stored entry. It returns true only when
         * the new scan time is more than 1000 ms after the old one. For example, 10000 to 10800
         * updates the fields silently, while 10000 to 11500 returns true and the row is redrawn.
         */
        public final boolean mergeDevice(ScannedDevice updateDevice) {
            if (updateDevice == null) {
                return false;
            }

            boolean updated = false;
            ScannedDevice temp;
            for (Iterator<ScannedDevice> iterator = devices.iterator(); iterator.hasNext(); ) {
                temp = iterator.next();
                if (!temp.equals(updateDevice)) {
                    continue;
                }

                long lastScanTimestamp = temp.lastScanTime; //更新设备状态
                temp.rssi = updateDevice.rssi;
                temp.productId = updateDevice.productId;
                temp.lastScanTime = updateDevice.lastScanTime;

                //至少延迟一秒
                if (temp.lastScanTime - lastScanTimestamp > 1000) {
                    updated = true;
                }
                break;
            }
            return updated;
        }

        /**
         * An entry unseen for over 20 s with rssi above -85 is clamped to -85 and redrawn. For
         * example, one last seen 30 s ago at -60 becomes -85. Entries already at -85 or below are
         * left alone, so each stale row redraws only once.
         */
        public final void removeStaleDevices() {
            long deviceAge;
            ScannedDevice oldDevice;
            long now = System.currentTimeMillis();
            for (int i = 0, size = devices.size(); i < size; ++i) {
                oldDevice = devices.get(i);
                deviceAge = now - oldDevice.lastScanTime;
                if (deviceAge > 20 * 1000L && oldDevice.rssi > -85) {
                    //信号设置为-85
                    oldDevice.rssi = -85;
                    notifyItemChanged(i);
                }
            }
        }

        /**
         * A known device is merged and redrawn only when mergeDevice reports a gap over 1 s. A new
         * device below -85 is ignored and returns before the stale sweep. Any other new device is
         * appended.
         */
        public void addOrUpdateDevice(ScannedDevice scannedDevice) {
            if (scannedDevice == null) {
                return;
            }

            boolean update = true;
            final int index = indexOfDevice(scannedDevice);
            if (index >= 0) {
                update = mergeDevice(scannedDevice);
                if (update) {
                    notifyItemChanged(index);
                }
            } else {
                if (scannedDevice.rssi < -85) {
                    //信号弱于-85不添加
                    return;
                }
                this.devices.add(scannedDevice);
                notifyItemInserted(devices.size() - 1);
            }

            // 标记过期设备
            removeStaleDevices();
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(2131493063, parent, false);
            return new DeviceViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            // The name colour, the signal icon and a greyscale icon all depend on the device's
            // selected flag and its rssi.
            ScannedDevice device = devices.get(position);
            holder.iconView.setImageResource(2131231215);
            bindDeviceName(holder.nameView, device, position);
            int nameColor = (devices.get(position).selected) ? 2131099704 : 2131099697;
            holder.nameView.setTextColor(getColorCompat(nameColor));
            //signal
            int drawableId = 2131231416;
            // SignalUtils levels 1 to 5 pick their own icon, and any other level keeps the default
            // set just above.
            switch (SignalUtils.getSignalLevel(devices.get(position).rssi)) {
                case 1:
                    drawableId = 2131231417;
                    break;
                case 2:
                    drawableId = 2131231418;
                    break;
                case 3:
                    drawableId = 2131231419;
                    break;
                case 4:
                    drawableId = 2131231420;
                    break;
                case 5:
                    drawableId = 2131231421;
                    break;
            }
            holder.signalView.setImageResource(drawableId);

            // The icon was just set from a resource. The BitmapDrawable cast is caught if the
            // drawable is of another type.
            if (device.selected) {
                try {
                    BitmapDrawable bmpDrawable = (BitmapDrawable) holder.iconView.getDrawable();
                    Bitmap bmp = bmpDrawable.getBitmap();
                    bmp = toGrayscale(bmp);
                    holder.iconView.setImageBitmap(bmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            return devices == null ? 0 : devices.size();
        }

        @Override
        public long getItemId(int position) {
            // Because stable ids are enabled, ScannedDevice.hashCode must stay the same while
            // mergeDevice and removeStaleDevices change rssi, productId and lastScanTime.
            return devices.get(position).hashCode();
        }

        public final void bindDeviceName(TextView textView, ScannedDevice device, int position) {
            // The alias from DeviceStore is used first, then the stored name, and when neither
            // exists or names are hidden, the app name.
            String strProductId = "";

            //取本地缓存
            if (PermissionUtils.isDeviceNameVisible()) {
                strProductId = DeviceStore.getInstance().getAlias(device.productId);
                if (TextUtils.isEmpty(strProductId)) {
                    strProductId = DeviceStore.getInstance().getName(device.productId);
                }
            } else {
                strProductId = getString(R.string.app_name);
            }

            if (TextUtils.isEmpty(strProductId)) {
                strProductId = getString(R.string.app_name);
            }

            //显示产品id和地址
            String nutDesc = (position + 1) + "." + strProductId;
            if (detailsVisible) {
                nutDesc += "-" + device.productId + "\n" + device.address;
            }
            textView.setText(nutDesc);
        }

        public class DeviceViewHolder extends RecyclerView.ViewHolder {

            public ImageView iconView;
            public TextView nameView;
            public ImageView signalView;

            public DeviceViewHolder(View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.image_icon);
                nameView = itemView.findViewById(R.id.text_view_name);
                signalView = itemView.findViewById(R.id.text_view_signal);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped device is marked selected, and this class never clears the
                        // flag. Its icon therefore turns grey from the next rebind.
                        ScannedDevice device = devices.get(getAdapterPosition());
                        ScanDeviceActivity.this.productId = device.productId;
                        device.selected = true;

                        notifyDataSetChanged();
                        //1、连接设备
                        connectDevice(device);
                        //2、显示设备图标
                        ImageView imageView = findViewById(R.id.imageview_nut);
                        // The row's current icon is copied to the connect page before the switch,
                        // so the page shows the device being connected.
                        imageView.setImageDrawable(iconView.getDrawable());
                        //3、loading
                        switchPage(PAGE_STATE_CONNECT_DEVICE);

                        // The timestamp is taken after switchPage returns. The 60-second timeout
                        // itself starts later, when the pop-up animation ends.
                        connectStartTime = AppUtils.currentTimeMillis();
                    }
                });
            }
        }

    }
}
