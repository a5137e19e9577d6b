package lib.app.core.launch;

import android.content.Context;

import app.shared.core.util.PermissionUtils;
import core.shared.app.AppConstants;

/**
 * Opens a place outside the app's own screens: a web address, in the app's web view.
 */
public final class Launcher {
    /** The app's web site. */
    public static final String DEFAULT_TARGET = AppConstants.WEB_URL;

    private Launcher() {
    }

    public static void launch(Context context, String target) {
        PermissionUtils.openUrl(context, target);
    }
}
