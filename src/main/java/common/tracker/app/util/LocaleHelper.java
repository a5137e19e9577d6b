package common.tracker.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's stored settings in the "locale" preferences: the language the user chose; and the
 * places the smart alert learns: how often each Wi-Fi and each location was recorded.
 */
public class LocaleHelper {

    /**
     * The chosen language ("" when the system's is used).
     */
    public static String getLanguage(Context context) {
        return preferences(context).getString("language", "");
    }

    public static String getCountry(Context context) {
        return preferences(context).getString("country", "");
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    /** Whether the user accepted the privacy policy on the welcome screen. */
    public static void setPrivacyAgreed(Context context, boolean agreed) {
        preferences(context).edit().putBoolean("privacy_agreed", agreed).apply();
    }

    /** Stores when the tag was last found by others (the time of its latest "found" record). */
    public static void saveLastSeen(Context context, String deviceId, long time) {
        preferences(context).edit().putLong("last_seen_" + deviceId, time).apply();
    }

    /** The time saveLastSeen stored for the tag; 0 when none. */
    public static long getLastInfoTime(Context context, String deviceId) {
        return preferences(context).getLong("last_seen_" + deviceId, 0L);
    }

    /** Times each Wi-Fi (by id) was recorded. */
    public static Map<String, Integer> getWifiCounts(Context context) {
        return counts(context, "wifi_counts");
    }

    /** Times each location (by toLocationKey) was recorded. */
    public static Map<String, Integer> getLocationCounts(Context context) {
        return counts(context, "location_counts");
    }

    /** Counts one more stay on this Wi-Fi; an empty id is ignored. */
    public static void recordWifi(Context context, String wifiId) {
        if (!TextUtils.isEmpty(wifiId)) {
            SharedPreferences prefs = context.getSharedPreferences("wifi_counts", Context.MODE_PRIVATE);
            prefs.edit().putInt(wifiId, prefs.getInt(wifiId, 0) + 1).apply();
        }
    }

    /** A location rounded to a cell of about 100 m ("31.230,121.474"). */
    public static String toLocationKey(double latitude, double longitude) {
        return String.format(Locale.US, "%.3f,%.3f", latitude, longitude);
    }

    private static Map<String, Integer> counts(Context context, String name) {
        Map<String, Integer> counts = new HashMap<>();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().entrySet()) {
            if (entry.getValue() instanceof Integer) {
                counts.put(entry.getKey(), (Integer) entry.getValue());
            }
        }
        return counts;
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("locale", Context.MODE_PRIVATE);
    }
}
