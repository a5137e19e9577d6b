package f.j.a.u;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Menu helpers.
 */
public final class MenuUtils {

    private MenuUtils() {
    }

    /** Tints the icon of the menu's item at index; an item without an icon stays as it is. */
    public static void setMenuIconColor(Menu menu, int index, int color) {
        MenuItem item = menu.getItem(index);
        Drawable icon = item.getIcon();
        if (icon != null) {
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, color);
            item.setIcon(icon);
        }
    }
}
