package lib.app.core.ble;

import android.os.Bundle;

/**
 * The bundles of BLEService's device control: message 60 carries a command to the service,
 * message 61 a result back. Each holds a command code, a device id, a flag and a value.
 */
public class CommandBuilder {

    public static final String KEY_COMMAND = "bluetooth_service_extra_command";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_FLAG = "bluetooth_service_extra_result";
    public static final String KEY_VALUE = "bluetooth_service_extra_value";

    /** Command 3: ring the tag (true) or stop it. */
    public static final int COMMAND_RING = 3;
    /** Result codes (message 61) besides the action result, which keeps command 16. */
    public static final int RESULT_ALERT = 51;
    public static final int RESULT_RSSI = 52;
    public static final int RESULT_UNBIND = 57;
    public static final int RESULT_DFU_MODE = 58;

    public static Bundle ring(String deviceId, boolean on) {
        return build(COMMAND_RING, deviceId, on, 0);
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
