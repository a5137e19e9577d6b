package core.shared.app;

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

    public static final String HELP_URL = WEB_HOST + URL_HELP_CENTER;
    public static final String PERMISSION_HELP_URL = WEB_HOST + "/permission-help";
    public static final String HOT_QUESTIONS_URL = WEB_HOST + "/hot-questions";

    private AppConstants() {
    }
}
