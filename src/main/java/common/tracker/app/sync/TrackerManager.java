package common.tracker.app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * This installation's push token: created once and kept in the "tracker" preferences, with an
 * enabled switch and the page the user is on. CloudSync registers the token with the server.
 */
public class TrackerManager {
    public static final String TYPE = "android";

    public String getType() {
        return TYPE;
    }

    /**
     * Creates the token on the first start and enables the tracker.
     */
    public void start(Context context) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit().putBoolean("disabled", false);
        if (TextUtils.isEmpty(preferences.getString("token", null))) {
            editor.putString("token", UUID.randomUUID().toString());
        }
        editor.apply();
    }

    public void stop(Context context) {
        setEnabled(context, false);
    }

    public void setEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean("disabled", !enabled).apply();
    }

    public boolean isDisabled(Context context) {
        return preferences(context).getBoolean("disabled", true);
    }

    public String getToken(Context context) {
        return preferences(context).getString("token", null);
    }

    public void updatePage(Context context, String page) {
        preferences(context).edit().putString("page", page).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("tracker", Context.MODE_PRIVATE);
    }
}
