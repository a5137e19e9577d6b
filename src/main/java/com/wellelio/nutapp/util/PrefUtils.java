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
}
