package app.shared.core.util;

/**
 * Clock of the app.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
