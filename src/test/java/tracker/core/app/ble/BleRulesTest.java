/*
 * Exercises the Bluetooth layer's pure logic with no live link. Bundles are packed and read back,
 * addresses become decimal ids and back, and the command factories emit the protocol bytes. Auth
 * replies are decoded, counts are sorted by value, and the manager picks which tag connects next.
 * Only the connection-choice test touches CentralManager, because its controllers are built from
 * CentralManager's peripherals.
 */
package tracker.core.app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import cn.bingerz.flipble.central.CentralManager;
import lib.app.core.ble.CommandBuilder;
import shared.core.base.util.ByteUtils;
import tracker.core.app.ble.device.NutDeviceController;
import tracker.core.app.ble.device.callback.BleEventListener;
import tracker.core.app.ble.device.codec.AuthResult;
import tracker.core.app.ble.device.codec.DeviceConverter;
import tracker.core.app.ble.device.command.CommandFactory;
import tracker.core.app.util.MapUtils;

/**
 * The rules under the Bluetooth layer: bundles, ids, command bytes, and which tag connects next.
 */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {

    @Test
    public void commandBundlesRoundTrip() {
        // Each builder packs a command, a device id and a flag or value, and the getters must read
        // back exactly what was packed.
        Bundle ring = CommandBuilder.ring("258", true);
        assertEquals(CommandBuilder.COMMAND_RING, CommandBuilder.getCommand(ring));
        assertEquals("258", CommandBuilder.getDeviceId(ring));
        assertTrue(CommandBuilder.getFlag(ring));

        Bundle rssi = CommandBuilder.buildRssiResult("258", -70);
        assertEquals(CommandBuilder.RESULT_RSSI, CommandBuilder.getCommand(rssi));
        assertEquals(-70, CommandBuilder.getValue(rssi));
        assertFalse(CommandBuilder.getFlag(CommandBuilder.buildUnbindResult("258", false)));
        assertEquals(16, CommandBuilder.getCommand(CommandBuilder.buildActionResult(16, "258", true)));
    }

    @Test
    public void deviceIdsAndBytesConvert() {
        // The address is read as a 48-bit number: bytes 01 02 give 0x0102 = 258, and longToAddress
        // reverses this. The all-ones 48-bit address gives 281474976710655, so even the largest id
        // stays positive.
        assertEquals("258", DeviceConverter.toDeviceId("00:00:00:00:01:02"));
        assertEquals("00:00:00:00:01:02", ByteUtils.longToAddress(258));
        assertEquals("281474976710655", DeviceConverter.toDeviceId(ByteUtils.longToAddress(0xFFFFFFFFFFFFL)));
        assertNull(DeviceConverter.toDeviceId(null));
        // The four bytes are read big-endian: 0, 0, 1, 2 gives 1 × 256 + 2 = 258.
        assertEquals(258L, DeviceConverter.toNumber(new byte[]{0, 0, 1, 2}));
        // A high byte of 0x81 must give 0x8102 (33026), not a negative number, so bytes are
        // combined unsigned.
        assertEquals(0x8102, ByteUtils.bytesToInt(new byte[]{(byte) 0x81, 2}));
        // Each byte becomes two uppercase hex digits, and -1 is printed as FF.
        assertEquals("0AFF", ByteUtils.bytesToHex(new byte[]{10, -1}));
    }

    @Test
    public void commandsEncodeTheTagProtocol() {
        // The tag protocol's one-byte values: switch on is 2, switch off is 0, alert on is 1.
        assertArrayEquals(new byte[]{2}, CommandFactory.createSwitchCommand("A", 1, true).data);
        assertArrayEquals(new byte[]{0}, CommandFactory.createSwitchCommand("A", 1, false).data);
        assertArrayEquals(new byte[]{1}, CommandFactory.createAlertCommand("A", 1, true).data);
        assertEquals(CommandFactory.TYPE_BATTERY, CommandFactory.createBatteryCommand("A").type);
        // An auth key frame is the opcode byte followed by four more bytes built from the address.
        byte[] auth = CommandFactory.keyFrame(CommandFactory.OP_AUTH, "00:00:00:00:01:02");
        assertEquals(5, auth.length);
        assertEquals(CommandFactory.OP_AUTH, auth[0]);

        // A reply starting 1, 0 decodes as SUCCESS. The {1, 1} reply and a null reply both decode
        // as REJECTED, so a missing reply counts as a rejection.
        assertEquals(AuthResult.SUCCESS, AuthResult.decode(new byte[]{1, 0, 3}).code);
        assertEquals(AuthResult.REJECTED, AuthResult.decode(new byte[]{1, 1}).code);
        assertEquals(AuthResult.REJECTED, AuthResult.decode(null).code);
    }

    @Test
    public void theStrongestHeardTagWithoutLinkConnectsNext() {
        // Without init, CentralManager has no context, so getAdapter returns null and
        // retrievePeripheral yields null peripherals.
        CentralManager.getInstance().init(RuntimeEnvironment.getApplication());
        DeviceControllerManager manager = new DeviceControllerManager();
        NutDeviceController near = controller(manager, "00:00:00:00:00:01", -50);
        controller(manager, "00:00:00:00:00:02", -80);
        // This tag's RSSI of 0 is numerically the highest, yet -50 wins below, so 0 is treated as
        // not heard.
        controller(manager, "00:00:00:00:00:03", 0);
        // An empty manager has no candidate and returns null.
        assertNull(new DeviceControllerManager().findControllerToConnect());
        assertSame(near, manager.findControllerToConnect());

        // Once the nearest tag is connecting it drops out, and the -80 tag is chosen next. The
        // other tags still have no link, so the manager still reports a disconnected device.
        near.connect(true);
        assertEquals("00:00:00:00:00:02", manager.findControllerToConnect().getAddress());
        assertTrue(manager.hasDisconnectedDevice());
        // closeAll must empty the manager and leave no controller connecting.
        manager.closeAll();
        assertTrue(manager.isEmpty() && !near.isConnecting());
    }

    @Test
    public void countsSortHighestFirst() {
        Map<String, Integer> counts = new HashMap<>();
        counts.put("a", 1);
        counts.put("b", 5);
        counts.put("c", 3);
        // Keys come out by count, highest first: b (5), c (3), a (1). The returned map keeps that
        // order in its key set.
        assertEquals("[b, c, a]", new ArrayList<>(MapUtils.toSortedMap(counts).keySet()).toString());
    }

    /**
     * Builds a controller whose listener is a dynamic proxy that returns null for every event,
     * sets its RSSI and registers it under its address.
     */
    private static NutDeviceController controller(DeviceControllerManager manager, String address, int rssi) {
        NutDeviceController controller = new NutDeviceController(CentralManager.getInstance().retrievePeripheral(address),
                (BleEventListener) Proxy.newProxyInstance(BleEventListener.class.getClassLoader(),
                        new Class<?>[]{BleEventListener.class}, (proxy, method, args) -> null));
        controller.setRssi(rssi);
        manager.put(address, controller);
        return controller;
    }
}
