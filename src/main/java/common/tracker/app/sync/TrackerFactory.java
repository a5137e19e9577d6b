package common.tracker.app.sync;

import android.content.Context;

/**
 * Makes the app's TrackerManager. attachContext runs before the application's onCreate.
 */
public class TrackerFactory {
    private static Context appContext;

    public static void attachContext(Context context) {
        appContext = context;
    }

    public static TrackerManager create(Context context) {
        if (appContext == null) {
            attachContext(context);
        }
        return new TrackerManager();
    }
}
