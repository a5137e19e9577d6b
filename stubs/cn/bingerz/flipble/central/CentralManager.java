// Stand-in for the FlipBLE library (cn.bingerz.flipble), which no Maven repository serves: the
// scanner and peripheral registry, over Android's BluetoothLeScanner.
package cn.bingerz.flipble.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.bingerz.flipble.peripheral.Peripheral;
import cn.bingerz.flipble.scanner.ScanDevice;
import cn.bingerz.flipble.scanner.ScanFilterConfig;
import cn.bingerz.flipble.scanner.ScanRuleConfig;
import cn.bingerz.flipble.scanner.callback.ScanCallback;

/**
 * Runs scan rounds (once, or cycled with a pause between rounds) and keeps one Peripheral per
 * address. Scans and their callbacks run on the main thread.
 */
public class CentralManager {

    /** Scan failure code when Bluetooth is off or absent. */
    private static final int SCAN_FAILED_BLUETOOTH_OFF = -1;
    private static final String TAG = "CentralManager";
    private static final CentralManager INSTANCE = new CentralManager();

    private Context context;
    private Handler handler;
    private boolean logEnabled;
    private int maxConnectCount = 7;
    private int operateTimeout = 5000;
    private final Map<String, Peripheral> peripherals = new HashMap<>();
    private Round round;

    public static CentralManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Context app = context.getApplicationContext();
        if (app != this.context) {
            this.context = app;
            handler = new Handler(Looper.getMainLooper());
            peripherals.clear();
            round = null;
        }
    }

    public CentralManager enableLog(boolean enabled) {
        logEnabled = enabled;
        return this;
    }

    public CentralManager setMaxConnectCount(int count) {
        maxConnectCount = count;
        return this;
    }

    public CentralManager setOperateTimeout(int timeoutMillis) {
        operateTimeout = timeoutMillis;
        return this;
    }

    public int getOperateTimeout() {
        return operateTimeout;
    }

    /** True while a scan round is running (not in the pause between cycled rounds). */
    public boolean isScanning() {
        return round != null && round.running;
    }

    /** The peripheral for the address, made once; null for an invalid address or no adapter. */
    public Peripheral retrievePeripheral(String address) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        Peripheral peripheral = peripherals.get(address);
        if (peripheral == null) {
            peripheral = new Peripheral(context, adapter.getRemoteDevice(address));
            peripherals.put(address, peripheral);
        }
        return peripheral;
    }

    /** Whether another link may be opened under the connection limit. */
    public boolean canConnect() {
        int links = 0;
        for (Peripheral peripheral : peripherals.values()) {
            if (peripheral.hasLink()) {
                links++;
            }
        }
        return links < maxConnectCount;
    }

    public void disconnectAllDevice() {
        for (Peripheral peripheral : new ArrayList<>(peripherals.values())) {
            peripheral.disconnect();
        }
    }

    public void destroy() {
        stopScan();
        for (Peripheral peripheral : peripherals.values()) {
            peripheral.close();
        }
        peripherals.clear();
    }

    /**
     * Starts scanning by the rule, replacing any scan in progress. A cycled scan repeats its round
     * after the rule's interval until stopScan.
     */
    public void startScan(boolean isCycled, ScanRuleConfig rule, ScanCallback callback) {
        stopScan();
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            callback.onScanFailed(SCAN_FAILED_BLUETOOTH_OFF);
            return;
        }
        round = new Round(isCycled, rule, callback, adapter.getBluetoothLeScanner());
        round.begin();
    }

    public void stopScan() {
        if (round != null) {
            round.cancel();
            round = null;
        }
    }

    BluetoothAdapter getAdapter() {
        if (context == null) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }

    /**
     * One scan: Android's scanner filtered by service UUID, then by the configs' name prefixes.
     */
    final class Round extends android.bluetooth.le.ScanCallback implements Runnable {

        final boolean cycled;
        final ScanRuleConfig rule;
        final ScanCallback callback;
        final BluetoothLeScanner scanner;
        final Map<String, ScanDevice> devices = new LinkedHashMap<>();
        boolean running;

        Round(boolean cycled, ScanRuleConfig rule, ScanCallback callback, BluetoothLeScanner scanner) {
            this.cycled = cycled;
            this.rule = rule;
            this.callback = callback;
            this.scanner = scanner;
        }

        void begin() {
            devices.clear();
            running = true;
            callback.onScanStarted();
            ScanSettings settings = new ScanSettings.Builder().setScanMode(rule.getScanMode()).build();
            scanner.startScan(buildFilters(), settings, this);
            handler.postDelayed(this, rule.getScanDuration());
            log("scan round started: " + rule);
        }

        /** Ends the round, or begins the next one after the pause. */
        @Override
        public void run() {
            if (running) {
                running = false;
                scanner.stopScan(this);
                if (cycled) {
                    handler.postDelayed(this, rule.getScanInterval());
                }
                callback.onScanFinished(new ArrayList<>(devices.values()));
            } else if (round == this) {
                begin();
            }
        }

        void cancel() {
            handler.removeCallbacks(this);
            if (running) {
                running = false;
                scanner.stopScan(this);
            }
        }

        /** Filters by service UUID only when every config names one; otherwise no filter. */
        List<ScanFilter> buildFilters() {
            List<ScanFilter> filters = new ArrayList<>();
            for (ScanFilterConfig config : rule.getScanFilterConfigs()) {
                if (TextUtils.isEmpty(config.getServiceUUID())) {
                    return null;
                }
                filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(config.getServiceUUID())).build());
            }
            return filters.isEmpty() ? null : filters;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (!running) {
                return;
            }
            ScanDevice device = new ScanDevice(result);
            List<ScanFilterConfig> configs = rule.getScanFilterConfigs();
            boolean matched = configs.isEmpty();
            for (ScanFilterConfig config : configs) {
                matched |= config.matches(device);
            }
            if (matched) {
                devices.put(device.getAddress(), device);
                callback.onScanning(device);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            cancel();
            if (round == this) {
                round = null;
            }
            callback.onScanFailed(errorCode);
        }
    }
}
