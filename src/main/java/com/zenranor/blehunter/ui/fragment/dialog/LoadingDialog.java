package com.zenranor.blehunter.ui.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenranor.blehunter.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's one loading dialog: a spinner with an optional message, at most one per screen.
 */
public final class LoadingDialog {

    private static final Map<Activity, Dialog> DIALOGS = new WeakHashMap<>();

    private LoadingDialog() {
    }

    public static void show(Activity activity) {
        show(activity, null, true);
    }

    /** Shows the dialog over the screen, or updates the one already shown. */
    public static void show(Activity activity, String message, boolean cancelable) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Dialog dialog = DIALOGS.get(activity);
        if (dialog == null) {
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_loading, null);
            dialog = new Dialog(activity);
            dialog.setContentView(view);
            DIALOGS.put(activity, dialog);
        }
        TextView text = dialog.findViewById(R.id.loading_message);
        text.setText(message);
        text.setVisibility(message == null ? View.GONE : View.VISIBLE);
        dialog.setCancelable(cancelable);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public static void dismiss(Activity activity) {
        Dialog dialog = DIALOGS.remove(activity);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
