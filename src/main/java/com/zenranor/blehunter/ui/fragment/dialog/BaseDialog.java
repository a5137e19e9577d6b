package com.zenranor.blehunter.ui.fragment.dialog;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's dialogs: shown over a screen under a tag, which the screen's listener reads
 * back to tell its dialogs apart.
 */
public class BaseDialog extends DialogFragment {

    /** Hears a choice made in a dialog: the choice's tag and its data. */
    public interface OnDialogInputListener {
        void onDialogInput(String tag, Bundle bundle);
    }

    public void show(FragmentActivity activity) {
        show(activity, getClass().getSimpleName());
    }

    public void show(FragmentActivity activity, String tag) {
        show(activity.getSupportFragmentManager(), tag);
    }
}
