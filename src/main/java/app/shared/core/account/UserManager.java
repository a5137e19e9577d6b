package app.shared.core.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.wellelio.nutapp.BuildConfig;
import com.zenranor.blehunter.NutTrackerApplication;
import com.zenranor.blehunter.entity.User;

import f.j.a.GuideParser;

/**
 * The signed-in user, kept as JSON in the "account" preferences so that it survives a restart.
 */
public class UserManager {
    private static UserManager instance;
    private User user;

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * The signed-in user, or null when nobody is signed in.
     */
    public synchronized User getUser() {
        if (user == null) {
            String json = preferences().getString("user", null);
            user = TextUtils.isEmpty(json) ? null : GuideParser.fromJson(json, User.class);
        }
        return user;
    }

    /**
     * Signed in means a stored user with an access token.
     */
    public boolean isLoggedIn() {
        User current = getUser();
        return current != null && !TextUtils.isEmpty(current.accessToken);
    }

    /** The smart alert is on (off when nobody is signed in: the field's default). */
    public boolean isSmartAlertOpen() {
        User current = getUser();
        return current != null && current.smartAlertOpen == 1;
    }

    /** The phone rings for an alert (on when nobody is signed in: the field's default). */
    public boolean isAlertSoundOpen() {
        User current = getUser();
        return current == null || current.phoneAlertSoundOpen == 1;
    }

    /** The phone vibrates for an alert (on when nobody is signed in: the field's default). */
    public boolean isAlertVibrationOpen() {
        User current = getUser();
        return current == null || current.phoneAlertVibrationOpen == 1;
    }

    /** The phone rings for an alert even when it is set to silent (off by default). */
    public boolean isAlertOnSilentOpen() {
        User current = getUser();
        return current != null && current.phoneAlertOnSilentOpen == 1;
    }

    /** A debug build: the screens show their developer details (logs, raw device data, sources). */
    public boolean isDebugEnabled() {
        return BuildConfig.DEBUG;
    }

    public synchronized void saveUser(User user) {
        this.user = user;
        preferences().edit().putString("user", GuideParser.getGson().toJson(user)).apply();
    }

    public synchronized void clearUser() {
        user = null;
        preferences().edit().remove("user").apply();
    }

    private SharedPreferences preferences() {
        return NutTrackerApplication.getInstance().getSharedPreferences("account", Context.MODE_PRIVATE);
    }
}
