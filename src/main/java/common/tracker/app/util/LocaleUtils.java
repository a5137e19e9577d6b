package common.tracker.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

/**
 * Applies the language the user chose to a screen's resources.
 */
public class LocaleUtils {

    /**
     * Stores the choice that LocaleHelper reads; empty language and country mean the system's.
     */
    public static void saveLocale(Context context, String language, String country) {
        LocaleHelper.preferences(context).edit().putString("language", language).putString("country", country).apply();
    }

    public static boolean isLocaleApplied(Activity activity) {
        Locale current = activity.getResources().getConfiguration().getLocales().get(0);
        return current.getLanguage().equals(LocaleHelper.getLanguage(activity))
                && current.getCountry().equals(LocaleHelper.getCountry(activity));
    }

    /** The phone's own languages, whatever the app shows. */
    public static LocaleListCompat getSystemLocales() {
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
    }

    public static void setLocale(Activity activity, Locale locale) {
        Resources resources = activity.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
