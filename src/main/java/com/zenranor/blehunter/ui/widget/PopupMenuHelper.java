package com.zenranor.blehunter.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenranor.blehunter.R;

/**
 * A one-item "Delete" menu that opens under a list row as soon as it is made; the listener hears
 * the tap and closes it with dismiss.
 */
public class PopupMenuHelper {

    private final PopupWindow popup;

    public PopupMenuHelper(Context context, View anchor, View.OnClickListener listener) {
        View content = View.inflate(context, R.layout.popup_menu_delete, null);
        TextView delete = content.findViewById(R.id.popup_delete);
        delete.setOnClickListener(listener);
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor, anchor.getWidth() / 2, -anchor.getHeight() / 2);
    }

    public void dismiss() {
        popup.dismiss();
    }
}
