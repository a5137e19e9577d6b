package lib.core.app.util;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks of what the user types before it is sent to the server.
 */
public final class ValidationUtils {

    private ValidationUtils() {
    }

    /** An e-mail address of the form name@domain. */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** A password of 6 to 20 characters, without spaces. */
    public static boolean isPasswordValid(String password) {
        return password != null && password.length() >= 6 && password.length() <= 20 && !password.contains(" ");
    }
}
