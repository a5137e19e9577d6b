package com.zenranor.blehunter.ui.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.shared.core.ui.fragment.dialog.DialogCallback;

/**
 * Base of the app's dialogs: shown over a screen under a tag, which the screen's listener reads
 * back to tell its dialogs apart.
 */
public class BaseDialog extends DialogFragment {

    /** Told when the dialog goes away (DialogBuilder.Builder.setCallback), or null. */
    DialogCallback callback;

    /** Hears a choice made in a dialog: the choice's tag and its data. */
    public interface OnDialogInputListener {
        void onDialogInput(String tag, Bundle bundle);
    }

    /** Cancelled or closed by a button, the dialog tells its callback. */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callback != null) {
            callback.onDialogCancel(this);
        }
    }

    public void show(FragmentActivity activity) {
        show(activity, getClass().getSimpleName());
    }

    public void show(FragmentActivity activity, String tag) {
        show(activity.getSupportFragmentManager(), tag);
    }
}
