package tracker.core.app.ble.device.command;

/**
 * One GATT request for a tag: its address, the command type (CommandFactory.TYPE_*) and the bytes
 * written, or, for a read, the bytes read back.
 */
public class BaseCommand {

    public String address;
    public int type;
    public byte[] data;

    public BaseCommand(String address, int type, byte[] data) {
        this.address = address;
        this.type = type;
        this.data = data;
    }
}
