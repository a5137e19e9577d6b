package tracker.core.app.ble.device.command;

/**
 * Writes data to a characteristic (ringing, the disconnect alert, a private command).
 */
public class AlertCommand extends BaseCommand {

    public AlertCommand(String address, int type, byte[] data) {
        super(address, type, data);
    }
}
