package app.shared.core.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Sizes on the screen: density-independent pixels to pixels.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** dp in pixels at the context's density. */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** dp in pixels at the screen's density. */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }
}
