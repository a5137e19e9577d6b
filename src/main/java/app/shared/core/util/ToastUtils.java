/*
 * Wraps Toast so screens can show a message by string resource or by text. Resource overloads
 * resolve the text through the context and pass it to the text overload. Short messages use
 * LENGTH_SHORT and long ones LENGTH_LONG, and showError and showWarning are both long toasts that
 * differ only in name.
 */
package app.shared.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.widget.Toast;

/**
 * Short messages at the bottom of the screen. Errors and warnings stay up longer.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void show(Context context, int textRes) {
        show(context, context.getString(textRes));
    }

    public static void show(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, int textRes) {
        showLong(context, context.getString(textRes));
    }

    public static void showLong(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showError(Context context, int textRes) {
        showLong(context, textRes);
    }

    public static void showWarning(Context context, int textRes) {
        showLong(context, textRes);
    }

    /** Shown only in a debuggable build; always logged. */
    public static void debug(Context context, String text) {
        Log.d("ToastUtils", text);
        // FLAG_DEBUGGABLE comes from the build's debuggable setting, so a release build only
        // writes the text to the log.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            show(context, text);
        }
    }
}
