package com.zenranor.blehunter.ui.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import lib.app.core.ui.widget.dialog.DialogButtonListener;

/**
 * Asks for one line of text, prefilled with the current value. The listener hears the confirm
 * button and reads the text with getInputText.
 */
public class InputTextDialog extends BaseDialog {

    private String text;
    private int maxLength;
    private DialogButtonListener listener;
    private EditText input;

    public static InputTextDialog create(Context context, String text, DialogButtonListener listener) {
        return create(context, text, listener, 0);
    }

    /** A maxLength of 0 puts no limit on the text. */
    public static InputTextDialog create(Context context, String text, DialogButtonListener listener, int maxLength) {
        InputTextDialog dialog = new InputTextDialog();
        dialog.text = text;
        dialog.listener = listener;
        dialog.maxLength = maxLength;
        return dialog;
    }

    public String getInputText() {
        return input.getText().toString().trim();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        input = new EditText(requireContext());
        input.setSingleLine(true);
        if (maxLength > 0) {
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        input.setText(text);
        return new AlertDialog.Builder(requireContext())
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onClick(this, which))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
