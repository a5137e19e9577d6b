package tracker.core.app.ble.device.codec;

/**
 * A tag's device id is its MAC address read as one decimal number.
 */
public class DeviceConverter {

    /** The id for an address ("00:00:00:00:01:02" gives "258"); null for a null or bad address. */
    public static String toDeviceId(String address) {
        if (address == null) {
            return null;
        }
        String hex = address.replace(":", "");
        if (hex.length() != 12) {
            return null;
        }
        try {
            return String.valueOf(Long.parseLong(hex, 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Unsigned big-endian number of up to the last eight bytes (a device id in service data). */
    public static long toNumber(byte[] bytes) {
        long value = 0;
        for (int i = Math.max(0, bytes.length - 8); i < bytes.length; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }
}
