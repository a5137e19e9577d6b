package tracker.core.app.ble.device.command;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * The commands a nut tag understands. Command types name the characteristic used (see
 * NutDeviceController); private commands are frames [opcode, arguments...] written to the private
 * service, answered by a frame with the same opcode.
 */
public class CommandFactory {

    /** The tag's own frames (answers and button presses) from its private service. */
    public static final int TYPE_RESPONSES = 2;
    /** Battery level notifications. */
    public static final int TYPE_BATTERY_NOTIFY = 3;
    public static final int TYPE_BATTERY = 16;
    public static final int TYPE_HARDWARE = 17;
    public static final int TYPE_FIRMWARE = 18;
    public static final int TYPE_SYSTEM = 19;
    /** Disconnect alert on the tag (Link Loss alert level 1 on, 0 off); 49 is its one retry. */
    public static final int TYPE_LOST_ALERT = 32;
    public static final int TYPE_LOST_ALERT_RETRY = 49;
    /** A raw private command frame. */
    public static final int TYPE_PRIVATE = 33;
    /** Ringing (Immediate Alert level 2 rings, 0 stops). */
    public static final int TYPE_RING = 34;

    public static final byte OP_AUTH = 0x01;
    public static final byte OP_PAIR = 0x02;
    public static final byte OP_UNPAIR = 0x03;
    public static final byte OP_RESTART = 0x04;
    public static final byte OP_DFU = 0x05;
    public static final byte OP_STATE = 0x07;
    /** [OP_ALERT_DELAY, seconds]: how long the tag waits after the link drops before it alerts. */
    public static final byte OP_ALERT_DELAY = 0x08;
    /** Sent by the tag when its button is pressed: [OP_KEY, presses]. */
    public static final byte OP_KEY = 0x10;
    /** Answer status of an opcode the tag does not know. */
    public static final byte STATUS_UNSUPPORTED = (byte) 0xFF;
    /** Flags in the answer to OP_AUTH and OP_STATE. */
    public static final int FLAG_LED = 1;
    public static final int FLAG_BUZZER = 2;

    /** Rings (enabled) or silences the tag; every model takes the same levels. */
    public static AlertCommand createSwitchCommand(String address, int deviceType, boolean enabled) {
        return new AlertCommand(address, TYPE_RING, new byte[]{(byte) (enabled ? 2 : 0)});
    }

    /** Turns the tag's own disconnect alert on or off; every model takes the same levels. */
    public static AlertCommand createAlertCommand(String address, int deviceType, boolean enabled) {
        return new AlertCommand(address, TYPE_LOST_ALERT, new byte[]{(byte) (enabled ? 1 : 0)});
    }

    public static ReadCommand createBatteryCommand(String address) {
        return new ReadCommand(address, TYPE_BATTERY, null);
    }

    public static NotifyCommand createBatteryNotifyCommand(String address) {
        return new NotifyCommand(address, TYPE_BATTERY_NOTIFY, null);
    }

    /** Reads the firmware revision. */
    public static ReadCommand createInfoCommand(String address) {
        return new ReadCommand(address, TYPE_FIRMWARE, null);
    }

    public static AlertCommand createPrivateCommand(String address, byte... frame) {
        return new AlertCommand(address, TYPE_PRIVATE, frame);
    }

    /** [OP_AUTH or OP_PAIR, 4-byte key]: the key this app holds for the tag. */
    public static byte[] keyFrame(byte opcode, String address) {
        byte[] key = authKey(address);
        return new byte[]{opcode, key[0], key[1], key[2], key[3]};
    }

    /** The app's key for a tag: CRC-32 of its address, big-endian. */
    public static byte[] authKey(String address) {
        CRC32 crc = new CRC32();
        crc.update(address.getBytes(StandardCharsets.US_ASCII));
        long v = crc.getValue();
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }
}
