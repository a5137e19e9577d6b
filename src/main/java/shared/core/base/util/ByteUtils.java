package shared.core.base.util;

import java.util.Locale;

/**
 * Byte and address conversions.
 */
public class ByteUtils {

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Unsigned big-endian value of up to the last four bytes; 0 for none. */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        if (bytes != null) {
            for (int i = Math.max(0, bytes.length - 4); i < bytes.length; i++) {
                value = (value << 8) | (bytes[i] & 0xFF);
            }
        }
        return value;
    }

    /** The low 48 bits as a MAC address, most significant byte first ("00:11:22:AA:BB:CC"). */
    public static String longToAddress(long value) {
        StringBuilder sb = new StringBuilder();
        for (int shift = 40; shift >= 0; shift -= 8) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.US, "%02X", (value >> shift) & 0xFF));
        }
        return sb.toString();
    }
}
