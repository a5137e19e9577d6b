package app.shared.core;

import android.content.Context;

import com.zenranor.blehunter.Analytics;

import java.util.HashMap;
import java.util.Map;

import app.shared.core.util.AppUtils;

/**
 * Times a visit to a screen: start when it shows, stop when it goes; stop records the visit's
 * length as the event "event_page_duration" with the screen's name.
 */
public class PageTracker {
    private final Context context;
    private final String page;
    private long startTime;

    public PageTracker(Context context, String page) {
        this.context = context.getApplicationContext();
        this.page = page;
    }

    public void start() {
        startTime = AppUtils.currentTimeMillis();
    }

    /** Records the visit; a stop without a start records nothing. */
    public void stop() {
        if (startTime > 0) {
            Map<String, String> params = new HashMap<>();
            params.put("key_page", page);
            Analytics.onEventDuration(context, "event_page_duration", params, startTime, AppUtils.currentTimeMillis());
            startTime = 0;
        }
    }
}
