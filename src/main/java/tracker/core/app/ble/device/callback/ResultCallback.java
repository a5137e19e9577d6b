package tracker.core.app.ble.device.callback;

/**
 * Result of a tag operation; status 0 is success.
 */
public interface ResultCallback {

    void onResult(String address, int status);
}
