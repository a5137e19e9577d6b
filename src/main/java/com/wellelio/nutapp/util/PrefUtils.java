package com.wellelio.nutapp.util;

import android.content.Context;

/**
 * The app's small stored values, in the "app_prefs" preferences.
 */
public class PrefUtils {

    /**
     * The home-screen widget ids, as Arrays.toString text such as "[3, 7]".
     */
    public static void putAppWidgetIds(Context context, String ids) {
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("app_widget_ids", ids).apply();
    }

    /** Whether the guide or tip under this key is still to be shown: true until markShown. */
    public static boolean shouldShow(Context context, String key) {
        return !context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /** Marks the guide or tip under this key as shown, so shouldShow answers false from now on. */
    public static void markShown(Context context, String key) {
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean(key, true).apply();
    }
}
