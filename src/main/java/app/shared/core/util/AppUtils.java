package app.shared.core.util;

/**
 * Clock helpers.
 */
public class AppUtils {

    /** Now, in seconds since the epoch. */
    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Now, in milliseconds since the epoch. */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
