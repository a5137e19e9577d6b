package common.tracker.app;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * App-wide configuration made once by the Application. It holds the executor that background
 * work (such as marking the database ready) runs on.
 */
public class AppConfig {
    /** One daemon thread, so queued tasks run in order and never keep the process alive. */
    private final Executor executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "app-config");
        thread.setDaemon(true);
        return thread;
    });

    public Executor getExecutor() {
        return executor;
    }
}
