package tracker.core.app.ble.device.command;

/**
 * Result of an AlertCommand write; resultCode is a DeviceController.RESULT_* value.
 */
public interface AlertCallback {

    void onAlertResult(AlertCommand command, int resultCode);
}
