/*
 * Keeps the time of the Bluetooth service's last scan round in the private "ble_state"
 * preferences, read back with a caller-given default when none was saved; clear wipes every key
 * there.
 */
package tracker.core.app.ble;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the Bluetooth service keeps between runs: the time of its last scan round.
 */
public class BleStateStore {

    private static final String LAST_SCAN_TIME = "last_scan_time";

    public static long getLastScanTime(Context context, long defaultValue) {
        return preferences(context).getLong(LAST_SCAN_TIME, defaultValue);
    }

    public static void saveLastScanTime(Context context, long time) {
        // apply writes in the background, but a read right after already sees the new value.
        preferences(context).edit().putLong(LAST_SCAN_TIME, time).apply();
    }

    public static void clear(Context context) {
        preferences(context).edit().clear().apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("ble_state", Context.MODE_PRIVATE);
    }
}
