package tracker.core.app.ble.device.callback;

import tracker.core.app.ble.device.codec.AuthResult;

/**
 * Link events of a DeviceController. A direct connect runs onConnectLocked, onConnecting,
 * onConnectStart, then onConnected (services found) and onAuthResult, or onConnectFailure; every
 * attempt that started ends with onConnectFinish.
 */
public interface BleEventListener {

    void onConnecting(String address);

    /** bindState is the system bond state: "Bonded", "Bonding" or "None". */
    void onConnectStart(String address, String bindState);

    void onConnected(String address);

    void onDisconnected(String address, int errorCode);

    void onConnectFailure(String address, int errorCode);

    void onConnectLocked(String address);

    void onConnectFinish(String address);

    void onAuthResult(String address, AuthResult result);

    void onRssiRead(String address, int rssi, int errorCode);

    /** A frame from the tag's private service that answers no pending request (e.g. a button press). */
    void onResponse(String address, byte[] response);
}
