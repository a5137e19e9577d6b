package tracker.core.app.ble.device.command;

/**
 * Reads a characteristic; data holds the value read.
 */
public class ReadCommand extends BaseCommand {

    public ReadCommand(String address, int type, byte[] data) {
        super(address, type, data);
    }
}
