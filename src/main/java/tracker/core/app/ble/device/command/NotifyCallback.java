package tracker.core.app.ble.device.command;

/**
 * Result of turning notifications on, then each notification's bytes.
 */
public interface NotifyCallback {

    void onNotify(NotifyCommand command, byte[] bytes);

    void onNotifyWriteResult(NotifyCommand command, int resultCode);
}
