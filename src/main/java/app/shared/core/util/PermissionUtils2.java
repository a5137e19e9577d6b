package app.shared.core.util;

import core.shared.app.AppConstants;

import java.util.Locale;

/**
 * What this build of the app offers, and the addresses of its legal pages.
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
}
