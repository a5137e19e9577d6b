package app.shared.core.util;

import android.content.Context;
import android.os.Build;

import com.wellelio.nutapp.BuildConfig;
import com.zenranor.blehunter.R;

import core.shared.app.AppConstants;

import java.util.Locale;

/**
 * What this build of the app offers, and the addresses of its legal pages. This build (flavour
 * nutGoogle) is the full app: the tag screens rather than the lite "find things" ones, with every
 * optional entry offered and nothing locked.
 */
public final class PermissionUtils2 {

    private PermissionUtils2() {
    }

    /** The user agreement in the device's language. */
    public static String getUserAgreementUrl() {
        return AppConstants.WEB_HOST + AppConstants.URL_USER_AGREEMENT + "?lang=" + Locale.getDefault().getLanguage();
    }

    /** The privacy policy in the device's language. */
    public static String getPrivacyPolicyUrl() {
        return AppConstants.WEB_HOST + AppConstants.URL_PRIVACY_POLICY + "?lang=" + Locale.getDefault().getLanguage();
    }

    /** The lite build: the "find things" screens (findthing/*) instead of the tag screens. */
    public static boolean isLiteMode() {
        return false;
    }

    /** A restricted build: the alert settings can't be changed and a ringing phone can only be stopped. */
    public static boolean isRestricted() {
        return false;
    }

    /** The shorter permission guide, without the notification and background-run entries. */
    public static boolean isSimplifiedGuide() {
        return false;
    }

    /** Scanned tags are shown under their product names. */
    public static boolean isDeviceNameVisible() {
        return true;
    }

    /** The drawer offers the notification center and the beginner guide. */
    public static boolean isExtraMenuEnabled() {
        return true;
    }

    public static boolean isPermissionGuideEnabled(Context context) {
        return !getPermissionGuideUrl(context).isEmpty();
    }

    /** The web page that shows how to let the app run on this maker's phones, in the app's language. */
    public static String getPermissionGuideUrl(Context context) {
        return AppConstants.WEB_HOST + "/permission-guide?brand=" + Build.MANUFACTURER.toLowerCase(Locale.ROOT)
                + "&lang=" + context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    public static boolean isThirdPartyLoginEnabled() {
        return true;
    }

    public static boolean isCaptchaLoginEnabled(Context context) {
        return true;
    }

    /** About offers the check for a new version. */
    public static boolean isUpdateCheckEnabled() {
        return true;
    }

    public static boolean canOpenContact() {
        return true;
    }

    public static boolean canOpenReleaseNote() {
        return true;
    }

    public static boolean canOpenAppPage() {
        return true;
    }

    public static boolean canLaunch(Context context) {
        return true;
    }

    /** The pairing guide offers feedback for a tag that isn't listed. */
    public static boolean isFeedbackEnabled(Context context) {
        return true;
    }

    /** The text a feedback starts with: the phone and the app it comes from. */
    public static String getFeedbackContent(Context context) {
        return String.format(Locale.US, "%s %s, Android %s, %s %s", Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.RELEASE, context.getString(R.string.app_name), BuildConfig.VERSION_NAME);
    }

    /** The help center is read from the web, so it is offered while the phone is online. */
    public static boolean isHelpCenterAvailable(Context context) {
        return PermissionUtils.isNetworkAvailable(context);
    }
}
