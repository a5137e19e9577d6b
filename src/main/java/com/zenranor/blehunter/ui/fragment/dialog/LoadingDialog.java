/*
 * Keeps at most one plain Dialog per Activity in a static map; the dialog is built from
 * R.layout.dialog_loading. show finds the activity's dialog or creates it on first use, then sets
 * its message, text visibility and cancelable flag, and shows it if hidden. A later show with a
 * new message updates the same dialog. dismiss drops the entry and closes the dialog.
 */
package com.zenranor.blehunter.ui.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenranor.blehunter.R;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's one loading dialog: a spinner with an optional message, at most one per screen.
 */
public final class LoadingDialog {

    /**
     * Weak keys let a destroyed Activity be collected along with its entry. The Dialog is held
     * weakly too, so an entry may point to nothing, which show treats as no dialog.
     */
    private static final Map<Activity, WeakReference<Dialog>> DIALOGS = new WeakHashMap<>();

    private LoadingDialog() {
    }

    public static void show(Activity activity) {
        show(activity, null, true);
    }

    /** Shows the dialog over the screen, or updates the one already shown. */
    public static void show(Activity activity, String message, boolean cancelable) {
        // A null or finishing activity gets no dialog, since its window is going away.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        WeakReference<Dialog> ref = DIALOGS.get(activity);
        Dialog dialog = ref == null ? null : ref.get();
        if (dialog == null) {
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_loading, null);
            dialog = new Dialog(activity);
            dialog.setContentView(view);
            DIALOGS.put(activity, new WeakReference<>(dialog));
        }
        TextView text = dialog.findViewById(R.id.loading_message);
        text.setText(message);
        // A null message hides the text view, so the dialog shows only the spinner.
        text.setVisibility(message == null ? View.GONE : View.VISIBLE);
        dialog.setCancelable(cancelable);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public static void dismiss(Activity activity) {
        // remove rather than get, so the next show builds a new dialog.
        WeakReference<Dialog> ref = DIALOGS.remove(activity);
        Dialog dialog = ref == null ? null : ref.get();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
