package app.shared.core.account;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zenranor.blehunter.entity.User;

import f.j.a.GuideParser;

/**
 * The signed-in user, kept in SharedPreferences as JSON (read afresh on each call).
 */
public class UserManager {
    private static final String PREFS = "user_manager";
    private static final String KEY_USER = "user";
    private static UserManager instance;

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * Null when nobody is signed in or the stored JSON does not parse.
     */
    public User getUser() {
        String json = prefs().getString(KEY_USER, null);
        try {
            return TextUtils.isEmpty(json) ? null : GuideParser.fromJson(json, User.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public boolean isLoggedIn() {
        User user = getUser();
        return user != null && !TextUtils.isEmpty(user.accessToken);
    }

    /**
     * Stores the user; null signs out.
     */
    public void setUser(User user) {
        SharedPreferences.Editor editor = prefs().edit();
        if (user == null) {
            editor.remove(KEY_USER);
        } else {
            editor.putString(KEY_USER, GuideParser.getGson().toJson(user));
        }
        editor.commit();
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
