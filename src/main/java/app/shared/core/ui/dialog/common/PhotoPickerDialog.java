/*
 * Shows a single-choice list of every ProductCategory code, with the entry equal to the current
 * selection checked. Each tap stores that entry's code in selected. OK calls the listener with
 * BUTTON_POSITIVE, and the listener then reads getSelectedValue; cancel only closes. selected is
 * kept through recreation by the saved state. The listener falls back to the host activity when
 * that activity implements DialogButtonListener.
 */
package app.shared.core.ui.dialog.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ui.fragment.dialog.BaseDialog;

import app.shared.core.model.ProductCategory;
import lib.app.core.ui.widget.dialog.DialogButtonListener;

/**
 * Picks what a new tag is attached to (its type, a ProductCategory code), starting at the current
 * one. The listener hears the confirm button and reads the choice with getSelectedValue.
 */
public class PhotoPickerDialog extends BaseDialog {

    private static final String KEY_SELECTED = "selected";

    private String selected;
    private DialogButtonListener listener;

    /**
     * If currentType is null or matches no code, no entry starts checked, and getSelectedValue
     * returns currentType until a tap.
     */
    public static PhotoPickerDialog newInstance(Activity activity, String currentType, DialogButtonListener listener) {
        PhotoPickerDialog dialog = new PhotoPickerDialog();
        dialog.selected = currentType;
        dialog.listener = listener;
        return dialog;
    }

    public String getSelectedValue() {
        return selected;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_SELECTED, selected);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The saved value takes priority, since a recreated fragment loses what newInstance set.
        // The current value is used when the key is absent.
        if (savedInstanceState != null) {
            selected = savedInstanceState.getString(KEY_SELECTED, selected);
        }
        if (listener == null && getActivity() instanceof DialogButtonListener) {
            listener = (DialogButtonListener) getActivity();
        }
        ProductCategory[] categories = ProductCategory.values();
        String[] codes = new String[categories.length];
        // -1 tells setSingleChoiceItems to check nothing. With duplicate codes, the last match is
        // checked.
        int checked = -1;
        for (int i = 0; i < categories.length; i++) {
            codes[i] = categories[i].getCode();
            // Calling equals on the code rather than on selected lets a null selection fall
            // through without throwing.
            if (codes[i].equals(selected)) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.setting_category_title)
                .setSingleChoiceItems(codes, checked, (d, which) -> selected = codes[which])
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null) {
                        // Passes this dialog so the listener can call getSelectedValue, which by
                        // now holds the last tapped code.
                        listener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
