package shared.core.base.util;

/**
 * The strength of a tag's Bluetooth signal as the bars a list shows.
 */
public final class SignalUtils {

    private SignalUtils() {
    }

    /** 0 to 5 bars: 5 from -55 dBm, one fewer for each 10 dB weaker, none below -95. */
    public static int getSignalLevel(int rssi) {
        int[] floors = {-55, -65, -75, -85, -95};
        for (int i = 0; i < floors.length; i++) {
            if (rssi >= floors[i]) {
                return 5 - i;
            }
        }
        return 0;
    }
}
