// Stand-in for the FlipBLE library (cn.bingerz.flipble), which no Maven repository serves: a remote
// device and its one GATT link, over Android's BluetoothDevice and BluetoothGatt.
package cn.bingerz.flipble.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import cn.bingerz.flipble.central.CentralManager;

/**
 * A remote device. The owner of the link gets the GATT callbacks; this class only opens, drops and
 * closes the link, and counts it against the manager's connection limit.
 */
public class Peripheral {

    private final Context context;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;

    public Peripheral(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean hasLink() {
        return gatt != null;
    }

    /**
     * Opens the GATT link; null when a link is already open or the connection limit is reached.
     */
    public BluetoothGatt connect(boolean autoConnect, BluetoothGattCallback callback) {
        if (gatt != null || !CentralManager.getInstance().canConnect()) {
            return null;
        }
        gatt = device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
        return gatt;
    }

    /**
     * Asks the link to drop; the owner hears of it through its callback and then calls close.
     */
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }
}
