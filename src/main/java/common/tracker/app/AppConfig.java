package common.tracker.app;

import core.shared.app.AppConstants;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * App-wide configuration made once by the Application. It holds the executor that background
 * work (such as marking the database ready) runs on.
 */
public class AppConfig {
    /** The product page; "?pid=" and the tag's device type are appended. */
    public static final String PRODUCT_PAGE_URL = AppConstants.WEB_HOST + "/product";
    /** The web pages' base, which page paths are appended to. */
    public static final String webBaseUrl = AppConstants.WEB_HOST;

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
