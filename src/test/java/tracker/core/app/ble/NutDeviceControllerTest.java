/*
 * Drives NutDeviceController end to end against a StandInTag advertising at ADDRESS, over
 * Robolectric's Bluetooth shadows and main looper. setUp enables the adapter, initialises
 * CentralManager, starts the tag advertising and builds a fresh controller. Its listener,
 * Recorder, appends each event as a short string to events, and the tests assert on that list.
 * Work posted to the main looper runs only when a test calls idle, so each action is followed by
 * idle before its results are checked. The connect helper pairs the tag first so that
 * authentication succeeds.
 */
package tracker.core.app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.zenranor.blehunter.stub.StandInTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.bingerz.flipble.central.CentralManager;
import cn.bingerz.flipble.scanner.ScanDevice;
import cn.bingerz.flipble.scanner.ScanFilterConfig;
import cn.bingerz.flipble.scanner.ScanRuleConfig;
import cn.bingerz.flipble.scanner.callback.ScanCallback;
import shared.core.base.ble.uuid.NutServiceUuids;
import tracker.core.app.ble.device.DeviceController;
import tracker.core.app.ble.device.NutDeviceController;
import tracker.core.app.ble.device.callback.BleEventListener;
import tracker.core.app.ble.device.codec.AuthResult;
import tracker.core.app.ble.device.command.AlertCommand;
import tracker.core.app.ble.device.command.CommandFactory;
import tracker.core.app.ble.device.command.NotifyCallback;
import tracker.core.app.ble.device.command.NotifyCommand;
import tracker.core.app.ble.device.command.ReadCommand;

/**
 * The app's Bluetooth layer against the stand-in tag: scan, connect, authenticate, battery, ring.
 */
@RunWith(RobolectricTestRunner.class)
public class NutDeviceControllerTest {

    /**
     * The tag, the controller and every command share this address. It must pass
     * checkBluetoothAddress, or retrievePeripheral returns null.
     */
    private static final String ADDRESS = "00:00:00:00:01:02";

    private final List<String> events = new ArrayList<>();
    private StandInTag tag;
    private NutDeviceController controller;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // CentralManager.startScan fails with its Bluetooth-off code unless the adapter reports
        // enabled, so the shadow adapter is switched on first.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        CentralManager.getInstance().init(app);
        // The 5 passed here is what the scan test later finds as the tag's manufacturer-specific
        // data.
        tag = new StandInTag(app, ADDRESS, 5);
        tag.advertise();
        controller = new NutDeviceController(CentralManager.getInstance().retrievePeripheral(ADDRESS), new Recorder());
    }

    @Test
    public void scanFindsTheTagByNameAndService() {
        final List<ScanDevice> found = new ArrayList<>();
        final List<ScanDevice> finished = new ArrayList<>();
        // A single, non-cycled round lasts 8000 ms. Because the one filter config names a service
        // UUID, Android's scanner filters by that UUID. Each result must then also match the
        // config's "nut" name, which the advertised "nut0102" does.
        ScanRuleConfig rule = new ScanRuleConfig.Builder().setScanDuration(8000).setScanMode(2)
                .setScanFilterConfigs(Arrays.asList(new ScanFilterConfig.Builder().setDeviceName("nut")
                        .setServiceUUID(NutServiceUuids.SERVICE_UUID).build())).build();
        CentralManager.getInstance().startScan(false, rule, new ScanCallback() {
            public void onScanStarted() {
            }

            public void onScanning(ScanDevice device) {
                found.add(device);
            }

            public void onScanFinished(List<ScanDevice> devices) {
                finished.addAll(devices);
            }

            public void onScanFailed(int errorCode) {
            }
        });
        // These checks run before any idle, so the tag's advertisement must reach onScanning
        // during startScan itself.
        assertTrue(CentralManager.getInstance().isScanning());
        assertEquals(ADDRESS, found.get(0).getAddress());
        assertEquals("nut0102", found.get(0).getScanRecord().getDeviceName());
        assertArrayEquals(new byte[]{5}, found.get(0).getScanRecord().getManufacturerSpecificData().get(StandInTag.COMPANY_ID));

        // Advancing the clock 8 seconds runs the round's delayed end. It stops the scanner and
        // calls onScanFinished once; because the round is not cycled, nothing is rescheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertFalse(CentralManager.getInstance().isScanning());
        assertEquals(1, finished.size());
    }

    @Test
    public void connectAuthenticatesWithThePairedTag() {
        // Pairing before connect is what makes the auth result 0.
        tag.pairWithApp();
        assertTrue(controller.connect(false));
        idle();
        // The listener must see this exact order, from the lock and connect start through a
        // successful auth to finish.
        assertEquals(Arrays.asList("locked", "connecting", "start:None", "connected", "auth:0", "finish"), events);
        assertTrue(controller.isOnline());
        assertTrue(controller.hasService() && controller.hasPrivateService() && controller.isLedOn());
    }

    @Test
    public void unpairedTagRejectsUntilPaired() {
        controller.connect(false);
        idle();
        // An unpaired tag answers auth with -1 and the controller stays offline. startPairing then
        // reports status 0, and afterwards the tag is paired and the controller online.
        assertTrue(events.contains("auth:-1"));
        assertFalse(controller.isOnline());

        // -9 is a sentinel, so the later assertion proves the callback actually ran.
        final int[] status = {-9};
        controller.startPairing((address, s) -> status[0] = s);
        idle();
        assertEquals(0, status[0]);
        assertTrue(tag.isPaired() && controller.isOnline());
    }

    @Test
    public void readsAndFollowsTheBattery() {
        connect();
        final int[] result = {-9};
        ReadCommand read = CommandFactory.createBatteryCommand(ADDRESS);
        // The read reply is written into the command's own data array, which is why read.data
        // holds the tag's initial battery value of 100.
        controller.executeRead(read, 1, (command, code) -> result[0] = code);
        final List<byte[]> notified = new ArrayList<>();
        // The subscription is made before idle. After setBattery(42) and another idle, the first
        // notification must carry exactly {42}.
        controller.executeNotify(CommandFactory.createBatteryNotifyCommand(ADDRESS), 1, new NotifyCallback() {
            public void onNotify(NotifyCommand command, byte[] bytes) {
                notified.add(bytes);
            }

            public void onNotifyWriteResult(NotifyCommand command, int resultCode) {
            }
        });
        idle();
        assertEquals(DeviceController.RESULT_OK, result[0]);
        assertArrayEquals(new byte[]{100}, read.data);

        tag.setBattery(42);
        idle();
        assertArrayEquals(new byte[]{42}, notified.get(0));
    }

    @Test
    public void ringsAndStopsTheTag() {
        connect();
        final List<Integer> results = new ArrayList<>();
        // Switch on must start the tag ringing.
        controller.executeAlert(CommandFactory.createSwitchCommand(ADDRESS, 5, true), 1, (command, code) -> results.add(code));
        idle();
        assertTrue(tag.isRinging());

        // Both commands are queued before one idle and both must run. The switch-off stops the
        // ringing, the alert turns on the tag's lost alert, and all three callbacks report code 0.
        controller.executeAlert(CommandFactory.createSwitchCommand(ADDRESS, 5, false), 1, (command, code) -> results.add(code));
        controller.executeAlert(CommandFactory.createAlertCommand(ADDRESS, 5, true), 0, (command, code) -> results.add(code));
        idle();
        assertFalse(tag.isRinging());
        assertTrue(tag.isLostAlertOn());
        assertEquals(Arrays.asList(0, 0, 0), results);
    }

    @Test
    public void buttonPressReachesTheListener() {
        connect();
        tag.pressButton();
        idle();
        // A button press must reach onResponse as the OP_KEY opcode followed by 1.
        assertTrue(events.contains("response:" + Arrays.toString(new byte[]{CommandFactory.OP_KEY, 1})));
    }

    @Test
    public void requestsFailWithoutALinkAndTheLinkDropsOnDisconnect() {
        final int[] result = {-9};
        // With no connection the alert fails at once with RESULT_OFFLINE; no idle is needed before
        // the check.
        controller.executeAlert(new AlertCommand(ADDRESS, CommandFactory.TYPE_RING, new byte[]{2}), 1, (command, code) -> result[0] = code);
        assertEquals(DeviceController.RESULT_OFFLINE, result[0]);

        connect();
        // The code passed to disconnect must come back unchanged in onDisconnected.
        controller.disconnect(7);
        idle();
        assertTrue(events.contains("disconnected:7"));
        assertFalse(controller.isConnected() || controller.isOnline());
    }

    /**
     * Pairs the tag, then connects and runs the looper until authentication has finished.
     */
    private void connect() {
        tag.pairWithApp();
        controller.connect(false);
        idle();
    }

    /**
     * Runs every task already due on the main looper without advancing the clock; delayed work
     * such as the scan's end needs idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Turns each listener call into one string in events. The tests compare the exact list or
     * check that a given string is present.
     */
    private class Recorder implements BleEventListener {
        public void onConnecting(String address) {
            events.add("connecting");
        }

        public void onConnectStart(String address, String bindState) {
            events.add("start:" + bindState);
        }

        public void onConnected(String address) {
            events.add("connected");
        }

        public void onDisconnected(String address, int errorCode) {
            events.add("disconnected:" + errorCode);
        }

        public void onConnectFailure(String address, int errorCode) {
            events.add("failure:" + errorCode);
        }

        public void onConnectLocked(String address) {
            events.add("locked");
        }

        public void onConnectFinish(String address) {
            events.add("finish");
        }

        public void onAuthResult(String address, AuthResult result) {
            events.add("auth:" + result.code);
        }

        /**
         * Only the RSSI value is recorded; the error code is dropped.
         */
        public void onRssiRead(String address, int rssi, int errorCode) {
            events.add("rssi:" + rssi);
        }

        public void onResponse(String address, byte[] response) {
            events.add("response:" + Arrays.toString(response));
        }
    }
}
