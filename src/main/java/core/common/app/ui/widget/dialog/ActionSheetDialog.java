/*
 * Shows a one-item list whose row is the delete-account action. Tapping the row passes that row's
 * tag and an empty Bundle to the listener that with sets.
 */
package core.common.app.ui.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.zenranor.blehunter.R;

import lib.common.app.ui.dialog.progress.DialogHelper;

/**
 * The more-actions sheet of the own profile: delete the account (tag "user_profile_1"). The
 * screen showing it, an OnDialogInputListener, hears the chosen tag.
 */
public class ActionSheetDialog extends DialogHelper {
    /**
     * Looked up by the tapped row's position, so it must keep the same order and length as the
     * items built in onCreateDialog.
     */
    private static final String[] TAGS = {"user_profile_1"};

    public static ActionSheetDialog getInstance() {
        return new ActionSheetDialog();
    }

    public ActionSheetDialog with(Activity activity) {
        // An activity that is not an OnDialogInputListener sets no listener here.
        if (activity instanceof OnDialogInputListener) {
            setResultListener((OnDialogInputListener) activity);
        }
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setItems(new String[]{getString(R.string.delete_account)}, (d, which) -> {
                    if (mBottomListTypeListener != null) {
                        mBottomListTypeListener.onDialogInput(TAGS[which], new Bundle());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
