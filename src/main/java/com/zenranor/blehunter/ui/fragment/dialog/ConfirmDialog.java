package com.zenranor.blehunter.ui.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import lib.app.core.ui.widget.dialog.DialogButtonListener;

/**
 * A question with a confirm and a cancel button, or (createAlert) a notice with one button.
 */
public class ConfirmDialog extends BaseDialog {

    private CharSequence title;
    private CharSequence message;
    private CharSequence confirmText;
    private CharSequence cancelText;
    private DialogButtonListener confirmListener;
    private DialogButtonListener cancelListener;

    public static ConfirmDialog create(Context context, CharSequence title, CharSequence message, int confirmRes,
                                       DialogButtonListener listener) {
        return create(context, title, message, true, confirmRes, listener, android.R.string.cancel, null);
    }

    /** A title of 0 shows no title. */
    public static ConfirmDialog create(Context context, int titleRes, int messageRes, int confirmRes,
                                       DialogButtonListener listener) {
        return create(context, titleRes == 0 ? null : context.getString(titleRes), context.getString(messageRes),
                confirmRes, listener);
    }

    public static ConfirmDialog create(Context context, CharSequence title, int messageRes, boolean cancelable,
                                       int confirmRes, DialogButtonListener confirmListener,
                                       int cancelRes, DialogButtonListener cancelListener) {
        return create(context, title, context.getString(messageRes), cancelable, confirmRes, confirmListener,
                cancelRes, cancelListener);
    }

    private static ConfirmDialog create(Context context, CharSequence title, CharSequence message, boolean cancelable,
                                        int confirmRes, DialogButtonListener confirmListener,
                                        int cancelRes, DialogButtonListener cancelListener) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.confirmText = context.getString(confirmRes);
        dialog.cancelText = cancelRes == 0 ? null : context.getString(cancelRes);
        dialog.confirmListener = confirmListener;
        dialog.cancelListener = cancelListener;
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /** A notice: its one button closes it. A title of 0 shows no title. */
    public static ConfirmDialog createAlert(Context context, int titleRes, int messageRes, int buttonRes,
                                            DialogButtonListener listener) {
        return createAlert(context, titleRes == 0 ? null : context.getString(titleRes), context.getString(messageRes),
                buttonRes, listener);
    }

    public static ConfirmDialog createAlert(Context context, CharSequence title, CharSequence message, int buttonRes,
                                            DialogButtonListener listener) {
        return create(context, title, message, true, buttonRes, listener, 0, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmText, (d, which) -> answer(confirmListener, which));
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, (d, which) -> answer(cancelListener, which));
        }
        return builder.create();
    }

    private void answer(DialogButtonListener listener, int which) {
        if (listener != null) {
            listener.onClick(this, which);
        }
    }
}
