package tracker.core.app.ble.device.command;

/**
 * Turns on a characteristic's notifications.
 */
public class NotifyCommand extends BaseCommand {

    public NotifyCommand(String address, int type, byte[] data) {
        super(address, type, data);
    }
}
