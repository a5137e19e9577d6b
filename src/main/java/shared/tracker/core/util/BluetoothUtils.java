package shared.tracker.core.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * The phone's Bluetooth as the pairing scan needs it.
 */
public final class BluetoothUtils {

    private BluetoothUtils() {
    }

    /** The phone has a Bluetooth adapter and it is on. */
    public static boolean isReady(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
