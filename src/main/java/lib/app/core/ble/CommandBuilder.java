package lib.app.core.ble;

import android.os.Bundle;

import tracker.core.app.ble.device.command.CommandFactory;

/**
 * The bundles of BLEService's device control: message 60 carries a command to the service,
 * message 61 a result back. Each holds a command code, a device id, a flag and a value.
 */
public class CommandBuilder {

    public static final String KEY_COMMAND = "bluetooth_service_extra_command";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_FLAG = "bluetooth_service_extra_result";
    public static final String KEY_VALUE = "bluetooth_service_extra_value";

    /** Command 1: pair the tag BLEService is connecting to (message 40); answered by message 42. */
    public static final int COMMAND_BIND = 1;
    /** Command 2: end that pairing (true) or drop its link (false). */
    public static final int COMMAND_CANCEL_BIND = 2;
    /** Command 3: ring the tag (true) or stop it. */
    public static final int COMMAND_RING = 3;
    /** Command 4: read the link's signal strength; answered by RESULT_RSSI. */
    public static final int COMMAND_READ_RSSI = 4;
    /** Command 5: the tag's own disconnect alert on (true) or off. */
    public static final int COMMAND_ALERT_SWITCH = 5;
    /**
     * Command 6: a private command to the tag, opcode in the low byte, argument above it; the
     * tag's answer comes as message 37.
     */
    public static final int COMMAND_NUT = 6;
    /** Command 8: restart the tag in its bootloader for a firmware update; answered by RESULT_DFU_MODE. */
    public static final int COMMAND_DFU_MODE = 8;
    /** Command 9: unbind the tag (true, when online) or only drop it; answered by RESULT_UNBIND. */
    public static final int COMMAND_REMOVE = 9;
    /** Command 10: read the tag's firmware version; answered by message 32. */
    public static final int COMMAND_VERSION = 10;
    /**
     * Command 16: a link action (17 connect, 18 disconnect, 19 restart, 20 refresh services,
     * 21 LED state, 22 buzzer state); answered by an action result under the same code.
     */
    public static final int COMMAND_CONTROL = 16;
    /** Result codes (message 61) besides the action result, which keeps command 16. */
    public static final int RESULT_ALERT = 51;
    public static final int RESULT_RSSI = 52;
    public static final int RESULT_UNBIND = 57;
    public static final int RESULT_DFU_MODE = 58;

    public static Bundle bind(String deviceId) {
        return build(COMMAND_BIND, deviceId, false, 0);
    }

    public static Bundle cancelBind(String deviceId, boolean stopPairing) {
        return build(COMMAND_CANCEL_BIND, deviceId, stopPairing, 0);
    }

    public static Bundle ring(String deviceId, boolean on) {
        return build(COMMAND_RING, deviceId, on, 0);
    }

    public static Bundle buildReadRssiCommand(String deviceId) {
        return build(COMMAND_READ_RSSI, deviceId, false, 0);
    }

    public static Bundle setAlertSwitch(String deviceId, boolean on) {
        return build(COMMAND_ALERT_SWITCH, deviceId, on, 0);
    }

    /** How long the tag waits, once the link drops, before it alerts. */
    public static Bundle setAlertDelay(String deviceId, int seconds) {
        return build(COMMAND_NUT, deviceId, false, (seconds << 8) | CommandFactory.OP_ALERT_DELAY);
    }

    public static Bundle dfuMode(String deviceId) {
        return build(COMMAND_DFU_MODE, deviceId, false, 0);
    }

    public static Bundle buildRemoveCommand(String deviceId, boolean unbind) {
        return build(COMMAND_REMOVE, deviceId, unbind, 0);
    }

    public static Bundle buildVersionCommand(String deviceId) {
        return build(COMMAND_VERSION, deviceId, false, 0);
    }

    public static Bundle controlCommand(String deviceId, int action) {
        return build(COMMAND_CONTROL, deviceId, false, action);
    }

    public static int getCommand(Bundle bundle) {
        return bundle.getInt(KEY_COMMAND);
    }

    public static String getDeviceId(Bundle bundle) {
        return bundle.getString(KEY_DEVICE_ID);
    }

    public static boolean getFlag(Bundle bundle) {
        return bundle.getBoolean(KEY_FLAG);
    }

    public static int getValue(Bundle bundle) {
        return bundle.getInt(KEY_VALUE);
    }

    public static Bundle buildActionResult(int command, String deviceId, boolean success) {
        return build(command, deviceId, success, 0);
    }

    /** Whether ringing (or stopping) reached the tag. */
    public static Bundle buildAlertResult(String deviceId, boolean success) {
        return build(RESULT_ALERT, deviceId, success, 0);
    }

    public static Bundle buildDfuModeResult(String deviceId, boolean success) {
        return build(RESULT_DFU_MODE, deviceId, success, 0);
    }

    public static Bundle buildRssiResult(String deviceId, int rssi) {
        return build(RESULT_RSSI, deviceId, true, rssi);
    }

    public static Bundle buildUnbindResult(String deviceId, boolean success) {
        return build(RESULT_UNBIND, deviceId, success, 0);
    }

    private static Bundle build(int command, String deviceId, boolean flag, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_COMMAND, command);
        bundle.putString(KEY_DEVICE_ID, deviceId);
        bundle.putBoolean(KEY_FLAG, flag);
        bundle.putInt(KEY_VALUE, value);
        return bundle;
    }
}
