package core.shared.app;

import android.net.Uri;
import android.provider.Settings;

/**
 * Addresses of the app's web pages. A page's URL is WEB_HOST followed by its path; screens
 * recognise a page by its path.
 */
public final class AppConstants {

    public static final String WEB_HOST = "https://html.vendor.example";

    public static final String URL_HELP_CENTER = "/help-center";
    public static final String URL_ABOUT_US = "/about-us";
    public static final String URL_USER_AGREEMENT = "/user-agreement";
    public static final String URL_PRIVACY_POLICY = "/privacy-policy";
    public static final String URL_MY_FEEDBACK = "/my-feedback";
    public static final String URL_CROWD_FUNDING = "/crowd-funding";

    /** The web site. */
    public static final String WEB_URL = WEB_HOST;
    /** The help center page. */
    public static final String HELP_URL = WEB_HOST + URL_HELP_CENTER;
    /** The signed-in user's own data page; the access token is appended. */
    public static final String USER_URL = WEB_HOST + "/user-data?token=";
    /** The signed-in user's feedback page; the access token is appended. */
    public static final String MY_FEEDBACK_URL = WEB_HOST + URL_MY_FEEDBACK + "?token=";
    /** The page that explains a Bluetooth service check: String.format with the result and the access token. */
    public static final String URL_BLUETOOTH_SERVICE_RESULT = WEB_HOST + "/bluetooth-service-result?result=%s&token=%s";

    /**
     * The sounds a tag's alert can ring with, in the order of R.array.setting_alert_sound_items:
     * the phone's notification sound, ringtone and alarm.
     */
    public static final Uri[] ALERT_SOUND_LIST = {
            Settings.System.DEFAULT_NOTIFICATION_URI,
            Settings.System.DEFAULT_RINGTONE_URI,
            Settings.System.DEFAULT_ALARM_ALERT_URI,
    };
    public static final String PERMISSION_HELP_URL = WEB_HOST + "/permission-help";
    public static final String HOT_QUESTIONS_URL = WEB_HOST + "/hot-questions";

    private AppConstants() {
    }
}
