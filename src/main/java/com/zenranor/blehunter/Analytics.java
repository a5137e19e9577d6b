package com.zenranor.blehunter;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

import timber.log.Timber;

/**
 * Usage events, recorded locally: one JSON line per event in files/analytics/events.log. No
 * analytics service is involved.
 */
public class Analytics {
    private static File logFile;

    public static void init(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), "analytics");
        dir.mkdirs();
        logFile = new File(dir, "events.log");
    }

    public static void onEvent(Context context, String eventId) {
        onEvent(context, eventId, null);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        record(eventId, params, 0);
    }

    /**
     * An event that lasted from startTime to endTime (milliseconds).
     */
    public static void onEventDuration(Context context, String eventId, Map<String, String> params, long startTime, long endTime) {
        record(eventId, params, endTime - startTime);
    }

    /**
     * The current hour as a one-hour period, for example "08-09".
     */
    public static String getHourPeriod() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return String.format("%02d-%02d", hour, (hour + 1) % 24);
    }

    /**
     * The "ret" code of a server response, or -1 when the response is not JSON.
     */
    public static int getErrorCode(String response) {
        try {
            return new JSONObject(response).optInt("ret", -1);
        } catch (Exception e) {
            return -1;
        }
    }

    private static synchronized void record(String eventId, Map<String, String> params, long duration) {
        try {
            JSONObject event = new JSONObject();
            event.put("event", eventId);
            event.put("time", System.currentTimeMillis());
            if (params != null) {
                event.put("params", new JSONObject(params));
            }
            if (duration > 0) {
                event.put("duration", duration);
            }
            Timber.i("analytics %s", event);
            if (logFile != null) {
                try (FileWriter writer = new FileWriter(logFile, true)) {
                    writer.write(event + "\n");
                }
            }
        } catch (IOException | org.json.JSONException e) {
            Timber.e(e, "analytics event %s not recorded", eventId);
        }
    }
}
