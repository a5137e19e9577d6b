package logging.core;

import timber.log.Timber;

/**
 * The app's log, written through Timber: messages with format arguments, warnings, and errors
 * with their exception.
 */
public final class AppLogger {

    private AppLogger() {
    }

    public static void info(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void warn(String message, Object... args) {
        Timber.w(message, args);
    }

    public static void error(Throwable t, String message, Object... args) {
        Timber.e(t, message, args);
    }

    public static void error(Throwable t) {
        Timber.e(t);
    }
}
