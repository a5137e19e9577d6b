/*
 * Drives one tag's GATT link through the flipble Peripheral and reports each step to a
 * BleEventListener. connect opens a link; the state change, service discovery and the subclass's
 * onLinkReady and finishAuth take it through connected, ready and authorized, and reset tears all
 * of it down. Reads, writes and notification enables go into one priority queue that next drains
 * one request at a time: each waits for its matching GATT callback or the operate timeout, then
 * finish hands the result to the request's done and starts the next. GATT callbacks are reposted
 * to the main-thread handler and ignored unless they come from the current BluetoothGatt.
 */
package tracker.core.app.ble.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cn.bingerz.flipble.central.CentralManager;
import cn.bingerz.flipble.peripheral.Peripheral;
import shared.core.base.ble.uuid.NutServiceUuids;
import tracker.core.app.ble.BleLogger;
import tracker.core.app.ble.device.callback.BleEventListener;
import tracker.core.app.ble.device.callback.ResultCallback;
import tracker.core.app.ble.device.codec.AuthResult;
import tracker.core.app.ble.device.command.AlertCallback;
import tracker.core.app.ble.device.command.AlertCommand;
import tracker.core.app.ble.device.command.BaseCommand;
import tracker.core.app.ble.device.command.CommandFactory;
import tracker.core.app.ble.device.command.NotifyCallback;
import tracker.core.app.ble.device.command.NotifyCommand;
import tracker.core.app.ble.device.command.ReadCallback;
import tracker.core.app.ble.device.command.ReadCommand;

/**
 * One tag's GATT link. Requests run one at a time, higher priority first; GATT callbacks are
 * handled on the main thread. A link is online once its services are found and the tag accepted
 * the app (see finishAuth).
 */
public abstract class DeviceController {

    /**
     * Codes handed to request callbacks and onRssiRead; 0 is success and 100 up are this class's
     * failures, while disconnect and failure reports carry a raw GATT status or the caller's
     * reason instead.
     */
    public static final int RESULT_OK = 0;
    /** The tag answered with a GATT error. */
    public static final int RESULT_FAILED = 100;
    public static final int RESULT_OFFLINE = 101;
    public static final int RESULT_TIMEOUT = 102;
    /** The characteristic is not among the discovered services (the cache may be stale). */
    public static final int RESULT_NO_CHARACTERISTIC = 103;
    /** The Bluetooth stack refused to start the request. */
    public static final int RESULT_NOT_STARTED = 104;

    /** Kept by BLEService: 0 none, 1 connected recorded, 2 disconnect alert posted. */
    public int alertState;
    /** The tag's disconnect alert as last written: 0 unknown, 1 on, 2 off. */
    public int alertStatus;
    public long keyTime;
    public long prevKeyTime;
    public double latitude;
    public double longitude;
    public double prevLatitude;
    public double prevLongitude;
    public String currentWifi;
    public String previousWifi;

    protected final Peripheral peripheral;
    protected final String address;
    protected final BleEventListener listener;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected BleLogger logger;
    protected int deviceType;

    /**
     * Set by setRssi and by a successful readRssi; DeviceControllerManager counts a negative value
     * as heard and 0 as not heard since the last attempt.
     */
    private int rssi;
    /** Disconnect alert delay in seconds (BLEService keeps it within 3..30). */
    private int level = 9;
    private long connectedTime;
    private long disconnectTime;
    private long scannedTime;

    /**
     * Non-null from a started connect until reset; callbacks from any other BluetoothGatt are
     * dropped, and a non-null gatt with connected false means an attempt is running.
     */
    private BluetoothGatt gatt;
    private boolean connected;
    /**
     * ready means services were found and onConnected sent; until then next fails every request
     * with RESULT_OFFLINE. authorized is set by finishAuth or setAuthorized, and isOnline needs
     * both.
     */
    private boolean ready;
    private boolean authorized;
    /** A connect attempt is running; it ends with onConnectFinish. */
    private boolean attempt;
    /**
     * Set by disconnect on an open link so the coming link-down report carries the caller's reason
     * instead of the GATT status.
     */
    private boolean disconnectRequested;
    private int disconnectReason;
    /**
     * Pending requests ordered by priority, highest first, equal priorities in arrival order;
     * current is the one in flight, null when idle.
     */
    private final LinkedList<Request> queue = new LinkedList<>();
    private Request current;
    /**
     * Filled when a notify request succeeds and emptied by reset, so notifications must be enabled
     * again after every reconnect.
     */
    private final Map<UUID, NotifyCallback> notifyCallbacks = new HashMap<>();
    private final Map<UUID, NotifyCommand> notifyCommands = new HashMap<>();
    /**
     * Armed by next for each started request with CentralManager's operate timeout; finish and
     * reset remove it, so it fires only when no callback ended the request. One Runnable suffices
     * because only one request is in flight.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish(RESULT_TIMEOUT, null);
        }
    };

    /**
     * A null peripheral leaves address null, and connect then always returns false.
     */
    protected DeviceController(Peripheral peripheral, BleEventListener listener) {
        this.peripheral = peripheral;
        this.address = peripheral == null ? null : peripheral.getAddress();
        this.listener = listener;
    }

    /** Service and characteristic a command type uses. */
    protected abstract UUID[] resolve(int type);

    /** Services are found: authenticate, then call finishAuth. */
    protected abstract void onLinkReady();

    /** Commands to run each time the link comes online. */
    public abstract List<BaseCommand> getPendingCommands();

    public abstract void unbind(ResultCallback callback);

    /**
     * Opens the link (auto: let the system connect whenever the tag is in range; the attempt does
     * not take the connect lock). False when a link is open or none can be opened.
     */
    public boolean connect(boolean auto) {
        // Only one BluetoothGatt at a time: while linked or connecting, a second connect does
        // nothing.
        if (peripheral == null || gatt != null) {
            return false;
        }
        // Events of this link go to the callback field; a null result means the stack did not
        // start the attempt.
        gatt = peripheral.connect(auto, callback);
        if (gatt == null) {
            return false;
        }
        // attempt records that onConnectFinish is still owed; endAttempt or finishAuth sends it at
        // most once, and close drops it unsent.
        attempt = true;
        log("Connect %s auto=%s", address, auto);
        // Listener order: onConnectLocked (direct connects only), onConnecting, then
        // onConnectStart with the bond state as "Bonded", "Bonding" or "None".
        if (!auto) {
            listener.onConnectLocked(address);
        }
        listener.onConnecting(address);
        listener.onConnectStart(address, bondName());
        return true;
    }

    /** Drops the link, or abandons a connect attempt; reason is reported with onDisconnected. */
    public void disconnect(int reason) {
        if (gatt == null) {
            return;
        }
        // On an open link the reason is stored and the outcome arrives later through onLinkState;
        // with no link yet the attempt is closed at once, queued requests fail offline and
        // onConnectFinish is sent, but neither onDisconnected nor onConnectFailure.
        if (connected) {
            disconnectRequested = true;
            disconnectReason = reason;
            peripheral.disconnect();
        } else {
            reset();
            endAttempt();
        }
    }

    /** Drops the link without reporting it (the service is shutting down). */
    public void close() {
        // attempt is cleared first so no onConnectFinish goes out; reset still fails every queued
        // request through its callback with RESULT_OFFLINE.
        attempt = false;
        reset();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        // True from a started connect until the link is up or reset, so a controller is never
        // connecting and connected at once.
        return gatt != null && !connected;
    }

    /**
     * A connected link is not enough: this also waits for service discovery and a finishAuth that
     * did not reject.
     */
    public boolean isOnline() {
        return ready && authorized;
    }

    /** Bonded at the system level (the system then reconnects by itself). */
    public boolean isBound() {
        return peripheral != null && peripheral.getDevice().getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public void clearBond() {
        try {
            // removeBond is a hidden BluetoothDevice method reached by reflection; when it is
            // missing or throws, the error is only logged.
            peripheral.getDevice().getClass().getMethod("removeBond").invoke(peripheral.getDevice());
        } catch (ReflectiveOperationException | RuntimeException e) {
            log("removeBond failed: %s", e);
        }
    }

    /** The answer comes through BleEventListener.onRssiRead. */
    public void readRssi() {
        // The failure is posted, not called directly, so the listener always hears on the main
        // thread after this returns, with the last known rssi and RESULT_NOT_STARTED.
        if (gatt == null || !connected || !gatt.readRemoteRssi()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRssiRead(address, rssi, RESULT_NOT_STARTED);
                }
            });
        }
    }

    /** Clears the system's cached services of the tag and finds them again. */
    public boolean refreshCache() {
        if (gatt == null) {
            return false;
        }
        try {
            // BluetoothGatt.refresh is hidden and called by reflection; its result says whether
            // the cache was cleared. Services found again do not rerun onLinkReady, because ready
            // is still true.
            boolean refreshed = (Boolean) BluetoothGatt.class.getMethod("refresh").invoke(gatt);
            if (refreshed && connected) {
                gatt.discoverServices();
            }
            return refreshed;
        } catch (ReflectiveOperationException | RuntimeException e) {
            log("refresh failed: %s", e);
            return false;
        }
    }

    public void executeRead(final ReadCommand command, int priority, final ReadCallback callback) {
        // On success the read bytes are stored on the command before the callback runs; on failure
        // command.data keeps its earlier value.
        enqueue(new Request(Request.READ, priority, resolve(command.type), null) {
            @Override
            void done(int code, byte[] value) {
                if (code == RESULT_OK) {
                    command.data = value;
                }
                callback.onReadResult(command, code);
            }
        });
    }

    public void executeAlert(final AlertCommand command, int priority, final AlertCallback callback) {
        // The request keeps the command.data array as it is now; callback may be null here.
        enqueue(new Request(Request.WRITE, priority, resolve(command.type), command.data) {
            @Override
            void done(int code, byte[] value) {
                if (callback != null) {
                    callback.onAlertResult(command, code);
                }
            }
        });
    }

    public void executeNotify(final NotifyCommand command, int priority, final NotifyCallback callback) {
        // The target is resolved once so both maps are keyed by the characteristic the descriptor
        // write went to; on success this callback and command replace any earlier pair for it.
        final UUID[] target = resolve(command.type);
        enqueue(new Request(Request.NOTIFY, priority, target, null) {
            @Override
            void done(int code, byte[] value) {
                if (code == RESULT_OK) {
                    notifyCallbacks.put(target[1], callback);
                    notifyCommands.put(target[1], command);
                }
                callback.onNotifyWriteResult(command, code);
            }
        });
    }

    /**
     * Writes a private frame and waits for the tag's answer: a notification from the same service
     * whose first byte is the frame's opcode.
     */
    protected void executeRequest(byte[] frame, int priority, final Answer answer) {
        // The request stays current after its write succeeds and ends only with a matching
        // notification, a write error or the timeout, so a tag that never answers holds the queue
        // until the operate timeout.
        Request request = new Request(Request.WRITE, priority, resolve(CommandFactory.TYPE_PRIVATE), frame) {
            @Override
            void done(int code, byte[] value) {
                answer.onAnswer(code, value);
            }
        };
        request.awaitAnswer = true;
        enqueue(request);
    }

    /** Ends authentication: the link is online unless the tag rejected the app. */
    protected void finishAuth(AuthResult result) {
        // Any code other than REJECTED counts as accepted. Example: a fresh connect that passes
        // sends onAuthResult then onConnectFinish; a later re-authentication on the same link
        // sends only onAuthResult, because attempt is already false.
        authorized = result.code != AuthResult.REJECTED;
        boolean wasAttempt = attempt;
        attempt = false;
        log("Auth %s %s", address, result);
        listener.onAuthResult(address, result);
        if (wasAttempt) {
            listener.onConnectFinish(address);
        }
    }

    protected void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    protected boolean hasGattService(UUID service) {
        // False before a connect and after reset, since gatt is null then.
        return gatt != null && gatt.getService(service) != null;
    }

    protected void log(String format, Object... args) {
        // Silent until a subclass sets logger; lines go at debug level, which BleLogger drops
        // unless its level is lowered to DEBUG.
        if (logger != null) {
            logger.debug(format, args);
        }
    }

    private String bondName() {
        int state = peripheral.getDevice().getBondState();
        return state == BluetoothDevice.BOND_BONDED ? "Bonded" : state == BluetoothDevice.BOND_BONDING ? "Bonding" : "None";
    }

    private void enqueue(Request request) {
        // Inserts after every request of equal or higher priority. Example: priorities [5, 5, 1]
        // and a new 5 give index 2, ahead of the 1; next then starts it at once if nothing is in
        // flight.
        int i = 0;
        while (i < queue.size() && queue.get(i).priority >= request.priority) {
            i++;
        }
        queue.add(i, request);
        next();
    }

    private void next() {
        // A request that cannot start is completed at once and the loop moves on, so one call may
        // fail several in a row; it stops as soon as one is in flight.
        while (current == null && !queue.isEmpty()) {
            Request request = queue.removeFirst();
            BluetoothGattCharacteristic characteristic = ready ? findCharacteristic(request.target) : null;
            if (characteristic == null) {
                request.done(ready ? RESULT_NO_CHARACTERISTIC : RESULT_OFFLINE, null);
                continue;
            }
            current = request;
            if (!request.start(gatt, characteristic)) {
                current = null;
                request.done(RESULT_NOT_STARTED, null);
                continue;
            }
            // Armed only for a request that started; finish or reset removes it again.
            handler.postDelayed(timeout, CentralManager.getInstance().getOperateTimeout());
        }
    }

    private void finish(int code, byte[] value) {
        // Ignored when nothing is in flight, so a late timeout or stray callback after reset does
        // nothing. current is cleared before done, so a done that enqueues new work starts it at
        // once and the next below then returns.
        Request request = current;
        if (request != null) {
            current = null;
            handler.removeCallbacks(timeout);
            request.done(code, value);
            next();
        }
    }

    private BluetoothGattCharacteristic findCharacteristic(UUID[] target) {
        // A null target, or a service or characteristic the tag does not expose, gives null, which
        // next reports as RESULT_NO_CHARACTERISTIC.
        BluetoothGattService service = target == null ? null : gatt.getService(target[0]);
        return service == null ? null : service.getCharacteristic(target[1]);
    }

    /** Closes the link and fails every queued request with RESULT_OFFLINE. */
    private void reset() {
        // Flags and notify maps are cleared before any failed callback runs, so a callback that
        // queues new work meets an offline link and is failed at once instead of starting it.
        if (peripheral != null) {
            peripheral.close();
        }
        gatt = null;
        connected = false;
        ready = false;
        authorized = false;
        disconnectRequested = false;
        notifyCallbacks.clear();
        notifyCommands.clear();
        handler.removeCallbacks(timeout);
        // The in-flight request is failed first, then the queue in priority order.
        List<Request> failed = new LinkedList<>(queue);
        if (current != null) {
            failed.add(0, current);
        }
        current = null;
        queue.clear();
        for (Request request : failed) {
            request.done(RESULT_OFFLINE, null);
        }
    }

    private void endAttempt() {
        if (attempt) {
            attempt = false;
            listener.onConnectFinish(address);
        }
    }

    private void onLinkState(int status, int newState) {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            log("Link up %s", address);
            // If discovery cannot start, the link is treated as ready anyway so onConnected is
            // still sent and onLinkReady still runs.
            if (!gatt.discoverServices()) {
                onServicesFound();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            // Any non-success status counts as down, even with STATE_CONNECTED. wasConnected is
            // read before reset clears it: a link that was up reports onDisconnected, an attempt
            // that never came up reports onConnectFailure. Example: disconnect(3) on a live link,
            // then STATE_DISCONNECTED with status 0, gives onDisconnected(address, 3).
            boolean wasConnected = connected;
            int code = disconnectRequested ? disconnectReason : status;
            reset();
            log("Link down %s code=%d", address, code);
            if (wasConnected) {
                listener.onDisconnected(address, code);
            } else {
                listener.onConnectFailure(address, code);
            }
            endAttempt();
        }
    }

    private void onServicesFound() {
        // Runs at most once per link, since ready stays true until reset; connected is checked
        // again because a listener can close the controller inside onConnected.
        if (!ready && connected) {
            ready = true;
            listener.onConnected(address);
            if (connected) {
                onLinkReady();
            }
        }
    }

    private void onNotification(BluetoothGattCharacteristic characteristic, byte[] value) {
        Request request = current;
        // A notification ends the awaited request only if its first byte equals the frame's first
        // byte and it comes from the request's service; every other one goes to the callback
        // registered for its characteristic, if any.
        if (request != null && request.awaitAnswer && value.length > 0 && value[0] == request.data[0]
                && characteristic.getService().getUuid().equals(request.target[0])) {
            finish(RESULT_OK, value);
            return;
        }
        NotifyCallback callback = notifyCallbacks.get(characteristic.getUuid());
        if (callback != null) {
            callback.onNotify(notifyCommands.get(characteristic.getUuid()), value);
        }
    }

    /** The current request is answered by this callback when it is of kind and for uuid. */
    private boolean isCurrent(int kind, UUID uuid) {
        // Matches by kind and characteristic UUID only, not by service.
        return current != null && current.kind == kind && current.target[1].equals(uuid);
    }

    private static int toResult(int status) {
        // Every non-zero GATT status collapses to RESULT_FAILED, so the exact status is not passed
        // on.
        return status == BluetoothGatt.GATT_SUCCESS ? RESULT_OK : RESULT_FAILED;
    }

    protected interface Answer {
        void onAnswer(int resultCode, byte[] value);
    }

    /**
     * One queued GATT operation; done runs once for each request, from next, finish or reset,
     * after it has left the queue.
     */
    private abstract static class Request {

        static final int READ = 0;
        static final int WRITE = 1;
        static final int NOTIFY = 2;

        final int kind;
        final int priority;
        final UUID[] target;
        final byte[] data;
        boolean awaitAnswer;

        Request(int kind, int priority, UUID[] target, byte[] data) {
            this.kind = kind;
            this.priority = priority;
            this.target = target;
            this.data = data;
        }

        /**
         * False when the stack refuses; next then fails the request with RESULT_NOT_STARTED. For
         * NOTIFY, local notification is switched on first, then the tag's client config descriptor
         * is written, and onDescriptorWrite ends the request.
         */
        boolean start(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (kind == READ) {
                return gatt.readCharacteristic(characteristic);
            }
            if (kind == WRITE) {
                characteristic.setValue(data);
                // WRITE_TYPE_DEFAULT asks for a write with response, so onCharacteristicWrite
                // reports the tag's acknowledgement.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                return gatt.writeCharacteristic(characteristic);
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NutServiceUuids.CLIENT_CONFIG);
            if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                return false;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        }

        abstract void done(int code, byte[] value);
    }

    /** Every callback is moved to the main thread and dropped if its link is no longer current. */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops events of a link that reset has already closed or a later connect
                    // replaced.
                    if (g == gatt) {
                        onLinkState(status, newState);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt) {
                        onServicesFound();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, byte[] value, final int status) {
            // Copied before posting, so the main-thread handler works on the bytes as they were
            // when the callback arrived.
            final byte[] copy = value == null ? null : value.clone();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt && isCurrent(Request.READ, c.getUuid())) {
                        finish(toResult(status), copy);
                    }
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Older Android versions call this deprecated form; it passes the characteristic's
            // current value into the newer overload so both share one handler.
            onCharacteristicRead(g, c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A request that awaits an answer stays current after its write succeeds.
                    if (g == gatt && isCurrent(Request.WRITE, c.getUuid())
                            && !(current.awaitAnswer && status == BluetoothGatt.GATT_SUCCESS)) {
                        // A failed write of an awaited request ends here with RESULT_FAILED.
                        finish(toResult(status), null);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt && isCurrent(Request.NOTIFY, d.getCharacteristic().getUuid())) {
                        finish(toResult(status), null);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, final BluetoothGattCharacteristic c, byte[] value) {
            final byte[] copy = value.clone();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt) {
                        onNotification(c, copy);
                    }
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onCharacteristicChanged(g, c, c.getValue());
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt g, final int value, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt) {
                        // A failed read leaves rssi unchanged but still reports the raw value with
                        // RESULT_FAILED.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            rssi = value;
                        }
                        listener.onRssiRead(address, value, toResult(status));
                    }
                }
            });
        }
    };

    public String getAddress() {
        return address;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Scans and callers set this, for example to 0 before connecting; a successful readRssi also
     * overwrites it.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getConnectedTime() {
        return connectedTime;
    }

    /**
     * connectedTime, disconnectTime and scannedTime are only stored here for callers; nothing else
     * in this class sets or reads them.
     */
    public void setConnectedTime(long connectedTime) {
        this.connectedTime = connectedTime;
    }

    public long getDisconnectTime() {
        return disconnectTime;
    }

    public void setDisconnectTime(long disconnectTime) {
        this.disconnectTime = disconnectTime;
    }

    public long getScannedTime() {
        return scannedTime;
    }

    public void setScannedTime(long scannedTime) {
        this.scannedTime = scannedTime;
    }
}
