/*
 * Runs as a bound Android service that turns client requests, sent as Messenger messages, into BLE
 * scanning, connecting, pairing and device commands, and reports results back to every subscribed
 * client. Requests go from the binder to ServiceHandler and then to handleCommandMessage, which
 * updates state directly or passes control commands to handleControlCommand. Device events come
 * back through the BleEventListener callbacks, which update per-address controllers in a shared
 * DeviceControllerManager and broadcast messages. Shared state is the controller map, the pairing
 * controller, the connection lock, and the delayed tasks: connect timeout and auto-connect as
 * handler messages, and disconnect checks on the executor. onCreate must run first because it
 * creates the handler and messenger that everything else posts to.
 */
package com.zenranor.blehunter.ble;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.SimpleArrayMap;
import androidx.lifecycle.MutableLiveData;

import cn.bingerz.flipble.central.CentralManager;
import cn.bingerz.flipble.peripheral.Peripheral;
import cn.bingerz.flipble.scanner.ScanDevice;
import cn.bingerz.flipble.scanner.ScanFilterConfig;
import cn.bingerz.flipble.scanner.ScanRecord;
import cn.bingerz.flipble.scanner.ScanRuleConfig;
import cn.bingerz.flipble.scanner.callback.ScanCallback;

import timber.log.Timber;

import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.db.entity.Nut;

import tracker.core.app.ble.BleLogger;
import tracker.core.app.ble.BleStateStore;
import lib.app.core.ble.CommandBuilder;
import tracker.core.app.ble.DeviceControllerManager;
import tracker.core.app.ble.device.DeviceController;
import tracker.core.app.ble.device.NutDeviceController;
import tracker.core.app.ble.device.NutDeviceGateway;
import shared.core.base.ble.uuid.NutServiceUuids;
import tracker.core.app.ble.device.callback.BleEventListener;
import tracker.core.app.ble.device.callback.ResultCallback;
import tracker.core.app.ble.device.codec.AuthResult;
import tracker.core.app.ble.device.codec.DeviceConverter;
import tracker.core.app.ble.device.command.AlertCallback;
import tracker.core.app.ble.device.command.AlertCommand;
import tracker.core.app.ble.device.command.BaseCommand;
import tracker.core.app.ble.device.command.CommandFactory;
import tracker.core.app.ble.device.command.NotifyCallback;
import tracker.core.app.ble.device.command.NotifyCommand;
import tracker.core.app.ble.device.command.ReadCallback;
import tracker.core.app.ble.device.command.ReadCommand;
import app.shared.core.util.AppUtils;
import shared.core.base.util.ByteUtils;
import common.tracker.app.util.LocaleHelper;
import tracker.core.app.util.MapUtils;
import app.shared.core.util.PermissionUtils;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BLEService extends Service implements BleEventListener {

    /**
     * True from onConnectLocked until onConnectFinish, or until Bluetooth is turned off or the
     * service is closed. While it is true, doConnect, refreshConnectionState and RSSI reads refuse
     * to act. Before the first set the value is null, and isStateLocked treats null as unlocked.
     * LiveData.setValue must be called on the main thread.
     */
    public final MutableLiveData<Boolean> stateLock = new MutableLiveData<>();
    public Messenger messenger;
    public ServiceHandler handler;
    public NutDeviceGateway nutCallback;

    /**
     * Futures of scheduled DisconnectTasks, keyed by device address. cancelDisconnectTask removes
     * single entries and cancelPendingTasks clears them all.
     */
    public SimpleArrayMap<String, ScheduledFuture> pendingTasks = new SimpleArrayMap<>(7);
    /**
     * Messengers registered by message 1 and removed by message 2. broadcastMessage also drops any
     * client whose send fails.
     */
    public List<Messenger> clients = new LinkedList<>();
    /**
     * Used only by scheduleDisconnect for delayed disconnect checks. onDestroy shuts it down and
     * sets it to null, after which scheduleDisconnect schedules nothing.
     */
    public ScheduledExecutorService executor = Executors.newScheduledThreadPool(8);
    public DeviceControllerManager deviceControllers;
    /**
     * Controller of a device being paired, created by message 40 and kept outside the manager.
     * Callbacks fall back to it when the address lookup fails. A successful pairing moves it into
     * the manager, and a disconnect of its address clears it.
     */
    public NutDeviceController pendingController;
    /**
     * Device ids seen in scans that have no controller. Created lazily, and each key is stored as
     * its own value so repeated sightings collapse to one entry. syncPendingDevices flushes it
     * after each scan cycle.
     */
    public Map<String, String> pendingSyncDevices;
    public BleLogger bleLogger;

    /**
     * Chooses the scan interval in buildScanRule: short in the foreground, long in the background.
     */
    public boolean backgroundRun = false;
    /**
     * Set when an RSSI read starts and cleared in onRssiRead, so only one read is in flight at a
     * time.
     */
    public boolean rssiReading = false;
    /**
     * When set, handleDisconnect routes alerts through computeSmartAlert instead of sending alert
     * type 0 directly.
     */
    public boolean smartAlertEnabled = false;

    /**
     * Runs on an executor thread but does no device work itself. It posts message 72 with the
     * address to the handler, so handleDisconnect runs on the handler's thread and not alongside
     * other handler work.
     */
    public static class DisconnectTask implements Runnable {

        public String deviceAddress;
        public Handler mHandler;

        public DisconnectTask(final Handler handler, final String deviceAddress) {
            this.mHandler = handler;
            this.deviceAddress = deviceAddress;
        }

        @Override
        public void run() {
            final Bundle data = new Bundle();
            data.putString("device_address", deviceAddress);
            final Message msg = mHandler.obtainMessage();
            msg.setData(data);
            msg.what = 72;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * The handler we use to listen to messages from the client
     */
    public static class ServiceHandler extends Handler {

        /**
         * Held weakly so queued or delayed messages do not keep a destroyed service alive.
         * Messages that arrive after the service is collected are dropped.
         */
        public final WeakReference<BLEService> serviceRef;

        public ServiceHandler(BLEService service) {
            super();
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            BLEService service = serviceRef.get();
            if (service != null) {
                service.handleCommandMessage(msg);
            }

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create the handler we'll be using to receive client messages
        handler = new ServiceHandler(this);

        // Create the messenger responsible of delivering the client's requests
        messenger = new Messenger(handler);
        // Collects per-device connection records. Message 100 exports them.
        nutCallback = new NutDeviceGateway();
        // Needs the handler created just above, otherwise it returns without doing anything. It
        // compares the last scan time stored by earlier runs with the current time.
        scheduleMonitorCheck();
        CentralManager bm = CentralManager.getInstance();
        bm.init(getApplication());
        // Allows up to seven simultaneous connections and a 10,000 ms (10 s) operation timeout.
        bm.enableLog(true).setMaxConnectCount(7).setOperateTimeout(10000);

        getBleLogger().info("BleService Create");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind receive the Messenger's binder and send requests to ServiceHandler
        // through it.
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        Timber.i("BLEService is destroying");
        getBleLogger().info("BleService destroying.");
        // Removing every pending callback and message first keeps delayed scans, connect timeouts
        // and auto-connects from firing while the service is being torn down.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        stopScan();
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        // closeAll closes every controller and then destroys CentralManager, so it comes after
        // stopScan, which still needs the manager.
        closeAll();
        releaseLogger();
        super.onDestroy();
    }

    /**
     * Handles incoming messages from clients.
     *
     * @param msg a Message instance, containing the client's message.
     */
    public void handleCommandMessage(Message msg) {
        // getData creates an empty Bundle when none was set, so a missing key reads as false, 0 or
        // null in the cases below.
        Bundle data = msg.getData();

        switch (msg.what) {
            // Subscribe a new client.
            case 1:
                // A Messenger registered twice gets every broadcast twice. remove matches by
                // Messenger equality and removes only the first match.
                clients.add(msg.replyTo);
                break;

            // Unsubscribe
            case 2:
                clients.remove(msg.replyTo);
                break;

            // Close service
            case 3:
                closeService();
                break;

            // Change Bluetooth state
            case 4:
                if (data != null) {
                    boolean enabled = data.getBoolean("bluetooth_service_extra_state");
                    if (enabled) {
                        // Scanning restarts after a 2,000 ms delay. When Bluetooth goes off, the
                        // lock is released because any connection in progress cannot reach
                        // onConnectFinish, and all links are dropped.
                        postStartScan(2000);
                        getDeviceControllers().onBluetoothEnabled();
                    } else {
                        stopScan();
                        setStateLock(false);
                        CentralManager.getInstance().disconnectAllDevice();
                    }
                    getBleLogger().info("BleStateChanged:%s", enabled);
                }
                break;

            // Change Background state
            case 5:

                if (data != null) {
                    // Entering the foreground (false) syncs every known device first. startScan
                    // then rebuilds the scan rule, so the new interval takes effect at once.
                    backgroundRun = data.getBoolean("bluetooth_service_extra_state");
                    if (!backgroundRun) {
                        syncAllDevices();
                    }
                    startScan();
                    getBleLogger().info("BackgroundRun:%s", backgroundRun);
                }
                break;

            // Update Device State
            case 6:

                if (data != null) {
                    String deviceId = data.getString("device_id");
                    // The int stored under "device_name" is passed on as level, and updateDevice
                    // uses it as the new controller's device type.
                    int level = data.getInt("device_name");
                    long updateTime = data.getLong("device_update_time");
                    // A device id that is not a decimal number becomes a null address, which
                    // updateDevice ignores.
                    updateDevice(toDeviceAddress(deviceId), level, updateTime);
                }
                break;

            // Remove Device
            case 7:
                if (data != null) {
                    String deviceId = data.getString("device_id");
                    this.removeDevice(toDeviceAddress(deviceId));
                }
                break;

            // Scan
            case 8:
                // Skipping this when a scan is already running keeps delayed scan starts from
                // stacking up.
                if (!CentralManager.getInstance().isScanning()) {
                    postStartScan(2000);
                }
                break;

            // Refresh connection state
            case 9:
                refreshConnectionState();
                break;

            // Update SmartAlert
            case 10:

                if (data != null) {
                    smartAlertEnabled = data.getBoolean("bluetooth_service_extra_state");
                    getBleLogger().info("Update SmartAlert %s", smartAlertEnabled);
                }
                break;

            // Pair new device
            case 40: {

                if (data == null) {
                    Timber.w("Message device pair request, data is null.");
                    return;
                }
                String address = data.getString("device_address");
                int level = data.getInt("device_name");
                // The pairing controller is kept outside the manager and replaces any earlier
                // pending one. doConnect may refuse while the state is locked, in which case
                // nothing connects until another request arrives.
                Peripheral device = CentralManager.getInstance().retrievePeripheral(address);
                pendingController = new NutDeviceController(device, this);
                pendingController.setDeviceType(level);
                getBleLogger().info("Pair New: %s(%d)", address, level);
                doConnect(pendingController);

                break;
            }

            // KeyTime
            case 55:

                if (data != null) {
                    String deviceId = data.getString("device_id");
                    DeviceController deviceController = getDeviceControllers().getController(toDeviceAddress(deviceId));
                    if (deviceController != null) {
                        // The current key record moves to the prev fields before the new one is
                        // stored, so computeSmartAlert can compare two readings. A device becomes
                        // eligible for smart alerts only after its second message 55, when
                        // prevKeyTime is above zero.
                        deviceController.prevKeyTime = deviceController.keyTime;
                        deviceController.prevLatitude = deviceController.latitude;
                        deviceController.prevLongitude = deviceController.longitude;
                        deviceController.keyTime = data.getLong("key_time");
                        deviceController.latitude = data.getDouble("key_latitude");
                        deviceController.longitude = data.getDouble("key_longitude");
                    }
                }
                break;

            // Device Control
            case 60:

                handleControlCommand(data);
                break;

            // Auto connect
            case 70:
                if (data != null) {
                    String deviceAddress = data.getString("device_address");
                    doAutoConnect(deviceAddress);
                }
                break;

            // Connect timeout
            case 71:
                if (data != null) {
                    String curDeviceAddress = data.getString("device_address");
                    // Only controllers in the manager are looked up here, so a timeout for a
                    // device still being paired, which is held only in pendingController, is
                    // ignored.
                    DeviceController controller = this.getDeviceControllers().getController(curDeviceAddress);
                    if (controller != null) {
                        Timber.e("Connect timeout, device=%s", controller.getAddress());
                        // The reported error code is the message code 71 itself, which tells a
                        // timeout apart from codes passed to onConnectFailure.
                        this.notifyConnectErrorCode(curDeviceAddress, msg.what);
                        getBleLogger().info("ConnectTimeout: %s", controller.getAddress());
                        this.notifyConnectFailure(curDeviceAddress, "Timeout");
                        controller.disconnect(0);
                    }
                }
                break;

            // Disconnect
            case 72:

                if (data != null) {
                    String deviceAddress = data.getString("device_address");
                    handleDisconnect(deviceAddress);
                }
                break;

            // Export connection records
            case 100:

                if (nutCallback != null) {
                    // Records for every managed controller are collected before export. The result
                    // goes out as message 100 with a null address.
                    nutCallback.collect(getDeviceControllers());
                    Message createMsg = this.createDeviceMessage(null, 100);
                    createMsg.getData().putString("bluetooth_service_extra_result", nutCallback.export());
                    broadcastMessage(createMsg);
                }
                break;

            default: {
            }
        }
    }

    /**
     * Each call posts its own runnable, and nothing removes these except
     * removeCallbacksAndMessages in onDestroy. Several calls within the delay therefore start
     * several scans.
     */
    public final void postStartScan(final int delay) {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startScan();
                }
            }, delay);
        }
    }

    public final boolean isStateLocked() {
        // Reads the LiveData value so that a value never set (null) counts as unlocked instead of
        // failing on unboxing.
        return (stateLock.getValue() != null && stateLock.getValue());
    }

    /**
     * Connects one candidate chosen by the manager, resetting its RSSI to 0 first. Returns true
     * only when a connection actually started. onConnectFinish and onScanFinished call it to chain
     * connections one at a time.
     */
    public final boolean connectNextDevice() {
        DeviceController controller = getDeviceControllers().findControllerToConnect();
        if (controller != null) {
            controller.setRssi(0);
            return doConnect(controller);
        }
        return false;
    }

    /**
     * Only registers addresses the manager does not have yet. For a known device the level and
     * update time are ignored. Example: with updateTime = now − 700,000 s the difference exceeds
     * 604,800, so there is no auto-connect and only the disconnect time is stamped.
     */
    public final void updateDevice(String address, int level, long updateTime) {

        if (!TextUtils.isEmpty(address) && !getDeviceControllers().contains(address)) {
            // add nut device controller (for preload and update)

            Peripheral device = CentralManager.getInstance().retrievePeripheral(address);
            NutDeviceController controller = new NutDeviceController(device, this);
            controller.setLogger(getBleLogger());
            controller.setDeviceType(level);

            getDeviceControllers().put(address, controller);

            // If the new controller already reports a live link, it is stamped as seen and
            // connected now with RSSI −65. Otherwise it gets a disconnect time, which later drives
            // the signal-level adjustments.
            boolean isPaired = controller.isConnected();
            // updated within the last week (seconds)
            boolean canConnect = (AppUtils.nowSeconds() - updateTime) <= 604800L;

            if (isPaired) {
                controller.setRssi(-65);
                controller.setScannedTime(System.currentTimeMillis());
                controller.setConnectedTime(System.currentTimeMillis());
            } else {
                if (canConnect) {
                    controller.connect(true);
                }
                controller.setDisconnectTime(System.currentTimeMillis());
            }
            this.sendConnectionStatus(address, isPaired);
            Timber.d("UpdateDeviceController: %s State: %s AutoConnect: %s", address, isPaired, canConnect);
            getBleLogger().info("Update: %s State: %s AutoConnect: %s", address, isPaired, canConnect);
        }
    }

    /**
     * Empty or unknown addresses are ignored. A connected device is disconnected before its
     * controller is dropped.
     */
    public final void removeDevice(String address) {
        if (!TextUtils.isEmpty(address) && getDeviceControllers().contains(address)) {

            DeviceController deviceController = getDeviceControllers().getController(address);
            if (deviceController != null) {
                if (deviceController.isConnected()) {
                    deviceController.disconnect(0);
                }
                getDeviceControllers().remove(address);
            }
        }
    }

    /**
     * The bundle carries a command code, a decimal device id and a flag or value, all read through
     * CommandBuilder. The controller is looked up once before the switch, so cases that add or
     * remove controllers do not see that change. The second argument to executeCommand is a
     * priority, 0 or 1.
     */
    public final void handleControlCommand(Bundle bundle) {

        if (bundle == null) {
            Timber.e("device control command is null.");
            return;
        }
        int cmd = CommandBuilder.getCommand(bundle);
        String deviceIdText = CommandBuilder.getDeviceId(bundle);
        String address = toDeviceAddress(deviceIdText);
        NutDeviceController pairingController;
        final DeviceController controller = getDeviceControllers().getController(address);
        switch (cmd) {
            // The controller is removed even when it is offline. Only an online link is
            // disconnected first.
            case 12: {
                if (controller != null) {
                    if (controller.isOnline()) {
                        controller.disconnect(0);
                    }
                    getDeviceControllers().remove(controller.getAddress());
                }
                break;
            }
            case 3: {
                if (controller != null) {
                    boolean enabled = CommandBuilder.getFlag(bundle);
                    executeCommand(CommandFactory.createSwitchCommand(address, controller.getDeviceType(), enabled), 0);
                }
                break;
            }
            case 5: {
                if (controller != null) {
                    boolean beep = CommandBuilder.getFlag(bundle);
                    // 0 = unknown, 1 = on, 2 = off
                    if (controller.alertStatus == 0
                            || beep != (1 == controller.alertStatus)) {
                        executeCommand(CommandFactory.createAlertCommand(address, controller.getDeviceType(), beep), 1);
                    }
                }
                break;
            }
            case 11: {
                if (controller != null) {
                    executeCommand(CommandFactory.createBatteryCommand(address), 1);
                }
                break;
            }
            case 10: {
                if (controller != null) {
                    executeCommand(CommandFactory.createInfoCommand(address), 0);
                }
                break;
            }
            case 1: {
                // Scanning stops during pairing and restarts in the callback whatever the result,
                // after finishPairing has stored or dropped the controller.
                if (this.pendingController != null) {
                    this.stopScan();
                    pendingController.startPairing(new ResultCallback() {
                        @Override
                        public void onResult(String address, int status) {
                            boolean connected = status == 0;
                            finishPairing(address, connected);
                            startScan();
                        }
                    });
                }
                break;
            }
            case 2: {
                // The flag chooses between stopping the pairing procedure and simply dropping the
                // link of the pending device.
                boolean removed = CommandBuilder.getFlag(bundle);
                if (pendingController != null) {
                    if (removed) {
                        pendingController.stopPairing(null);
                    } else {
                        pendingController.disconnect(0);
                    }
                }
                break;
            }
            case 7: {
                // Registers a controller for the address with the device type taken from the
                // bundle value, without connecting it. The auto-connect and scan paths pick it up
                // later.
                Peripheral device = CentralManager.getInstance().retrievePeripheral(address);
                pairingController = new NutDeviceController(device, this);
                pairingController.setDeviceType(CommandBuilder.getValue(bundle));
                getDeviceControllers().put(address, pairingController);
                break;
            }
            case 4: {
                if (controller == null) {
                    Timber.w("Read %s rssi fail, controller is null.", address);
                    break;
                }
                // While a connection is in progress the read is refused, and rssiReading stays
                // false, so a later request can try again.
                if (this.isStateLocked()) {
                    Timber.w("Read %s rssi fail, State is locked.", address);
                    break;
                }
                if (controller.isOnline() && !rssiReading) {
                    controller.readRssi();
                    rssiReading = true;
                }
                break;
            }
            case 6: {
                // The bundle value is a raw command that the Nut controller turns into a
                // BaseCommand. Any other controller type ignores it.
                final int nutCmd = CommandBuilder.getValue(bundle);
                if (controller instanceof NutDeviceController) {
                    executeCommand(((NutDeviceController) controller).buildCommand(nutCmd), 1);
                }
                break;
            }
            case 16: {
                final int action = CommandBuilder.getValue(bundle);
                if (controller instanceof NutDeviceController) {
                    final NutDeviceController nutController = (NutDeviceController) controller;
                    boolean isSuccess = false;
                    // Every action, including unknown ones, sends an action result. For actions 21
                    // and 22 the result carries the LED or buzzer state, not whether a command was
                    // sent. An offline device always reports false for actions 19 to 22.
                    switch (action) {
                        case 17: {
                            nutController.connect(false);
                            isSuccess = true;
                            break;
                        }
                        case 18: {
                            nutController.disconnect(0);
                            isSuccess = true;
                            break;
                        }
                        case 19: {
                            if (nutController.isOnline()) {
                                nutController.restart();
                                isSuccess = true;
                            }
                            break;
                        }
                        case 20: {
                            if (nutController.isOnline()) {
                                isSuccess = nutController.refreshCache();
                            }
                            break;
                        }
                        case 21: {
                            if (nutController.isOnline()) {
                                isSuccess = nutController.isLedOn();
                            }
                            break;
                        }
                        case 22: {
                            if (nutController.isOnline()) {
                                isSuccess = nutController.isBuzzerOn();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    sendBundleToClients(CommandBuilder.buildActionResult(cmd, deviceIdText, isSuccess));
                } else {
                    sendBundleToClients(CommandBuilder.buildActionResult(cmd, deviceIdText, false));
                }
                break;
            }
            case 8: {
                if (controller instanceof NutDeviceController) {
                    NutDeviceController nutDeviceController = (NutDeviceController) controller;
                    // Only a successful switch is reported. It marks the device with state 7, the
                    // same state onScanDevice sets when a device advertises the DFU service.
                    nutDeviceController.switchMode(new ResultCallback() {
                        @Override
                        public void onResult(String address, int status) {
                            boolean success = (status == 0);
                            if (success) {
                                sendDeviceState(address, 7);
                                final String dId = toDeviceId(address);
                                sendBundleToClients(CommandBuilder.buildDfuModeResult(dId, success));
                            }
                        }
                    });
                }
                break;
            }
            case 9: {
                if (controller != null) {
                    boolean success = CommandBuilder.getFlag(bundle);
                    // Unbinding over the air needs both the success flag and an online link.
                    // Otherwise the link is dropped and the device is reported removed with result
                    // true.
                    boolean canFinish = success && controller.isOnline();
                    if (canFinish) {
                        controller.unbind(new ResultCallback() {
                            @Override
                            public void onResult(String address, int status) {
                                // The callback's success shadows the outer flag and reflects the
                                // device's reply. Status 0 clears any remaining bond, and
                                // dispatchDeviceRemoved removes the controller only when the reply
                                // was 0.
                                boolean success = (status == 0);
                                if (success && controller.isBound()) {
                                    controller.clearBond();
                                }
                                dispatchDeviceRemoved(address, success);
                            }
                        });
                    } else {
                        controller.disconnect(0);
                        this.dispatchDeviceRemoved(controller.getAddress(), true);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * On success the pending controller joins the manager, its queued commands are sent, and the
     * field is cleared. On failure it is disconnected with code −1 but kept, and onDisconnected
     * clears it once its address disconnects. Either way, message 42 reports the result.
     */
    public final void finishPairing(String address, boolean success) {

        if (pendingController == null) {
            return;
        }
        if (success) {
            getDeviceControllers().put(address, pendingController);
            sendPendingCommands(pendingController);
            pendingController = null;
        } else {
            pendingController.disconnect(-1);
        }
        this.notifyPairResult(address, success);
    }

    public final void sendPendingCommands(DeviceController controller) {

        if (controller == null) {
            return;
        }
        // Queued commands run at priority 1. executeCommand drops any command whose controller is
        // not yet online.
        List<BaseCommand> commands = controller.getPendingCommands();
        if (commands != null && !commands.isEmpty()) {
            for (BaseCommand cmd : commands) {
                executeCommand(cmd, 1);
            }
        }
    }

    /**
     * Four guards run in order: a null command, an empty manager, an unknown address and an
     * offline link each drop the command with only a log line. The command's class then picks the
     * executor and callback. A command of any other class is ignored.
     */
    public final void executeCommand(BaseCommand command, int priority) {
        if (command == null) {
            Timber.d("execute BLE command fail, Command is null.");
            return;
        }
        if (getDeviceControllers().isEmpty()) {
            Timber.w("pollNextCommandToExecute, CacheDeviceControllers is null");
            return;
        }
        final DeviceController controller = getDeviceControllers().getController(command.address);
        if (controller == null) {
            Timber.e("controller is null.");
            return;
        }
        if (!controller.isOnline()) {
            Timber.e("controller is disconnected.");
            return;
        }

        if (command instanceof ReadCommand) {
            controller.executeRead((ReadCommand) command, priority, new ReadCallback() {
                @Override
                public void onReadResult(ReadCommand command, int resultCode) {

                    if (command != null) {
                        String strByte = ByteUtils.bytesToHex(command.data);
                        switch (command.type) {
                            // Read type 16 carries the battery level. Result 103 triggers a cache
                            // refresh on the controller instead of a report.
                            case 16:
                                if (resultCode == 0) {
                                    Timber.i("Device %s Read Battery %s", controller.getAddress(), strByte);
                                    getBleLogger().info("Read Battery %s %s", controller.getAddress(), strByte);
                                    sendBatteryLevel(command.address, command.data);
                                } else if (resultCode == 103) {
                                    controller.refreshCache();
                                }
                                break;
                            // Types 17, 18 and 19 are text fields that handleDeviceInfo decodes
                            // and forwards as messages 31, 32 and 33.
                            case 17:
                            case 18:
                            case 19:
                                handleDeviceInfo(command.address, command);
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        } else if (command instanceof AlertCommand) {
            final AlertCommand alertCommand = (AlertCommand) command;
            controller.executeAlert(alertCommand, priority, new AlertCallback() {
                @Override
                public void onAlertResult(AlertCommand alert, int resultCode) {

                    if (alert != null) {
                        switch (alert.type) {
                            case 49: {
                                if (resultCode == 0) {
                                    // The first data byte equal to 1 means on, and alertStatus
                                    // becomes 1. Empty data or any other byte means off, and
                                    // alertStatus becomes 2.
                                    boolean isOn = alert.data != null && alert.data.length > 0
                                            && alert.data[0] == 1;
                                    controller.alertStatus = isOn ? 1 : 2;
                                    getBleLogger().info("Retry DeviceAlert %s %s", controller.getAddress(), isOn ? "On" : "Off");
                                }
                                break;
                            }
                            case 34: {
                                // The result of this alert goes to clients as a CommandBuilder
                                // bundle. Result 103 also refreshes the controller's cache.
                                boolean success = (resultCode == 0);
                                Bundle bundle = CommandBuilder.buildAlertResult(toDeviceId(alert.address), success);
                                sendBundleToClients(bundle);
                                if (resultCode == 103) {
                                    controller.refreshCache();
                                }
                                break;
                            }
                            case 32: {
                                if (resultCode == 0) {
                                    boolean isOn = alert.data != null && alert.data.length > 0
                                            && alert.data[0] == 1;
                                    controller.alertStatus = isOn ? 1 : 2;
                                    getBleLogger().info("Update DeviceAlert %s %s", controller.getAddress(), isOn ? "On" : "Off");
                                } else if (resultCode == 100
                                        || resultCode == 103
                                        || resultCode == 104) {
                                    // retry
                                    alert.type = 49;
                                    executeCommand(alert, 0);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            });
        } else if (command instanceof NotifyCommand) {
            NotifyCommand notify = (NotifyCommand) command;
            controller.executeNotify(notify, priority, new NotifyCallback() {
                @Override
                public void onNotify(NotifyCommand command, byte[] bytes) {

                    // Empty notifications are ignored. Only type 3, battery, is forwarded, through
                    // sendBatteryLevel.
                    if (bytes == null || bytes.length == 0) {
                        return;
                    }
                    if (command.type == 3) {
                        String strByte = ByteUtils.bytesToHex(bytes);
                        Timber.i("Device %s Notify Battery %s", controller.getAddress(), strByte);
                        getBleLogger().info("Notify Battery %s %s", controller.getAddress(), strByte);
                        sendBatteryLevel(command.address, bytes);
                    }
                }

                @Override
                public void onNotifyWriteResult(NotifyCommand command, int resultCode) {

                    boolean success = resultCode == 0;
                    if (command.type == 3) {
                        getBleLogger().info("Set Notify Battery %s %s", controller.getAddress(), success ? "Success" : "Failure");
                    }
                }
            });
        }
    }

    @Override
    public void onConnecting(String address) {
        // Broadcasts message 50 so clients can show a connecting state.
        Message message = this.createDeviceMessage(address, 50);
        this.broadcastMessage(message);
    }

    @Override
    public void onConnectStart(String address, String bindState) {
        Timber.i("Device Connect start, device = %s", address);

        // A device being paired is not in the manager, so the pending controller stands in for it.
        DeviceController controller = this.getDeviceControllers().getController(address);
        if (controller == null) {
            if (pendingController != null) {
                controller = this.pendingController;
            }
        }
        if (controller != null) {
            // For unbound devices the signal is reported, and the 30 s timeout is restarted.
            // cancelConnectTimeoutTask and cancelAutoConnect remove these messages for every
            // address, not only this one.
            if (!controller.isBound()) {
                sendDeviceSignal(address, controller.getRssi());
                this.cancelConnectTimeoutTask();
                this.scheduleConnectTimeout(address);
                this.cancelAutoConnect();
            }
            this.notifyConnectStarted(address, "" + AppUtils.nowSeconds());
            // Progress is recorded as "bindState-Bound|New-isBound", where Bound or New says
            // whether the manager holds the address. Example: a pairing device gives
            // "<bindState>-New-false".
            this.notifyConnectProgress(address, String.format("%s-%s-%s", bindState,
                    getDeviceControllers().getController(address) != null ? "Bound" : "New", controller.isBound()));
            getBleLogger().info("Connecting %s: %s", controller.isBound(), address);
        }
    }

    @Override
    public void onDisconnected(String address, int errorCode) {
        Timber.i("Device Disconnected, device = %s", address);
        this.notifyDisconnected(address, String.format("%s-%s", errorCode, AppUtils.nowSeconds()));
        this.sendConnectionStatus(address, false);
        // Every disconnect syncs the device to clients at once, with the result flag true.
        this.syncSingleDevice(toDeviceId(address), true);
        getBleLogger().info("Disconnect: %s-%d", address, errorCode);

        // A disconnect of the device being paired ends pairing, and sendDeviceStateMessage
        // broadcasts state message 26 with alert type 0.
        if (this.pendingController != null && this.pendingController.getAddress().equals(address)) {
            this.pendingController = null;
            this.sendDeviceStateMessage(address, 0);

        } else {
            DeviceController controller = this.getDeviceControllers().getController(address);
            if (controller != null) {
                // alertState 1 means the device was connected normally, so a delayed disconnect
                // check decides whether to alert. Any other value means an alert was already sent,
                // and it is only logged.
                if (controller.alertState == 1) {
                    this.scheduleDisconnect(address);
                } else {
                    getBleLogger().info("Disconnect Alert has posted");
                }
                controller.setDisconnectTime(System.currentTimeMillis());
                // The Wi-Fi id at the moment of disconnect becomes currentWifi and the old one
                // moves to previousWifi. computeSmartAlert compares the two.
                controller.previousWifi = controller.currentWifi;
                controller.currentWifi = PermissionUtils.getWifiId(this);
            }
        }
        // Every disconnect, including a pairing device's, queues an auto-connect attempt 2,000 ms
        // later.
        this.scheduleAutoConnect(address);
    }

    @Override
    public void onConnectFailure(String address, int errorCode) {
        Timber.i("Device Connect failure, device = %s state = %d", address, errorCode);

        // The failure code goes to clients as message 24 and into the connection record as
        // "Failure:<code>".
        notifyConnectErrorCode(address, errorCode);
        this.notifyConnectFailure(address, "Failure:" + errorCode);
        getBleLogger().error("ConnectError: %s", errorCode);
    }

    @Override
    public void onConnectLocked(String address) {
        // Paired with onConnectFinish. The lock blocks new connects while one is under way, and
        // scanning pauses meanwhile.
        setStateLock(true);
        stopScan();
    }

    @Override
    public void onConnectFinish(String address) {
        Timber.i("Device Connect finish, device = %s", address);

        // The lock is released before connectNextDevice, which doConnect would otherwise refuse.
        // If no other device starts connecting and this address is managed, scanning resumes after
        // 2,000 ms.
        this.cancelConnectTimeoutTask();
        setStateLock(false);
        if (!connectNextDevice() && getDeviceControllers().contains(address)) {
            this.postStartScan(2000);
        }
    }

    @Override
    public void onAuthResult(String address, AuthResult authVo) {

        // A null result is ignored. Otherwise the connection status is broadcast as true even when
        // authentication failed.
        if (authVo != null) {
            Timber.i("nutDeviceController state OAuth result: %s", authVo);
            this.notifyAuthResult(address, authVo.getMessage());
            this.sendConnectionStatus(address, true);

            DeviceController controller = this.getDeviceControllers().getController(address);
            if (controller != null) {
                // Code 0 releases queued commands and sends the cached RSSI to clients. Code −1
                // reports alert state false and drops the link with code −1.
                if (authVo.code == 0) {
                    this.sendPendingCommands(controller);
                    int rssi = controller.getRssi();
                    this.sendBundleToClients(CommandBuilder.buildRssiResult(toDeviceId(address), rssi));
                }
                getBleLogger().info("OAuth %s:%s", authVo.getMessage(), address);
            }
            this.notifyAlertState(address, authVo.code != -1);
            if (controller != null && authVo.code == -1) {
                controller.disconnect(authVo.code);
            }
        }

    }

    @Override
    public void onRssiRead(String address, int rssi, int errCode) {

        // Cleared before the result is checked, so a failed read also allows the next request.
        rssiReading = false;
        if (errCode == 0) {
            this.sendBundleToClients(CommandBuilder.buildRssiResult(toDeviceId(address), rssi));
        } else {
            getBleLogger().error("ReadRssiError: %s", address);
        }
    }

    @Override
    public void onResponse(String address, byte[] response) {
        // Raw response bytes are forwarded unparsed under the key "response" in message 37.
        Message msg = this.createDeviceMessage(address, 37);
        msg.getData().putByteArray("response", response);
        this.broadcastMessage(msg);
    }

    @Override
    public void onConnected(String address) {
        Timber.i("Device Connected, device = %s", address);

        this.sendConnectionStatus(address, true);
        getBleLogger().info("Connected: %s", address);

        DeviceController controller = this.getDeviceControllers().getController(address);
        boolean isPairing = false;
        // A device being paired is found only through the pending field. isPairing later forces a
        // connected message.
        if (controller == null && pendingController != null) {
            controller = pendingController;
            isPairing = true;
        }
        // Runs before the alert logic so the signal level is updated from the gap since the last
        // disconnect.
        this.adjustSignalAfterConnect(controller);
        boolean hasError = false;
        if (controller instanceof NutDeviceController) {
            NutDeviceController nutController = (NutDeviceController) controller;
            cancelDisconnectTask(address);
            // A successful connect is stored in the connect-result slot as "true-<seconds>". Later
            // service errors overwrite it.
            this.notifyConnectFailure(address, String.format("%s-%s", "true", AppUtils.nowSeconds()));
            // Only a missing main service sets hasError. A missing private service is logged and
            // recorded, but the connection is still treated as good.
            if (!nutController.hasService()) {
                Timber.e("Device %s connect success, but service not found.", address);
                getBleLogger().error("ServiceError: %s", address);
                this.notifyConnectFailure(address, "True-ServiceError");
                hasError = true;
            } else if (!nutController.hasPrivateService()) {
                Timber.e("Device %s connect success, but private service not found.", address);
                getBleLogger().error("PrivateServiceError: %s", address);
                this.notifyConnectFailure(address, "True-PrivateServiceError");
            }
        }
        if (controller != null) {
            // alert state: 0 = none, 1 = connected notified, 2 = disconnect alert posted
            if (isPairing) {
                controller.alertState = 1;
                this.sendConnectedMessage(address, hasError);
            } else if (controller.alertState == 2) {
                this.sendConnectedMessage(address, hasError);
            } else if (controller.alertState == 0) {
                controller.alertState = 1;
            } else {
                getBleLogger().info("Connect Alert has posted");
            }
        }

        // In the background each connect is also synced to clients at once.
        if (!NutTrackerApplication.isAppForeground()) {
            this.syncSingleDevice(toDeviceId(address), true);
        }
    }

    public final void scheduleDisconnect(String deviceAddress) {

        // The delay is the controller's level in seconds, or 9,000 ms when the address has no
        // controller. Example: a level of 12 gives a 12,000 ms check. Levels that have been
        // adjusted stay between 3 and 30, so checks run 3 to 30 s after the disconnect.
        final DisconnectTask task = new DisconnectTask(handler, deviceAddress);
        if (executor != null) {
            int delayTime = 9000;
            DeviceController controller = this.getDeviceControllers().getController(deviceAddress);
            if (controller != null) {
                delayTime = controller.getLevel() * 1000;
            }
            final ScheduledFuture future = executor.schedule(task, delayTime, TimeUnit.MILLISECONDS);
            // The entry for this address is overwritten, so cancelDisconnectTask can reach only
            // the latest future.
            pendingTasks.put(deviceAddress, future);
            getBleLogger().info("DelayTime %s %s", delayTime, deviceAddress);
        }
    }

    /**
     * The connect timeout message 71 fires after 30,000 ms and carries the address, which the
     * handler uses to find the controller.
     */
    public final void scheduleConnectTimeout(String deviceAddress) {
        if (handler != null) {
            Message message = this.createDeviceMessage(deviceAddress, 71);
            handler.sendMessageDelayed(message, 30000L);
        }
    }

    public final void cancelConnectTimeoutTask() {
        if (handler != null)
            handler.removeMessages(71);
    }

    /**
     * cancel disconnect task
     */
    public final void cancelDisconnectTask(String deviceAddress) {
        // The future is interrupted if it is running. Only an existing entry is removed and
        // logged.
        ScheduledFuture future = pendingTasks.get(deviceAddress);
        if (future != null) {
            future.cancel(true);
            pendingTasks.remove(deviceAddress);
            getBleLogger().info("Remove Disconnect Msg %s", deviceAddress);
        }
    }

    /**
     * Refuses a null controller, an empty address and any attempt while the state is locked. The
     * result is whatever connect(false) returns.
     */
    public final boolean doConnect(DeviceController deviceController) {
        if (deviceController == null || TextUtils.isEmpty(deviceController.getAddress())) {
            Timber.w("doConnect fail, param is null.");
            return false;
        }

        Timber.i("doConnect %s, lockedState= %s", deviceController.getAddress(), isStateLocked());
        if (this.isStateLocked()) {
            return false;
        }

        return deviceController.connect(false);
    }

    /**
     * Message 70 reaches doAutoConnect after 2,000 ms. onConnectStart removes all pending 70
     * messages when an unbound device starts connecting.
     */
    public final void scheduleAutoConnect(String deviceAddress) {
        if (handler != null) {
            Message msg = this.createDeviceMessage(deviceAddress, 70);
            handler.sendMessageDelayed(msg, 2000L);
        }
    }

    public final void cancelAutoConnect() {
        if (handler != null)
            handler.removeMessages(70);
    }

    /**
     * Only managed controllers are reconnected, with connect(true). A pairing device held in
     * pendingController is not.
     */
    public final void doAutoConnect(String address) {
        if (TextUtils.isEmpty(address)) {
            Timber.w("doAutoConnect fail, param is null.");
            return;
        }
        DeviceController controller = getDeviceControllers().getController(address);
        if (controller != null) {
            Timber.d("Try auto connect, device=%s", address);
            controller.connect(true);
        }
    }

    public final void syncAllDevices() {

        ArrayList<String> list = new ArrayList<>();
        // Every managed address becomes a device id, and the whole list is sent with the result
        // flag true.
        for (String key : getDeviceControllers().getAddresses()) {
            list.add(toDeviceId(key));
        }
        if (!list.isEmpty()) {
            sendDeviceListIfNotEmpty(list, true);
        }
    }

    public final void syncPendingDevices() {

        if (pendingSyncDevices == null || pendingSyncDevices.isEmpty()) {
            return;
        }
        // Ids from scans of unmanaged devices are sent once with the flag false, then forgotten
        // until they are seen again.
        Set<String> keys = pendingSyncDevices.keySet();
        if (!keys.isEmpty()) {
            ArrayList<String> list = new ArrayList<>(keys);
            sendDeviceListIfNotEmpty(list, false);
            pendingSyncDevices.clear();
        }
    }

    public final void syncSingleDevice(String deviceId, boolean force) {

        // A single-entry list is never empty, so the message is always broadcast, even for a null
        // id.
        ArrayList<String> list = new ArrayList<>();
        list.add(deviceId);
        sendDeviceListIfNotEmpty(list, force);
    }

    /**
     * The boolean goes out as "bluetooth_service_extra_result" in message 36, and the list as
     * "bluetooth_service_extra_value".
     */
    public final void sendDeviceListIfNotEmpty(ArrayList<String> list, boolean result) {
        if (list != null && !list.isEmpty()) {
            sendDeviceListMessage(result, list);
        }
    }

    public final void markPendingSync(String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }
        if (pendingSyncDevices == null) {
            pendingSyncDevices = new HashMap<>();
        }
        String deviceId = toDeviceId(address);
        if (!TextUtils.isEmpty(deviceId)) {
            pendingSyncDevices.put(deviceId, deviceId);
        }
    }

    public final void scheduleMonitorCheck() {

        if (handler == null) return;

        // Reads the elapsed-realtime stamp saved in onScanFinished. −1 means none is stored.
        final long lastTime = BleStateStore.getLastScanTime(this, -1L);
        final long now = SystemClock.elapsedRealtime();
        final long timeDiff = now - lastTime;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reports that scanning stopped if the stored time is positive, earlier than now
                // and at least 600,000 ms old. Example: last scan at 1,000,000 and now 1,700,000
                // gives 700,000, so the result is true. After a reboot the clock restarts, the
                // stored time can exceed now, and the result is false. Both times are taken at
                // call time, not when the runnable runs 5 s later.
                boolean isTerminated = lastTime > 0 && lastTime < now && timeDiff >= 10 * 60 * 1000;
                Message msg = createDeviceMessage(null, 101);
                msg.getData().putBoolean("bluetooth_service_extra_result", isTerminated);
                broadcastMessage(msg);

                getBleLogger().info("Monitor service terminated state: %s", isTerminated);
            }
        }, 5000);
    }

    public String toDeviceId(String address) {
        return DeviceConverter.toDeviceId(address);
    }

    /**
     * Parses the id as a decimal long and turns it into an address. A non-numeric id logs a stack
     * trace and returns null, as do null or empty input.
     */
    public String toDeviceAddress(String deviceId) {
        try {
            if (!TextUtils.isEmpty(deviceId)) {
                long id = Long.parseLong(deviceId);
                return ByteUtils.longToAddress(id);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates a message carrying the device address and id.
     *
     * @param deviceAddress address
     * @param messageType   message type
     */
    public final Message createDeviceMessage(String deviceAddress, int messageType) {
        // The message comes from the Message pool and its Bundle is fresh. Each sender adds its
        // own extra keys after this.
        Message message = Message.obtain(null, messageType);
        Bundle data = new Bundle();
        data.putString("device_address", deviceAddress);
        data.putString("device_id", toDeviceId(deviceAddress));
        message.setData(data);
        return message;
    }

    public final void notifyConnectStarted(String address, String msg) {
        this.notifyConnectionCallback(1, address, msg);
    }

    public final void notifyConnectProgress(String address, String msg) {
        this.notifyConnectionCallback(2, address, msg);
    }

    public final void notifyConnectFailure(String address, String msg) {
        this.notifyConnectionCallback(5, address, msg);
    }

    public final void notifyDisconnected(String address, String msg) {
        this.notifyConnectionCallback(6, address, msg);
    }

    public final void notifyAuthResult(String address, String msg) {
        this.notifyConnectionCallback(7, address, msg);
    }

    /**
     * Action codes map to record calls: 1 starts a new record and stores the start time, 2
     * progress, 5 result, 6 disconnect, 7 authentication. Any other code is ignored.
     */
    public final void notifyConnectionCallback(int action, String address, String value) {
        if (nutCallback == null) {
            return;
        }
        switch (action) {
            case 1: {
                nutCallback.begin(address);
                nutCallback.recordConnectStart(address, value);
                break;
            }
            case 2: {
                nutCallback.recordConnecting(address, value);
                break;
            }
            case 5: {
                nutCallback.recordConnectResult(address, value);
                break;
            }
            case 6: {
                nutCallback.recordDisconnect(address, value);
                break;
            }
            case 7: {
                nutCallback.recordAuth(address, value);
                break;
            }
        }
    }

    public final void reportStatusCode(int statusCode) {
        if (nutCallback != null) {
            // Recorded as "<code>-<seconds>".
            String msg = String.format(Locale.getDefault(), "%d-%d", statusCode, AppUtils.nowSeconds());
            nutCallback.recordScanFailure(msg);
        }
    }

    public final void decreaseSignalLevel(DeviceController controller) {
        if (controller != null) {
            // Levels of 18 or below drop by 3, higher ones by 6, with a floor of 3. Example: 20
            // becomes 14, and 5 becomes 2, which is raised to 3. The level is later used as
            // seconds in scheduleDisconnect.
            float strength = controller.getLevel();
            if (strength <= 18) {
                strength -= 3;
            } else {
                strength -= 6;
            }
            if (strength <= 3) {
                strength = 3;
            }
            controller.setLevel((int) strength);
        }
    }

    public final void increaseSignalLevel(DeviceController controller) {
        if (controller != null) {
            // Levels of 18 or below rise by 6, higher ones by 3, with a ceiling of 30. Example: 16
            // becomes 22, and 28 becomes 31, which is capped to 30. The current Wi-Fi id is also
            // recorded, feeding the counts that computeSmartAlert reads.
            float strength = controller.getLevel();
            if (strength <= 18) {
                strength += 6;
            } else {
                strength += 3;
            }
            if (strength >= 30) {
                strength = 30;
            }
            controller.setLevel((int) strength);

            LocaleHelper.recordWifi(this, PermissionUtils.getWifiId(this));
        }
    }

    public final void adjustSignalAfterConnect(DeviceController controller) {
        if (controller != null) {
            controller.setConnectedTime(System.currentTimeMillis());
            long connectedTime = controller.getConnectedTime();
            long lastDisconnectedTime = controller.getDisconnectTime();
            // A reconnect more than 30,000 ms after the last disconnect lowers the level. A faster
            // one raises it. Example: a 12 s gap raises 16 to 22.
            if (connectedTime > lastDisconnectedTime) {
                long range = connectedTime - lastDisconnectedTime;
                if (range > 30000L) {
                    decreaseSignalLevel(controller);
                } else {
                    increaseSignalLevel(controller);
                }
            }
        }
    }

    public final void adjustSignalAfterScan(DeviceController controller) {
        if (controller != null) {
            controller.setScannedTime(System.currentTimeMillis());
            long scannedTime = controller.getScannedTime();
            long lastDisconnectedTime = controller.getDisconnectTime();
            // Being seen in a scan within 5,000 ms of a disconnect raises the level. Later
            // sightings leave it unchanged.
            if (scannedTime >= lastDisconnectedTime) {
                long range = scannedTime - lastDisconnectedTime;
                if (range < 5000L) {
                    increaseSignalLevel(controller);
                }
            }
        }
    }

    public final void handleDisconnect(String deviceAddress) {
        // Runs when the delayed check posts message 72. The task that fired is dropped from the
        // pending map first.
        this.cancelDisconnectTask(deviceAddress);
        DeviceController controller = this.getDeviceControllers().getController(deviceAddress);
        if (controller != null) {
            // If a scan saw the device after both its disconnect and its last connect, it is still
            // nearby, so another check is scheduled instead of an alert. A live link needs no
            // alert either.
            if (controller.getScannedTime() > controller.getDisconnectTime()
                    && controller.getScannedTime() > controller.getConnectedTime()) {
                this.scheduleDisconnect(deviceAddress);
                Timber.d("Disconnect time %ds, Device was scanned", controller.getLevel());
                getBleLogger().info("disconnected %ds，scanned", controller.getLevel());
            } else {
                if (controller.isConnected()) {
                    getBleLogger().info("disconnected %ds，connected", controller.getLevel());
                    Timber.d("Disconnect time %ds，Device was connected", controller.getLevel());
                } else {
                    Timber.d("Disconnect time %ds，Device was disconnected, need to alert.", controller.getLevel());
                    getBleLogger().info("disconnected %ds，alert", controller.getLevel());

                    // A smart alert needs the feature enabled and two key records (prevKeyTime >
                    // 0). Otherwise message 26 goes out with alert type 0.
                    if (smartAlertEnabled && controller.prevKeyTime > 0) {
                        getBleLogger().info("SmartAlert start");
                        this.computeSmartAlert(deviceAddress);
                    } else {
                        this.sendDeviceStateMessage(deviceAddress, 0);
                    }
                }
            }
        }
    }

    public final void computeSmartAlert(String address) {

        DeviceController controller = this.getDeviceControllers().getController(address);
        if (controller != null) {
            // Both maps come from LocaleHelper: Wi-Fi counts and location counts. Their keys are
            // put in the order given by MapUtils.toSortedMap, and positions in those lists decide
            // the near and frequent tests.
            final Map<String, Integer> timesMap = LocaleHelper.getWifiCounts(this);
            final Map<String, Integer> frequentMap = LocaleHelper.getLocationCounts(this);

            final List<String> sortedList = new ArrayList<>(MapUtils.toSortedMap(timesMap).keySet());
            final List<String> sortedList2 = new ArrayList<>(MapUtils.toSortedMap(frequentMap).keySet());

            String previousLocation = LocaleHelper.toLocationKey(controller.prevLatitude, controller.prevLongitude);
            String currentLocation = LocaleHelper.toLocationKey(controller.latitude, controller.longitude);
            String currentWifi = TextUtils.isEmpty(controller.currentWifi) ? "" : controller.currentWifi;
            String previousWifi = TextUtils.isEmpty(controller.previousWifi) ? "" : controller.previousWifi;

            int index = sortedList.indexOf(currentWifi);
            // The current Wi-Fi counts as near when it sits in the first three positions of the
            // sorted Wi-Fi list.
            boolean isNearSsid = index >= 0 && index <= 2;
            int times = frequentMap.get(currentLocation) == null ? 0 : frequentMap.get(currentLocation);
            // indexOf returns −1 for an unknown location, which passes the position test, but its
            // count is then 0, so the location is not frequent. A known location needs to be
            // within the first six positions and have a count of at least 5.
            boolean isFrequentSsid = sortedList2.indexOf(currentLocation) <= 5 && times >= 5;
            boolean isSameMac = !TextUtils.isEmpty(currentWifi) && currentWifi.equals(previousWifi);

            // 1 = vibrate only, 0 = ring and vibrate
            int alertType = 1;
            boolean isSameSsid = currentLocation.equals(previousLocation);
            // The outcome follows the location match and frequency. Same frequent place: the alert
            // rings after 3,600,000 ms. Different frequent place: after 7,200,000 ms. Different
            // rare place: after 300,000 ms. Same rare place: it always rings. Example: same
            // frequent place with keyTime − prevKeyTime = 2,000,000 stays vibrate only.
            if (isSameMac && isNearSsid && isSameSsid && isFrequentSsid ||
                    isSameSsid && isFrequentSsid) {
                long diff = controller.keyTime - controller.prevKeyTime;
                if (diff <= 3600000L) {
                    getBleLogger().info("一<2H 无铃有振");
                } else {
                    getBleLogger().info("一>2H 有铃有振");
                    alertType = 0;
                }
            } else if (!isSameMac && isNearSsid && !isSameSsid && isFrequentSsid ||
                    !isSameSsid && isFrequentSsid) {
                long diff = controller.keyTime - controller.prevKeyTime;
                if (diff <= 7200000L) {
                    getBleLogger().info("二<5H 无铃有振");
                } else {
                    getBleLogger().info("二>5H 有铃有振");
                    alertType = 0;
                }
            } else if (!isSameMac && !isNearSsid && !isSameSsid && !isFrequentSsid ||
                    !isSameSsid && !isFrequentSsid) {
                long diff = controller.keyTime - controller.prevKeyTime;
                if (diff <= 300000L) {
                    getBleLogger().info("三<5M 无铃有振");
                } else {
                    getBleLogger().info("三>5M 有铃有振");
                    alertType = 0;
                }
            } else {
                alertType = 0;
            }
            this.sendDeviceStateMessage(address, alertType);
        }
    }

    public final boolean containsDevice(String address) {
        // True only for a non-empty address with a managed controller. The pairing controller does
        // not count.
        return !TextUtils.isEmpty(address) && getDeviceControllers().getController(address) != null;
    }

    public final void handleDeviceInfo(String address, ReadCommand readCmd) {

        if (readCmd == null || readCmd.data == null) {
            return;
        }
        String response = null;
        try {
            // Bytes are decoded as US-ASCII. An empty or failed decode sends nothing, and the read
            // type picks message 31, 32 or 33.
            response = new String(readCmd.data, StandardCharsets.US_ASCII);
            Timber.i("read device info is %s", response);
        } catch (Exception e) {
            Timber.e(e, "parse device info exception");
        }

        if (TextUtils.isEmpty(response)) {
            return;
        }

        switch (readCmd.type) {
            case 17:
                this.notifyHardwareInfo(address, response);
                break;
            case 18:
                this.notifyFirmwareInfo(address, response);
                break;
            case 19:
                this.notifySystemInfo(address, response);
                break;
            default:
                break;
        }
    }

    public final boolean sendMessageSafely(Messenger client, Message message) {
        boolean success = false;
        try {
            // Each client gets its own copy from Message.obtain, so the same original can be sent
            // to the next client. A RemoteException, for example from a client whose process died,
            // returns false.
            client.send(Message.obtain(message));
            success = true;
        } catch (RemoteException e) {
            Timber.e("send message to client exception %s", e.getMessage());
        }
        return success;
    }

    public final void broadcastMessage(Message message) {

        // Iterates from the end so that removing a failed client does not skip the next one.
        for (int i = clients.size() - 1; i >= 0; --i) {
            Messenger client = clients.get(i);
            boolean success = sendMessageSafely(client, message);
            if (!success) {
                clients.remove(client);
            }
        }
    }

    public final void sendDeviceListMessage(boolean result, ArrayList<String> deviceList) {

        // Message 36 carries no device address, only the id list and the flag.
        Message message = Message.obtain(null, 36);
        Bundle data = new Bundle();
        data.putBoolean("bluetooth_service_extra_result", result);
        data.putStringArrayList("bluetooth_service_extra_value", deviceList);
        message.setData(data);

        this.broadcastMessage(message);
    }

    /**
     * The value travels under "bluetooth_service_extra_value" next to the address and id from
     * createDeviceMessage.
     */
    public final void sendStringMessage(final String deviceAddress, final int messageType, final String value) {
        Message msg = this.createDeviceMessage(deviceAddress, messageType);
        msg.getData().putString("bluetooth_service_extra_value", value);
        this.broadcastMessage(msg);
    }

    public final void notifyHardwareInfo(String address, String response) {
        this.sendStringMessage(address, 31, response);
    }

    public final void notifyFirmwareInfo(String address, String response) {
        this.sendStringMessage(address, 32, response);
    }

    public final void notifySystemInfo(String address, String response) {
        this.sendStringMessage(address, 33, response);
    }

    /**
     * Message 25. onAuthResult sends false only when the authentication code is −1.
     */
    public final void notifyAlertState(final String deviceAddress, boolean result) {
        this.sendBooleanMessage(deviceAddress, 25, result);
    }

    public final void sendIntMessage(final String deviceAddress, final int messageType, final int value) {
        Message msg = this.createDeviceMessage(deviceAddress, messageType);
        msg.getData().putInt("bluetooth_service_extra_value", value);
        this.broadcastMessage(msg);
    }

    public final void sendBooleanMessage(String deviceAddress, final int messageType, boolean result) {
        Message msg = this.createDeviceMessage(deviceAddress, messageType);
        msg.getData().putBoolean("bluetooth_service_extra_result", result);
        this.broadcastMessage(msg);
    }

    /**
     * Message 20 carries the boolean connection state under the result key.
     */
    public final void sendConnectionStatus(final String deviceAddress, boolean result) {
        this.sendBooleanMessage(deviceAddress, 20, result);
    }

    public final void notifyPairResult(final String deviceAddress, boolean result) {
        this.sendBooleanMessage(deviceAddress, 42, result);
    }

    public final void sendDeviceState(final String deviceAddress, int state) {
        this.sendIntMessage(deviceAddress, 30, state);
    }

    /**
     * Message 21 tells clients a managed device was seen in a scan, with its RSSI.
     */
    public final void notifyReadyState(final String deviceAddress, int rssi) {
        this.sendIntMessage(deviceAddress, 21, rssi);
    }

    public final void notifyConnectErrorCode(final String deviceAddress, final int errorCode) {
        this.sendIntMessage(deviceAddress, 24, errorCode);
    }

    public final void refreshConnectionState() {
        // While a connection is in progress the refresh is skipped, so it does not act on the
        // device being connected.
        if (this.isStateLocked()) {
            Timber.d("refresh connection state: state is locked");
            return;
        }

        getDeviceControllers().refresh();
    }

    public final void closeAll() {
        getBleLogger().info("Close All");
        // Destroys CentralManager after closing the controllers. onDestroy and message 3 both
        // reach here.
        getDeviceControllers().closeAll();
        CentralManager.getInstance().destroy();
    }

    public final void closeService() {
        // Order: scanning stops, links close, delayed disconnect checks are cancelled, the lock is
        // released, and the stored state is cleared.
        this.stopScan();
        this.closeAll();
        this.cancelPendingTasks();
        this.setStateLock(false);
        BleStateStore.clear(this);
        getBleLogger().info("Close bleService.");
    }

    public final void startScan() {
        // The rule is rebuilt on every call, so changes to backgroundRun and disconnected devices
        // take effect on the next start.
        ScanRuleConfig rule = buildScanRule();
        Timber.d("Scan start scanRuleConfig = %s", rule);
        CentralManager bm = CentralManager.getInstance();
        bm.startScan(true, rule, new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                getBleLogger().error("ScanFail %d", errorCode);
                reportStatusCode(errorCode);
            }

            @Override
            public void onScanFinished(List<ScanDevice> scanResultList) {

                // When a connection starts the scan stops. The pending sync list is flushed, and
                // the time is saved for scheduleMonitorCheck on the next start.
                if (connectNextDevice()) {
                    stopScan();
                }
                syncPendingDevices();
                BleStateStore.saveLastScanTime(BLEService.this, SystemClock.elapsedRealtime());
            }

            @Override
            public void onScanStarted() {
            }

            @Override
            public void onScanning(ScanDevice scanResult) {
                // Every scan result is passed to the name filter.
                onScanFiltered(scanResult);
            }
        });
    }

    public final void stopScan() {
        Timber.d("Scan stop ");
        getBleLogger().debug("Scan Stop");
        CentralManager.getInstance().stopScan();
    }

    public final void onScanFiltered(ScanDevice scanResult) {

        ScanRecord scanRecord = scanResult.getScanRecord();
        String deviceName = scanRecord.getDeviceName();

        // Only names beginning with "nut" or "DfuTarg" pass, matching the two filters in
        // buildScanRule.
        if (!TextUtils.isEmpty(deviceName)
                && (deviceName.startsWith("nut") || deviceName.startsWith("DfuTarg"))) {

            int deviceType = 0;
            SparseArray<byte[]> mfgData = scanRecord.getManufacturerSpecificData();
            if (mfgData != null && mfgData.size() != 0) {
                // The device type is read from the first manufacturer data entry. It stays 0 when
                // there is none.
                deviceType = ByteUtils.bytesToInt(mfgData.valueAt(0));
            }
            List<ParcelUuid> uuids = scanRecord.getServiceUuids();
            // A device counts as in DFU mode when its advertised service UUIDs include the DFU
            // service.
            boolean isDfu = uuids != null && uuids.contains(ParcelUuid.fromString(NutServiceUuids.DFU_SERVICE_UUID));

            onScanDevice(scanResult, deviceType, isDfu);
        }
    }


    public final void onScanDevice(ScanDevice scanResult, int deviceType, boolean isDfu) {

        boolean isBind = containsDevice(scanResult.getAddress());

        // A device in DFU mode advertises its id as service data under DEVICE_ID_UUID. The id is
        // turned into a number, then a decimal string, then an address. If there is no data the
        // address stays null and the lookup returns null.
        if (isDfu) {
            String deviceAddress = null;
            if (scanResult.getScanRecord() != null && scanResult.getScanRecord().getServiceData() != null) {
                ParcelUuid uuid = ParcelUuid.fromString(NutServiceUuids.DEVICE_ID_UUID);
                byte[] data = (byte[]) scanResult.getScanRecord().getServiceData().get(uuid);
                if (data != null && data.length > 0) {
                    deviceAddress = toDeviceAddress(String.valueOf(DeviceConverter.toNumber(data)));
                }
            }
            // findNutById turns the address back into an id for the database lookup. A stored
            // device not yet marked 7 gets state 7 and a DFU-mode result.
            Nut nut = findNutById(deviceAddress);
            if (nut != null && nut.state != 7) {
                sendDeviceState(deviceAddress, 7);
                sendBundleToClients(CommandBuilder.buildDfuModeResult(toDeviceId(deviceAddress), true));
            }
        } else {
            if (isBind) {
                Nut nut = findNutById(scanResult.getAddress());
                // A managed device seen in normal mode while stored as state 7 is set back to 0,
                // so clients learn it has left DFU mode.
                if (nut != null && nut.state == 7) {
                    sendDeviceState(scanResult.getAddress(), 0);
                }
                DeviceController deviceController = getDeviceControllers().getController(scanResult.getAddress());
                if (deviceController != null) {
                    if (deviceController instanceof NutDeviceController) {
                        ((NutDeviceController) deviceController).setDeviceType(deviceType);
                    }
                    // signal
                    deviceController.setRssi(scanResult.getRssi());
                    adjustSignalAfterScan(deviceController);
                    notifyReadyState(scanResult.getAddress(), scanResult.getRssi());
                }
            } else {
                // Unmanaged devices are only queued. Clients hear about them when the scan
                // finishes.
                markPendingSync(scanResult.getAddress());
            }
        }
    }

    public final void setStateLock(boolean state) {
        // setValue must run on the main thread, like every LiveData.setValue call.
        stateLock.setValue(state);
        getBleLogger().debug("StateLockChanged: %s", state);
    }

    public final ScanRuleConfig buildScanRule() {

        List<ScanFilterConfig> filters = new ArrayList<>();
        ScanFilterConfig.Builder filterBuilder = new ScanFilterConfig.Builder();
        filterBuilder.setDeviceName("nut");
        filterBuilder.setServiceUUID(NutServiceUuids.SERVICE_UUID);
        filters.add(filterBuilder.build());
        filterBuilder = new ScanFilterConfig.Builder();
        filterBuilder.setDeviceName("DfuTarg");
        filterBuilder.setServiceUUID(NutServiceUuids.DFU_SERVICE_UUID);
        filters.add(filterBuilder.build());

        ScanRuleConfig.Builder builder = new ScanRuleConfig.Builder();

        // In the background the pause between scans is 300,000 ms (5 min) while any device is
        // disconnected, and 900,000 ms (15 min) otherwise. In the foreground it is 6,000 ms. Each
        // scan lasts 8,000 ms.
        int pauseDur = this.getDeviceControllers().hasDisconnectedDevice() ? 300000 : 900000;
        int scanInterval = !backgroundRun ? 6000 : pauseDur;

        builder.setScanDuration(8 * 1000L);
        builder.setScanInterval(scanInterval);
        builder.setScanMode(2);
        builder.setScanFilterConfigs(filters);

        return builder.build();
    }

    public final void sendDeviceStateMessage(String address, int alertType) {

        // Message 26 carries the alert type: 1 vibrate only, 0 ring and vibrate. A managed
        // controller also adds its connected time and moves to alertState 2, so the next
        // onConnected sends message 23.
        Message msg = this.createDeviceMessage(address, 26);
        Bundle data = msg.getData();
        data.putInt("bluetooth_service_extra_value", alertType);

        DeviceController controller = this.getDeviceControllers().getController(address);
        if (controller != null) {
            data.putLong("device_connected_time", controller.getConnectedTime());
            controller.alertState = 2;
        }
        this.broadcastMessage(msg);
    }

    public final void sendConnectedMessage(final String address, boolean hasError) {
        // Message 23 carries the error flag and the last scan time. alertState returns to 1, so a
        // later disconnect schedules a new check.
        Message msg = this.createDeviceMessage(address, 23);
        Bundle data = msg.getData();
        data.putBoolean("bluetooth_service_extra_result", hasError);

        DeviceController controller = this.getDeviceControllers().getController(address);
        if (controller != null) {
            data.putLong("device_scanned_time", controller.getScannedTime());
            controller.alertState = 1;
        }
        this.broadcastMessage(msg);
    }

    public final void sendDeviceSignal(final String deviceAddress, final int distance) {
        this.sendIntMessage(deviceAddress, 22, distance);
    }

    public final void dispatchDeviceRemoved(String deviceAddress, boolean result) {

        // The controller is removed only on success, but clients always get the unbind result.
        if (result) {
            this.getDeviceControllers().remove(deviceAddress);
        }
        sendBundleToClients(CommandBuilder.buildUnbindResult(toDeviceId(deviceAddress), result));
    }

    public final void sendBatteryLevel(String address, byte[] value) {

        if (value == null || value.length < 1) {
            Timber.e("Device %s battery is invalid", address);
            getBleLogger().info("DeviceBattery %s invalid", address);
            return;
        }
        // The first byte is a signed Java byte, so the level is read as −128 to 127. Any further
        // bytes are ignored.
        int level = value[0];

        Timber.i("Device %s battery is %s", address, level);
        Message msg = this.createDeviceMessage(address, 34);
        msg.getData().putInt("bluetooth_service_extra_value", level);
        this.broadcastMessage(msg);
    }

    public final void sendBundleToClients(Bundle data) {
        if (data != null) {
            // Bundles built by CommandBuilder all go out under message 61.
            Message msg = Message.obtain(null, 61);
            msg.setData(data);
            broadcastMessage(msg);
        }
    }

    public final void cancelPendingTasks() {

        int len = pendingTasks.size();
        // Every scheduled disconnect check is cancelled with interrupt, then the map is emptied in
        // one step.
        for (int i = 0; i < len; i++) {
            ScheduledFuture futureTask = pendingTasks.valueAt(i);
            futureTask.cancel(true);
        }
        pendingTasks.clear();
    }

    public final Nut findNutById(String deviceId) {
        try {
            // Takes an address, converts it to an id and queries the database on the calling
            // thread. Any exception yields null.
            String id = toDeviceId(deviceId);
            return NutTrackerApplication.getInstance().getAppDatabase().nutDao().findById(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final BleLogger getBleLogger() {

        if (bleLogger == null) {
            // Created once, on first use, and initialised with this service. releaseLogger frees
            // it in onDestroy.
            bleLogger = BleLogger.getInstance();
            bleLogger.init(this);
            bleLogger.setLevel(4);
        }
        return bleLogger;
    }

    public final DeviceControllerManager getDeviceControllers() {
        // Created lazily, so every caller gets the same manager even before any device is added.
        if (deviceControllers == null) {
            deviceControllers = new DeviceControllerManager();
        }
        return deviceControllers;
    }

    public final void releaseLogger() {
        if (bleLogger != null) {
            bleLogger.release();
        }
    }
}
