/*
 * Shows a list dialog of actions on a tag, with one set of items for the owner and another for
 * everyone else. The owner choice is kept in a field and in the arguments, and onCreateDialog
 * rereads it from the arguments so a rebuilt fragment shows the same list. A tapped item sends its
 * tag string and an empty Bundle to the inherited mBottomListTypeListener, if one is set; Cancel
 * only closes.
 */
package com.zenranor.blehunter.ui.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.zenranor.blehunter.R;

import lib.common.app.ui.dialog.progress.DialogHelper;

/**
 * The more-actions sheet of a tag's settings. The owner may set its picture
 * ("nut_setting_more_1"), rename it ("_2") or delete it ("_3"); a user it is shared with may stop
 * the share ("_4").
 */
public class MoreMenuDialog extends DialogHelper {
    private boolean owner;

    public static MoreMenuDialog create(boolean owner) {
        MoreMenuDialog dialog = new MoreMenuDialog();
        dialog.owner = owner;
        Bundle args = new Bundle();
        args.putBoolean("owner", owner);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Falls back to the field when the argument is missing.
            owner = getArguments().getBoolean("owner", owner);
        }
        // tags and items run in parallel: the item at position which has its tag at the same
        // index, so both arrays must keep the same order and length.
        String[] tags = owner ? new String[]{"nut_setting_more_1", "nut_setting_more_2", "nut_setting_more_3"}
                : new String[]{"nut_setting_more_4"};
        String[] items = owner ? new String[]{getString(R.string.nut_setting_more_picture),
                getString(R.string.nut_setting_more_name), getString(R.string.dbtn_delete)}
                : new String[]{getString(R.string.dbtn_cancel_share)};
        return new AlertDialog.Builder(requireContext())
                .setItems(items, (d, which) -> {
                    if (mBottomListTypeListener != null) {
                        mBottomListTypeListener.onDialogInput(tags[which], new Bundle());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
