package common.base.boot;

import android.app.Application;

import timber.log.Timber;

/**
 * Start-up work that the rest of the app relies on: the log tree that every Timber call writes to.
 */
public class Bootstrap {

    public static void init(Application application) {
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
    }
}
