/*
 * Drives a page that finds unbound Nut tags over BLE, lets the user pick one, connects to it and
 * then hands off to a pairing screen. A scan started by startScanning feeds handleScannedDevice,
 * which filters results and merges them into devices through addOrUpdateDevice and the
 * header-wrapped list adapter. The stage field and showStage switch between four layouts, and each
 * pop-up animation's end runs that stage's follow-up: stage 1 restarts scanning and stage 2 arms a
 * one-minute timeout. Messages arriving in handleMessage then open PairFindActivity, schedule a
 * reconnect or move the page back to the list. Scan and pairing outcomes go to Analytics with
 * their durations.
 */
package com.zenranor.blehunter.ui.findthing;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import com.zenranor.blehunter.ui.BaseActivity;
import com.zenranor.blehunter.ui.JumpWebViewActivity;
import com.zenranor.blehunter.ui.RepairActivity;
import com.zenranor.blehunter.R;

import com.zenranor.blehunter.Analytics;
import core.shared.app.AppConstants;
import app.shared.core.PageTracker;
import lib.app.core.ble.CommandBuilder;
import shared.core.base.ble.uuid.NutServiceUuids;
import shared.core.base.model.ScannedDevice;
import app.shared.core.store.DeviceStore;
import app.tracker.core.ui.widget.recycler.BaseRecyclerAdapter;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;
import app.tracker.core.ui.widget.recycler.wrapper.HeaderFooterAdapter;
import app.shared.core.util.AppUtils;
import shared.tracker.core.util.BluetoothUtils;
import app.shared.core.util.PermissionUtils;
import shared.core.base.util.SignalUtils;
import app.shared.core.util.ToastUtils;
import shared.core.base.util.ByteUtils;
import app.shared.core.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import timber.log.Timber;

/**
 * 扫描绑定 Nut 设备页面。
 * <p>
 * 
 * 4 个主界面状态，如下：
 * <li>扫描附近所有 Nut 设备</li>
 * <li>显示正在连接目标设备状态</li>
 * <li>未发现 Nut 设备，点击重新扫描添加设备</li>
 * <li>连接设备失败。</li>
 */
public class ScanFindActivity extends BaseActivity implements View.OnClickListener {

    /** 1：扫描状态，2：连接状态，3：未发现 Nut 设备，4：连接设备失败。 */
    public int stage = 1;

    /** 是否展开显示 NutBLE 设备 mac 地址 */
    public boolean showAddress = false;

    /** 已经绑定过的 Nut 设备列表 */
    public List<Nut> pairedNuts = new ArrayList<>();

    /** 描述用户命中 Nut 的雷达动画 */
    public ValueAnimator radarAnimator;

    /** 用于记录雷达动画中是否已经翻转 */
    public boolean radarFlipped = false;

    /** 存储扫描到的 Nut 设备。*/
    public List<ScannedDevice> devices = new ArrayList<>();

    /**
     * Wraps the SimpleRecyclerAdapter with one header row, so each data index i is adapter
     * position i + 1 in every notify call.
     */
    public HeaderFooterAdapter<ScannedDevice> deviceAdapter;

    // 主线程 Handler，用于扫描和连接期间的定时任务。
    public Handler handler;

    /** NutBLE 设备开始扫描时间戳。*/
    public long scanStartTime;

    /**
     * Started in onStart and stopped in onStop, so each tracked visit matches one foreground
     * period.
     */
    public PageTracker pageTracker;

    /** 连接超时任务，超时后展示连接失败页面。*/
    public Runnable scanTimeoutRunnable;

    /** 监听手机蓝牙的开关状态 */
    public BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the adapter state-change action is registered in registerStateReceiver; the
            // check still guards the switch on EXTRA_STATE, where -1 matches neither case and is
            // ignored.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        startScanning();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // 蓝牙被关闭了，就要停止扫描。
                        stopBleScan();
                        break;
                }
            }
        }
    };

    /** 连接开始的时间戳，用于统计连接时长。*/
    public long eventStartTime;

    /**
     * Set from the tapped list item; later read by the pair-event reports and by openPairActivity.
     */
    public int productId;

    /**
     * Last device passed to connectDevice; the confirm button and the 500 ms reconnect in
     * handleMessage both reuse it.
     */
    public ScannedDevice selectedDevice;

    /**
     * Reset each time startBleScan begins a new scan, set by handleScannedDevice, and read in
     * onScanFinished to pick the not-found stage.
     */
    public boolean deviceFound = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        // The tracker is created before onStart runs, which calls pageTracker.start().
        pageTracker = new PageTracker(this, ScanFindActivity.class.getSimpleName());
        setContentView(R.layout.activity_scan_find);
        setToolbarTitle(R.string.title_lost_item);

        // getParcelableArrayListExtra yields null when the extra is absent, so isPairedNut checks
        // for null before looping.
        pairedNuts = getSafeIntent(getIntent()).getParcelableArrayListExtra("nuts");
        // Created before any runnable is posted; later delayed tasks (paired check, timeout,
        // reconnect, capture screen) all run on the main looper.
        handler = new Handler(Looper.getMainLooper());

        // initDeviceList must run before startRadarAnimation because it builds radarAnimator; in
        // the other order setRadarAnimating would hit a null animator and only print the caught
        // exception.
        initScanTimeoutRunnable();
        initDeviceList();
        startRadarAnimation();

        // Initialised here in onCreate, ahead of onStart where the first scan may begin.
        CentralManager.getInstance().init(getApplication());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs the Bluetooth, then location, then readiness checks in turn, each of which may
        // leave through a system request and resume in onActivityResult or
        // onRequestPermissionsResult.
        checkBluetoothAndScan();
        connectService();

        pageTracker.start();
        // Registered in onStart and unregistered in onStop so the receiver is attached only while
        // the page is visible.
        registerStateReceiver();
    }

    @Override
    public void onStop() {
        // Scanning is stopped when the page leaves the foreground; onStart restarts it through
        // checkBluetoothAndScan.
        stopBleScan();
        disconnectService();
        pageTracker.stop();
        unregisterReceiver(bluetoothStateReceiver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removes a pending connect timeout so it cannot fire and touch views after the page
            // is gone.
            handler.removeCallbacks(scanTimeoutRunnable);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scan_find, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The QR entry first needs location and camera permission; the base class still handles
        // the item afterwards.
        if (item.getItemId() == R.id.action_qr_scan) {
            checkQrScanPermissions();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request codes: 101 comes from checkLocationAndScan, 110 and 111 from
        // checkQrScanPermissions.
        switch (requestCode) {
            case 101:
                if (!PermissionUtils.isAllGranted(grantResults)) {
                    showPermissionDeniedDialog();
                    return;
                }

                if (ensureBluetoothReady()) {
                    startScanning();
                }
                break;
            // Both QR codes re-run the whole check, so granting location (111) can lead straight
            // into the camera request (110) before the capture screen opens.
            case 110:
            case 111:
                if (PermissionUtils.isAllGranted(grantResults)) {
                    checkQrScanPermissions();
                }
                break;
        }
    }

    /**
     * Request code 100 resumes in onActivityResult at checkLocationAndScan once the user answers
     * the enable prompt.
     */
    public final void checkBluetoothAndScan() {
        if (isBluetoothEnabled()) {
            checkLocationAndScan();
        } else {
            requestEnableBluetooth(100);
        }
    }

    /**
     * Without location permission the scan waits for the 101 result; with it,
     * BluetoothUtils.isReady decides whether to scan now or ask again with code 102.
     */
    public final void checkLocationAndScan() {
        if (PermissionUtils.hasLocationPermission(this)) {
            if (ensureBluetoothReady()) {
                startScanning();
            }
        } else {
            PermissionUtils.requestLocationPermission(this, 101);
        }
    }

    /**
     * Returns false after asking the user to enable Bluetooth, so callers skip scanning until
     * onActivityResult 102 arrives.
     */
    public final boolean ensureBluetoothReady() {
        if (!BluetoothUtils.isReady(this)) {
            requestEnableBluetooth(102);
            return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Scans after the enable request whatever resultCode is returned.
            case 102:
                startScanning();
                break;
            // Coming back from the first enable prompt continues with the location step rather
            // than scanning directly.
            case 100:
                checkLocationAndScan();
                break;
            // Code 1 is the pairing screen launched in openPairActivity; a success is passed up to
            // the caller and this page always closes.
            case 1:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                }
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // From the list or not-found stages, back leaves the page after stopping animation,
        // service scanning and BLE scanning; from later stages it only returns to the list.
        switch (stage) {
            case 1:
            case 3:
                stopRadar();
                setScanServiceEnabled(false);
                stopBleScan();
                super.onBackPressed();
                break;

            // Leaving the connecting stage drops the pending timeout first so it cannot show the
            // failure layout over the list; showStage(1) then restarts scanning when its animation
            // ends.
            case 2:
                cancelScanTimeout();
                setScanServiceEnabled(false);
                showStage(1);
                break;

            case 4:
            case 5:
                showStage(1);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // Connects to the device remembered from the last connectDevice call and switches
                // to the connecting layout.
                connectDevice(selectedDevice);
                showStage(2);
                break;

            case R.id.btn_rescan:
                showStage(1);
                break;

            case R.id.iv_radar:
                // Toggling the flag and rebinding every row makes buildDeviceTitle add or drop the
                // MAC line on each title.
                showAddress = !showAddress;
                if (deviceAdapter != null) {
                    deviceAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        String deviceId = bundle.getString("device_id", null);
        String macAddress = bundle.getString("device_address", null);
        // 对于已经绑定过的设备，接下来的消息处理跟啥都无关了。
        if (!TextUtils.isEmpty(deviceId) && isPairedNut(macAddress)) {
            return;
        }

        // Messages that carry a non-empty device id for an already bound MAC returned above;
        // everything else is dispatched by message code here.
        switch (msg.what) {
            // Opens pairing straight away with serviceError false and no stage check or timeout
            // cancel.
            case 41:
                openPairActivity(deviceId, productId, false);
                break;

            // The timeout is always cancelled, but pairing opens and success is reported only
            // while the page still shows the connecting stage.
            case 23:
                boolean serviceState = bundle.getBoolean("bluetooth_service_extra_result", false);
                cancelScanTimeout();

                if (stage == 2) {
                    openPairActivity(deviceId, productId, serviceState);
                    reportPairEvent("value_yes", productId, eventStartTime);
                }
                break;

            // A failure while connecting reports the error and retries the same device after 500
            // ms, up to the timeout armed by startScanTimeout.
            case 26:
                if (stage == 2 && selectedDevice != null) {
                    ToastUtils.show(this, "连接失败，尝试重连。");
                    reportPairEvent("value_connect_error", productId, eventStartTime);
                    // The start time is moved 500 ms ahead to the planned retry, so the next
                    // duration excludes the delay; e.g. a failure at 10000 gives a new start of
                    // 10500.
                    eventStartTime = AppUtils.currentTimeMillis() + 500L;
                    handler.postDelayed(() -> connectDevice(selectedDevice), 500L);
                } else if (stage == 5) {
                    showStage(1);
                }
                break;
        }
    }

    /**
     * 开始 Nut 设备扫描。
     */
    public final void startScanning() {
        // The scan is asked to last 120000 ms (two minutes); its end is reported through
        // onScanFinished.
        startBleScan(120000);
        scanStartTime = AppUtils.currentTimeMillis();

        scheduleSystemPairedCheck();
    }

    /**
     * The check is posted 2000 ms after each scan start, so the snackbar can appear once per scan
     * while the page is open.
     */
    public final void scheduleSystemPairedCheck() {
        if (handler != null) {
            // 两秒后如果系统里已配对了 Nut 设备，提示用户手动处理。
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PermissionUtils.isSystemPairedNut()) {
                        showRepairDialog();
                    }
                }
            }, 2000L);
        }
    }

    /**
     * 执行指定时长的 BLE 设备 Nut 设备扫描操作。
     *
     * @param timeoutInMillis 扫描超时时长设置，单位毫秒。
     */
    public final void startBleScan(int timeoutInMillis) {
        // A single filter asks for the name "nut" together with the Nut service UUID;
        // handleScannedDevice still re-checks the name prefix.
        List<ScanFilterConfig> filters = new ArrayList<>();
        ScanFilterConfig.Builder filterBuilder = new ScanFilterConfig.Builder();
        filterBuilder.setDeviceName("nut");
        filterBuilder.setServiceUUID(NutServiceUuids.SERVICE_UUID);
        filters.add(filterBuilder.build());
        ScanRuleConfig.Builder settingsBuilder = new ScanRuleConfig.Builder();
        settingsBuilder.setScanMode(2);
        settingsBuilder.setScanDuration(timeoutInMillis);
        settingsBuilder.setScanFilterConfigs(filters);
        ScanRuleConfig settings = settingsBuilder.build();
        // 扫描 Nut 设备蓝牙名称上的设备，保存 Nut 设备数据并显示列表。直到超时时间到之后停止。
        if (!CentralManager.getInstance().isScanning()) {
            // If a scan is already running, nothing is restarted and deviceFound keeps its current
            // value.
            deviceFound = false;
            CentralManager.getInstance().startScan(false, settings, new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    showRepairDialog();
                }

                @Override
                public void onScanFinished(List<ScanDevice> results) {
                    // Only when no new unbound device was seen during the whole scan does the page
                    // switch to the not-found layout and report a negative scan result.
                    if (!deviceFound) {
                        showStageThree();
                        reportScanEvent("value_no", scanStartTime);
                    }
                }

                @Override
                public void onScanStarted() {
                }

                @Override
                public void onScanning(ScanDevice scanResult) {
                    handleScannedDevice(scanResult);
                }
            });
        }
    }

    /**
     * 停止 BLE 设备的 Nut 扫描操作。
     */
    public final void stopBleScan() {
        CentralManager.getInstance().stopScan();
    }

    /**
     * 遍历已绑定设备查找 MAC 地址，找到匹配时返回 true，否则返回 false。
     *
     * @param macAddress 设备 MAC 地址。
     */
    public final boolean isPairedNut(String macAddress) {
        // Empty or null MACs and a null or empty bound list all give false; comparison is exact
        // string equality with each stored MAC.
        if (!TextUtils.isEmpty(macAddress) && pairedNuts != null && !pairedNuts.isEmpty()) {
            for (Nut nut : pairedNuts) {
                if (nut.getMacAddress().equals(macAddress)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 展示光谱雷达动画，表示正在扫描 Nut 设备。
     */
    public final void startRadarAnimation() {
        // Requires radarAnimator to exist; the exception guard in setRadarAnimating covers a call
        // made too early.
        setRadarAnimating(true);
    }

    /**
     * 停止光谱雷达动画，并移除动画更新监听。
     */
    public final void stopRadar() {
        // Removing update listeners means a later start moves the radar view no more;
        // initRadarAnimator would have to run again to restore motion.
        setRadarAnimating(false);
        if (radarAnimator != null) {
            radarAnimator.removeAllUpdateListeners();
        }
    }

    /**
     * 初始化光谱雷达动画。
     */
    public final void initRadarAnimator() {
        // The value sweeps from -1 to 1 every 800 ms and repeats forever, driving one half-circle
        // per pass.
        radarAnimator = ValueAnimator.ofFloat(-1, 1);
        radarAnimator.setDuration(800);
        radarAnimator.setRepeatCount(ValueAnimator.INFINITE);
        final View radarView = findViewById(R.id.iv_radar);
        radarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The offset traces a circle of radius 25: x = 25f and y = -25 * sqrt(1 - f*f);
                // e.g. f = 0.6 gives x = 15, y = -20, and f = 0 gives the top point x = 0, y =
                // -25.
                float fraction = ((Float) animation.getAnimatedValue()).floatValue();
                float translationX = 25 * fraction;
                // Math.pow(1, 2) is simply 1, so y is -25 times sqrt(1 - f squared), which is zero
                // at both ends of the sweep.
                float translationY = (float) (-25 * Math.sqrt(Math.pow(1, 2) - Math.pow(fraction, 2)));
                // 是否需要要往左边偏移
                if (radarFlipped) {
                    translationX = -translationX;
                    translationY = -translationY;
                }
                radarView.setTranslationX(translationX);
                radarView.setTranslationY(translationY);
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
                // Flipping on each repeat negates both offsets on the next pass, so the view runs
                // the lower half from right to left and the two passes join into a full circle.
                radarFlipped = !radarFlipped;
            }
        });
    }

    public final void setRadarAnimating(boolean animating) {
        // Start and cancel are wrapped so that a missing animator is logged instead of crashing.
        try {
            if (animating) {
                radarAnimator.start();
            } else {
                radarAnimator.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化连接超时任务：停止扫描服务，展示连接失败页面并上报超时事件。
     */
    public final void initScanTimeoutRunnable() {
        // Fires 60000 ms after startScanTimeout; it stops the service scan, shows the failure
        // layout and reports a timed-out pairing measured from eventStartTime.
        scanTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                setScanServiceEnabled(false);
                showScanStopped();
                reportPairEvent("value_timeout", productId, eventStartTime);
            }
        };
    }

    /**
     * The deviceId parameter receives the product id from every caller here; both the count event
     * and the duration event share the same two params, the duration running from eventStartTime
     * to now.
     */
    public final void reportPairEvent(String value, int deviceId, long eventStartTime) {
        long currentTime = AppUtils.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("key_result", value);
        params.put("key_device_id", deviceId + "");

        Analytics.onEvent(this, "event_device_pair", params);
        Analytics.onEventDuration(this, "event_device_pair_duration", params, eventStartTime, currentTime);
    }

    /**
     * 取消连接超时任务。
     */
    public final void cancelScanTimeout() {
        // Safe to call with nothing pending; removeCallbacks simply finds no match.
        if (handler != null) {
            handler.removeCallbacks(scanTimeoutRunnable);
        }
    }

    /**
     * 展示未扫描到设备页面。
     */
    public final void showStageThree() {
        showStage(3);
    }

    /**
     * 展示连接失败页面。
     */
    public final void showScanStopped() {
        cancelScanTimeout();
        showStage(4);
    }

    public final void startScanTimeout() {
        // Any earlier pending timeout is removed first so only one is ever queued.
        cancelScanTimeout();

        if (handler != null) {
            // 1 * 60 * 1000 is 60000 ms, one minute to finish connecting.
            handler.postDelayed(scanTimeoutRunnable, 1 * 60 * 1000);
        }
    }

    public final void setScanServiceEnabled(boolean enabled) {
        // Wraps the enabled flag into a CommandBuilder.cancelBind command and passes it to
        // sendCommand.
        sendCommand(CommandBuilder.cancelBind("", enabled));
    }

    /**
     * 设置连接中图标动画。
     *
     * @param animating 是否播放动画。
     */
    public final void setIconAnimating(boolean animating) {
        // The image resource is reset on each call, so start and stop act on the drawable just set
        // rather than an older one.
        ImageView imageView = findViewById(R.id.iv_connecting);
        imageView.setImageResource(R.drawable.animation_list);
        // The cast only works while animation_list is an animation-list drawable.
        AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
        if (animating) {
            anim.start();
        } else {
            anim.stop();
        }
    }
    
    /**
     * @param index 0 is the first one.
     */
    public final String buildDeviceTitle(ScannedDevice device, int index) {
        String title;

        // The device name is shown only when PermissionUtils allows it; the fallback chain is
        // alias, then stored name, then the literal "unknown".
        if (PermissionUtils.isDeviceNameVisible() && device != null) {
            title = DeviceStore.getInstance().getAlias(device.productId);
            if (TextUtils.isEmpty(title)) {
                title = DeviceStore.getInstance().getName(device.productId);
                if (TextUtils.isEmpty(title)) {
                    title = "unknown";
                }
            }
        } else {
            title = getString(R.string.app_name);
        }

        // The prefix is one-based: index 0 with name nut becomes "1.nut".
        title = (index + 1) + "." + title;
        // With showAddress on, the MAC goes on a second line, e.g. "1.nut" followed by the device
        // address.
        return showAddress ? title + "\n" + device.address : title;
    }
    
    public Bitmap toGrayscale(Bitmap originalBitmap) {

        // A new ARGB_8888 bitmap of the same size receives the drawing, leaving the source bitmap
        // unchanged.
        Bitmap grayscaleBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(grayscaleBitmap);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 0 maps every pixel to its luminance, giving a grey copy with the same alpha.
        colorMatrix.setSaturation(0.0F);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(colorFilter);
        canvas.drawBitmap(originalBitmap, 0, 0, paint);
        return grayscaleBitmap;

    }

    /**
     * 展示指定阶段的页面。
     *
     * @param showStage 指定需要展示的阶段。
     */
    public final void showStage(final int showStage) {
        // stage changes at once, before the animation, so handleMessage and onBackPressed see the
        // new stage while it plays.
        stage = showStage;
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.pop_up_anim);

        // All four layouts are looked up so that the lines after the switch can hide every layout
        // but the chosen one.
        final View scanView = findViewById(R.id.list_scan);
        final View connectingView = findViewById(R.id.connecting);
        final View cannotFindLayout = findViewById(R.id.cannot_find_nut);
        final View errorLayout = findViewById(R.id.connect_fail_layout);

        // Each branch sets the toolbar title and navigation icon and plays the pop-up animation on
        // the layout being shown.
        switch (showStage) {
            case 1:
                setToolbarTitle(R.string.title_lost_item);
                getToolbar().setNavigationIcon(R.drawable.ic_back_primary);
                scanView.setVisibility(View.VISIBLE);
                scanView.startAnimation(animation);
                break;

            case 2:
                setToolbarTitle(R.string.title_lost_item);
                getToolbar().setNavigationIcon(R.drawable.ic_content_clear);
                connectingView.setVisibility(View.VISIBLE);
                connectingView.startAnimation(animation);
                break;

            case 3:
                setToolbarTitle(R.string.title_lost_nut_none);
                getToolbar().setNavigationIcon(R.drawable.ic_back_primary);
                cannotFindLayout.setVisibility(View.VISIBLE);
                cannotFindLayout.startAnimation(animation);
                break;

            case 4:
                setToolbarTitle(R.string.full_foo);
                getToolbar().setNavigationIcon(R.drawable.ic_content_clear);
                errorLayout.setVisibility(View.VISIBLE);
                errorLayout.startAnimation(animation);
                break;
        }

        // Any other value, such as 5, hides all four layouts.
        scanView.setVisibility(showStage == 1 ? View.VISIBLE : View.GONE);
        connectingView.setVisibility(showStage == 2 ? View.VISIBLE : View.GONE);
        cannotFindLayout.setVisibility(showStage == 3 ? View.VISIBLE : View.GONE);
        errorLayout.setVisibility(showStage == 4 ? View.VISIBLE : View.GONE);

        // The listener is attached right after startAnimation on the main thread, before the
        // animation can finish, so its end callback still runs.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The radar moves only on the list stage and the connecting icon only on the
                // connecting stage; stages 3 and 4 stop both.
                setRadarAnimating(showStage == 1);
                setIconAnimating(showStage == 2);

                // Scanning restarts only after the list has popped up; entering the connecting
                // stage arms the one-minute timeout and stops the BLE scan.
                switch (showStage) {
                    case 1:
                        startScanning();
                        break;

                    case 2:
                        startScanTimeout();
                        stopBleScan();
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * A null device is logged and ignored, leaving selectedDevice unchanged.
     */
    public final void connectDevice(ScannedDevice device) {
        if (device == null) {
            Timber.e("connectDevice fail, device is null.");
            return;
        }
        
        // Stored before sending so a failure reply can reconnect to the same device.
        this.selectedDevice = device;

        Bundle data = new Bundle();
        data.putString("device_address", device.address);
        data.putInt("device_name", device.productId);
        // The MAC and product id are bundled under "device_address" and "device_name" and sent as
        // service message 40.
        sendServiceMessage(40, data);
    }

    /**
     * 初始化扫描到的 Nut 设备列表相关属性。
     */
    public void initDeviceList() {
        // The radar animator is built here because it needs the inflated radar view, before
        // onCreate starts it.
        initRadarAnimator();

        RecyclerView recyclerView = findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // 禁用默认 item 动画。
        recyclerView.setItemAnimator(null);
        // Rows bind against the shared devices list, which the scan callbacks grow and update in
        // place.
        SimpleRecyclerAdapter<ScannedDevice> adapter = new SimpleRecyclerAdapter<ScannedDevice>(this,
                R.layout.list_item_nut_device, devices) {
            @Override
            public void convert(RecyclerViewHolder holder, ScannedDevice item, int pos) {
                ScannedDevice device = devices.get(pos);

                // Each bind resets the icon first because rows are recycled, so a grey icon from a
                // selected device does not carry over.
                holder.setImageResource(R.id.nut_icon, R.drawable.ic_find_nut_primary_black);

                // Selected rows get a grey copy of the icon just set; a non-bitmap drawable makes
                // the cast throw, which is caught and leaves the coloured icon.
                if (device.selected) {
                    try {
                        ImageView imageView = (ImageView) holder.getView(R.id.nut_icon);
                        BitmapDrawable bitmapDrawable = (BitmapDrawable)imageView.getDrawable();
                        Bitmap bitmap= bitmapDrawable.getBitmap();

                        holder.setImageBitmap(R.id.nut_icon, toGrayscale(bitmap));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                holder.setText(R.id.nut_name, buildDeviceTitle(item, pos));

                holder.setTextColorRes(R.id.nut_name, device.selected ? R.color.grey_text_color : R.color.black_text_color);

                // SignalUtils turns RSSI into a level; levels 1 to 5 pick their own bar drawable
                // and any other value keeps level 0.
                int level = SignalUtils.getSignalLevel(device.rssi);
                int resId = R.drawable.signal_level_0;
                switch (level) {
                    case 1:
                        resId = R.drawable.signal_level_1;
                        break;
                    case 2:
                        resId = R.drawable.signal_level_2;
                        break;
                    case 3:
                        resId = R.drawable.signal_level_3;
                        break;
                    case 4:
                        resId = R.drawable.signal_level_4;
                        break;
                    case 5:
                        resId = R.drawable.signal_level_5;
                        break;
                }
                holder.setImageResource(R.id.signal_level, resId);
            }
        };
        
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                ScannedDevice selected = devices.get(position);

                // productId is saved for the pair events and the pairing screen before connecting.
                productId = selected.productId;

                // Marking the device selected makes its row grey and its title text grey at the
                // next bind.
                selected.selected = true;
                connectDevice(selected);

                // The tapped row's icon is copied to the top icon so the connecting layout shows
                // the same device.
                ImageView targetImageView = findViewById(R.id.top_icon);

                ImageView sourceImageView = view.findViewById(R.id.nut_icon);
                targetImageView.setImageDrawable(sourceImageView.getDrawable());

                showStage(2);
                eventStartTime = AppUtils.currentTimeMillis();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        // Set on the inner adapter before it is wrapped, since the wrapper is what the
        // RecyclerView finally uses.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        // The wrapper adds a header with a help link; it replaces the inner adapter set on the
        // list just above.
        deviceAdapter = new HeaderFooterAdapter<>(adapter);
        View headerView = getLayoutInflater().inflate(R.layout.list_header, null);
        LinearLayout view = headerView.findViewById(R.id.list_header);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Tapping the header entry opens the help page from AppConstants.HELP_URL in
        // JumpWebViewActivity.
        View noFoundDevice = headerView.findViewById(R.id.no_foo_device);
        noFoundDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ScanFindActivity.this, JumpWebViewActivity.class);
                intent.putExtra("URL", AppConstants.HELP_URL);
                openActivity(intent);
            }
        });

        deviceAdapter.addHeaderView(headerView);
        // From here on list positions include the header, which is why the notify calls add one to
        // data indexes.
        recyclerView.setAdapter(deviceAdapter);
        findViewById(R.id.iv_radar).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_rescan).setOnClickListener(this);
    }
    
    public void addOrUpdateDevice(ScannedDevice scannedDevice) {
        if (scannedDevice == null) {
            return;
        }
        
        // Existing devices are updated in place; unknown ones are appended only when strong
        // enough.
        int index = indexOfDevice(scannedDevice);
        if (index >= 0) {
            if (updateDevice(scannedDevice) && deviceAdapter != null) {
                // The wrapper holds one header row at position zero, so data indexes shift by one.
                deviceAdapter.notifyItemChanged(index + 1);
            }
        } else {
            // New devices weaker than -85 dBm are dropped; e.g. -90 is ignored while -85 is kept.
            if (scannedDevice.rssi < -85) {
                return;
            }

            devices.add(scannedDevice);

            if (deviceAdapter != null) {
                // The last data index is devices.size() - 1, plus one for the header row.
                deviceAdapter.notifyItemInserted(devices.size());
            }
        }

        // Runs after every result so rows that stopped reporting lose their signal bars.
        clearStaleSignals();
    }

    public final boolean containsDevice(ScannedDevice scannedDevice) {
        return scannedDevice != null && (indexOfDevice(scannedDevice) >= 0);
    }

    public final int indexOfDevice(ScannedDevice scannedDevice) {
        if (scannedDevice == null) {
            return -1;
        }

        // Matching uses ScannedDevice.equals, and devices.indexOf then finds the same position by
        // the same test.
        for (ScannedDevice device : devices) {
            if (scannedDevice.equals(device)) {
                return devices.indexOf(device);
            }
        }

        return -1;
    }

    public final boolean updateDevice(ScannedDevice scannedDevice) {
        if (scannedDevice == null) {
            return false;
        }

        for (ScannedDevice device : devices) {
            if (device.equals(scannedDevice)) {
                boolean needRefresh = false;

                // rssi, productId and lastScanTime always take the new values, but the row is
                // redrawn only when the new timestamp is more than 1000 ms past the old one.
                long lastUpdatedAt = device.lastScanTime;
                device.rssi = scannedDevice.rssi;
                device.productId = scannedDevice.productId;
                device.lastScanTime = scannedDevice.lastScanTime;
                // This limits each row to about one redraw per second: old 5000 and new 5800 gives
                // false, new 6200 gives true.
                if (device.lastScanTime - lastUpdatedAt > 1000) {
                    needRefresh = true;
                }

                // False here means the data changed but the caller should not notify the adapter.
                return needRefresh;
            }
        }
        
        return false;
    }

    /**
     * 每次扫描 Nut 设备得到回调数据后，都触发一次清理，清除更新数据一段时间内（10s）没有更新的 RSSI 信息，
     * 仅仅保留设备 MAC 地址信息和最新的设备产品类型。
     */
    public final void clearStaleSignals() {
        // A device silent for more than 10000 ms has its RSSI set to 0; e.g. a last scan at 1000
        // and now 11500 clears it.
        long currentTime = System.currentTimeMillis();
        for (int index = 0, len = devices.size(); index < len; index++) {
            ScannedDevice device = devices.get(index);
            // The rssi != 0 test makes each stale row notify only once rather than on every later
            // scan result.
            if (currentTime - device.lastScanTime > 10000 && device.rssi != 0) {
                device.rssi = 0;
                if (deviceAdapter != null) {
                    deviceAdapter.notifyItemChanged(index + 1);
                }
            }
        }
    }

    public final void openPairActivity(String deviceId, int productId, boolean serviceState) {
        // The result comes back in onActivityResult under request code 1, which ends this page.
        Intent intent = new Intent(this, PairFindActivity.class);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("productId", productId);
        intent.putExtra("serviceError", serviceState);
        launchForResult(intent, 1);
    }

    public final void checkQrScanPermissions() {
        // Location is asked first and camera second; each grant re-enters this method through
        // onRequestPermissionsResult.
        if (PermissionUtils.hasLocationPermission(this)) {
            if (PermissionUtils.hasCameraPermission(this)) {
                openCaptureActivity();
            } else {
                PermissionUtils.requestCameraPermission(this, 110);
            }
        } else {
            PermissionUtils.requestLocationPermission(this, 111);
        }
    }

    public final void openCaptureActivity() {
        if (handler != null) {
            // The capture screen opens after 300 * 2 = 600 ms, and any failure to start it is only
            // logged.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(ScanFindActivity.this, CaptureActivity.class);
                        openActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 300 * 2);
        }
    }

    public final void handleScannedDevice(ScanDevice scanResult) {
        // Results must carry a name starting with "nut"; nameless results are dropped.
        ScanRecord scanRecord = scanResult.getScanRecord();

        String deviceName = scanRecord.getDeviceName();
        if (TextUtils.isEmpty(deviceName) || !deviceName.startsWith("nut")) {
            return;
        }

        int rssi = scanResult.getRssi();
        String macAddress = scanResult.getAddress();
        int productId = 0;
        SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
        if (manufacturerData != null && manufacturerData.size() != 0) {
            // The product id comes from the first manufacturer-specific entry only; with no such
            // data it stays 0.
            productId = ByteUtils.bytesToInt(manufacturerData.valueAt(0));
        }

        ScannedDevice scannedDevice = new ScannedDevice(macAddress, productId, rssi);
        // New, unbound devices go into the list; bound ones are never added, and a device already
        // listed is refreshed below.
        if (!containsDevice(scannedDevice) && !isPairedNut(scannedDevice.address)) {
            // A positive scan result is reported once per empty list, when the first strong enough
            // new device arrives, measured from scanStartTime.
            if (devices != null && devices.isEmpty() && rssi >= -85) {
                reportScanEvent("value_yes", scanStartTime);
            }
            addOrUpdateDevice(scannedDevice);
            deviceFound = true;
        } else if (containsDevice(scannedDevice)) {
            addOrUpdateDevice(scannedDevice);
        }
    }

    public final void reportScanEvent(String value, long eventStartTime) {
        long currentTime = AppUtils.currentTimeMillis();

        // Bluetooth, location and system pairing are read at report time, so they describe the
        // state when the event fires, not when the scan began.
        boolean bluetoothEnabled = isBluetoothEnabled();
        String bluetoothStatus = bluetoothEnabled ? "value_on" : "value_off";

        boolean locationEnabled = PermissionUtils.isLocationEnabled(this);
        String locationStatus = locationEnabled ? "value_on" : "value_off";

        boolean systemPair = PermissionUtils.isSystemPairedNut();
        String systemPaired = systemPair ? "value_yes" : "value_no";

        Map<String, String> params = new HashMap<>();
        params.put("key_result", value);
        params.put("key_bluetooth_status", bluetoothStatus);
        params.put("key_location_status", locationStatus);
        params.put("key_system_paired_nut", systemPaired);

        Analytics.onEvent(this, "event_device_scan", params);
        Analytics.onEventDuration(this, "event_device_scan_duration", params, eventStartTime, currentTime);
    }

    /**
     * Paired with unregisterReceiver in onStop, so each onStart registers the receiver exactly
     * once.
     */
    public final void registerStateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, intentFilter);
    }

    public final void showRepairDialog() {
        // Shown by the two-second paired check and by a failed scan; its action opens
        // RepairActivity.
        View dialogContainer = findViewById(R.id.dialog_container);
        ViewUtils.showSnackbar(dialogContainer, R.string.need_manual_pair, R.string.goto_settings,
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ScanFindActivity.this, RepairActivity.class);
                openActivity(intent);
            }
        });
    }

    /**
     * The base toolbar starts with the back arrow; showStage swaps in the clear icon for stages 2
     * and 4.
     */
    @Override
    public int getNavigationIcon() {
        return R.drawable.ic_back_primary;
    }
}
