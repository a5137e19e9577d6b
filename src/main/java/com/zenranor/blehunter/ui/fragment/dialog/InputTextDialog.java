/*
 * Shows an AlertDialog whose only content is a single-line EditText, with OK and Cancel buttons.
 * create stores the starting text and the length limit both in fields and in the fragment
 * arguments. onCreateDialog reads them back from the arguments, so they survive when the system
 * rebuilds the fragment, while the listener is kept only in a field.
 */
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
    /**
     * Set in onCreateDialog, so getInputText works only after the dialog has been created.
     */
    private EditText input;

    private static final String ARG_TEXT = "text";
    private static final String ARG_MAX_LENGTH = "maxLength";

    public static InputTextDialog create(Context context, String text, DialogButtonListener listener) {
        return create(context, text, listener, 0);
    }

    /** A maxLength of 0 puts no limit on the text. */
    public static InputTextDialog create(Context context, String text, DialogButtonListener listener, int maxLength) {
        InputTextDialog dialog = new InputTextDialog();
        dialog.text = text;
        dialog.listener = listener;
        dialog.maxLength = maxLength;
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        args.putInt(ARG_MAX_LENGTH, maxLength);
        dialog.setArguments(args);
        return dialog;
    }

    public String getInputText() {
        // Trimmed at both ends: "  Den  " gives "Den", and text made only of spaces gives "".
        return input.getText().toString().trim();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After a rebuild the listener field is null, and the hosting activity takes its place if
        // it implements DialogButtonListener.
        if (listener == null && getActivity() instanceof DialogButtonListener) {
            listener = (DialogButtonListener) getActivity();
        }
        Bundle args = getArguments();
        if (args != null) {
            text = args.getString(ARG_TEXT);
            maxLength = args.getInt(ARG_MAX_LENGTH);
        }
        input = new EditText(requireContext());
        input.setSingleLine(true);
        // LengthFilter cuts typed or pasted text past the limit. It is set before setText, so a
        // longer starting text is cut too: "garage door" with maxLength 6 shows "garage".
        if (maxLength > 0) {
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        input.setText(text);
        // Cancel has no listener, so it only closes the dialog.
        return new AlertDialog.Builder(requireContext())
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null) {
                        listener.onClick(this, which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
