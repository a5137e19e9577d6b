package shared.core.base.model;

/**
 * A tag heard by a pairing scan: its address, its device type from the advertisement, its
 * signal and when it was last heard. One row of the scan list; rows are the same tag when their
 * addresses are.
 */
public class ScannedDevice {

    public String address;
    public int productId;
    public int rssi;
    /** When the tag was last heard, in milliseconds. */
    public long lastScanTime;
    /** The user tapped the row to connect. */
    public boolean selected;

    public ScannedDevice(String address, int productId, int rssi) {
        this.address = address;
        this.productId = productId;
        this.rssi = rssi;
        this.lastScanTime = System.currentTimeMillis();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScannedDevice && address != null && address.equals(((ScannedDevice) o).address);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }
}
