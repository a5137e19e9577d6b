package com.zenranor.blehunter;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * The app's usage events. No analytics service is linked into this build, so events go to the
 * log under the tag "Analytics".
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    /** An event that lasted from start to end (milliseconds). */
    public static void trackTimedEvent(Context context, String eventId, Map<String, String> params, long start, long end) {
        Log.i(TAG, eventId + " " + params + " duration=" + (end - start) + "ms");
    }
}
