package common.tracker.app.sync;

import android.content.Context;

/**
 * Makes the app's TrackerManager. attachContext runs before the application's onCreate.
 */
public class TrackerFactory {

    /**
     * Nothing to keep: the manager is handed its context with each call.
     */
    public static void attachContext(Context context) {
    }

    public static TrackerManager create(Context context) {
        return new TrackerManager();
    }
}
