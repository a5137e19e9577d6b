package app.shared.core.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

/**
 * View helpers the screens share.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** A bar at the bottom of the view's screen with a message and one action, until dismissed. */
    public static void showSnackbar(View view, int messageRes, int actionRes, View.OnClickListener action) {
        Snackbar.make(view, messageRes, Snackbar.LENGTH_INDEFINITE).setAction(actionRes, action).show();
    }

    /** The toolbar's navigation button, or null when it shows none. */
    public static View findNavigationIcon(Toolbar toolbar) {
        Drawable icon = toolbar.getNavigationIcon();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == icon) {
                return child;
            }
        }
        return null;
    }
}
