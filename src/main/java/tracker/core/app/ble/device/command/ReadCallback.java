package tracker.core.app.ble.device.command;

/**
 * Result of a ReadCommand; resultCode is a DeviceController.RESULT_* value.
 */
public interface ReadCallback {

    void onReadResult(ReadCommand command, int resultCode);
}
