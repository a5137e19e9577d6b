package tracker.core.app.ble;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tracker.core.app.ble.device.DeviceController;

/**
 * The controllers of the tags the app manages, keyed by address.
 */
public class DeviceControllerManager {

    private final Map<String, DeviceController> controllers = new LinkedHashMap<>();

    public DeviceController getController(String address) {
        return address == null ? null : controllers.get(address);
    }

    public boolean contains(String address) {
        return controllers.containsKey(address);
    }

    public void put(String address, DeviceController controller) {
        controllers.put(address, controller);
    }

    public void remove(String address) {
        controllers.remove(address);
    }

    public boolean isEmpty() {
        return controllers.isEmpty();
    }

    public List<String> getAddresses() {
        return new ArrayList<>(controllers.keySet());
    }

    /**
     * The tag to connect next: among those with no link, the one heard strongest since its last
     * attempt (a scan sets its RSSI; the caller resets it to 0 before connecting). Null when none
     * was heard.
     */
    public DeviceController findControllerToConnect() {
        DeviceController best = null;
        for (DeviceController controller : controllers.values()) {
            if (controller.isConnected() || controller.isConnecting() || controller.getRssi() >= 0) {
                continue;
            }
            if (best == null || controller.getRssi() > best.getRssi()) {
                best = controller;
            }
        }
        return best;
    }

    public boolean hasDisconnectedDevice() {
        for (DeviceController controller : controllers.values()) {
            if (!controller.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /** Bluetooth came back on: links from before are gone, so each tag reconnects afresh. */
    public void onBluetoothEnabled() {
        for (DeviceController controller : controllers.values()) {
            controller.close();
        }
        refresh();
    }

    /** Every tag with no link gets a background (auto) connect. */
    public void refresh() {
        for (DeviceController controller : controllers.values()) {
            if (!controller.isConnected() && !controller.isConnecting()) {
                controller.connect(true);
            }
        }
    }

    public void closeAll() {
        for (DeviceController controller : controllers.values()) {
            controller.close();
        }
        controllers.clear();
    }
}
