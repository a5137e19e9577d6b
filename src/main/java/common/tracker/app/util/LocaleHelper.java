package common.tracker.app.util;

import android.content.Context;

/**
 * The app's stored settings in the "locale" preferences: the language the user chose.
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

    static android.content.SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("locale", Context.MODE_PRIVATE);
    }
}
