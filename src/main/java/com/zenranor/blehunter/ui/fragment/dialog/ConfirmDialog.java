/*
 * Builds an AlertDialog fragment whose content comes from static factories. Each factory looks up
 * string ids in the given Context at once, stores the texts and listeners in fields, and sets the
 * fragment's cancelable flag. onCreateDialog turns those fields into the dialog. It adds the
 * cancel button only when a cancel text exists, and a custom layout only when a layout id is set.
 * Button clicks go through answer, which hands the listener this fragment and the button code. The
 * confirm button's enabled state, text, icon and background are kept in fields; the setters change
 * them, and applyButtonState copies them onto the button both at once and again when the dialog
 * shows.
 */
package com.zenranor.blehunter.ui.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.zenranor.blehunter.db.entity.Nut;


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
    /**
     * Stays 0, meaning no custom view, unless the dialog comes from the builder factory.
     */
    private int layoutRes;
    /**
     * Written to the button by every applyButtonState call, so it holds across shows until a
     * setter changes it.
     */
    private boolean buttonEnabled = true;
    /**
     * Null text or a 0 id leaves the button's own text, icon or background; once set, a later null
     * or 0 does not undo an earlier value.
     */
    private CharSequence buttonText;
    private int buttonIconRes;
    private int buttonBackgroundRes;

    /**
     * A question about a tag, with the builder's buttons, layout and cancelable setting; the title
     * is the builder's, or the tag's name when the builder has none.
     */
    public static ConfirmDialog create(Nut nut, CharSequence message, DialogBuilder.Builder builder) {
        ConfirmDialog dialog = new ConfirmDialog();
        // The builder's title wins; otherwise the tag's name is used, or null when there is no
        // tag. E.g. no builder title and a tag named "Keys" gives the title "Keys".
        dialog.title = builder.title != null ? builder.title : nut == null ? null : nut.name;
        dialog.message = message;
        dialog.confirmText = builder.positiveText;
        dialog.cancelText = builder.negativeText;
        dialog.confirmListener = builder.positiveListener;
        dialog.cancelListener = builder.negativeListener;
        dialog.layoutRes = builder.layoutRes;
        dialog.callback = builder.callback;
        // Set on the fragment, which passes it to its dialog, so it covers both Back and taps
        // outside.
        dialog.setCancelable(builder.cancelable);
        return dialog;
    }

    /**
     * A cancelable question. Its cancel button uses the platform's Cancel text and calls no
     * listener, so that button only closes the dialog.
     */
    public static ConfirmDialog create(Context context, CharSequence title, CharSequence message, int confirmRes,
                                       DialogButtonListener listener) {
        return create(context, title, message, true, confirmRes, listener, android.R.string.cancel, null);
    }

    /** A title of 0 shows no title. */
    public static ConfirmDialog create(Context context, int titleRes, int messageRes, int confirmRes,
                                       DialogButtonListener listener) {
        // A titleRes of 0 becomes a null title. messageRes and confirmRes are always looked up, so
        // they must be real ids.
        return create(context, titleRes == 0 ? null : context.getString(titleRes), context.getString(messageRes),
                confirmRes, listener);
    }

    /**
     * Same as the next overload, with the message given as a string id.
     */
    public static ConfirmDialog create(Context context, CharSequence title, int messageRes, boolean cancelable,
                                       int confirmRes, DialogButtonListener confirmListener,
                                       int cancelRes, DialogButtonListener cancelListener) {
        return create(context, title, context.getString(messageRes), cancelable, confirmRes, confirmListener,
                cancelRes, cancelListener);
    }

    /**
     * Every factory except the builder one ends here. A cancelRes of 0 leaves cancelText null,
     * which drops the cancel button; confirmRes is always looked up.
     */
    public static ConfirmDialog create(Context context, CharSequence title, CharSequence message, boolean cancelable,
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

    /**
     * Passes cancelRes 0, so onCreateDialog adds no cancel button and the single button closes the
     * dialog after calling the listener.
     */
    public static ConfirmDialog createAlert(Context context, CharSequence title, CharSequence message, int buttonRes,
                                            DialogButtonListener listener) {
        return create(context, title, message, true, buttonRes, listener, 0, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The confirm button is always added. Its click goes to confirmListener through answer,
        // and then the AlertDialog closes itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmText, (d, which) -> answer(confirmListener, which));
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, (d, which) -> answer(cancelListener, which));
        }
        if (layoutRes != 0) {
            builder.setView(layoutRes);
        }
        AlertDialog dialog = builder.create();
        // getButton has no button until the dialog is shown, so state set earlier by the setters
        // is applied from this show listener.
        dialog.setOnShowListener(d -> applyButtonState());
        return dialog;
    }

    /** Enables or disables the confirm button (kept until changed again, also before it shows). */
    public void setButtonEnabled(boolean enabled) {
        buttonEnabled = enabled;
        // Stores first, then applies. Before the dialog shows, applyButtonState finds no button
        // and returns, and the show listener applies the stored value later.
        applyButtonState();
    }

    /** The confirm button's text. */
    public void setButtonText(CharSequence text) {
        buttonText = text;
        applyButtonState();
    }

    /** The confirm button's text; ignored once the dialog is gone. */
    public void setButtonText(int textRes) {
        // The id is looked up at call time in the fragment's current context.
        Context context = getContext();
        if (context != null) {
            setButtonText(context.getString(textRes));
        }
    }

    /** An icon before the confirm button's text. */
    public void setButtonIconRes(int iconRes) {
        buttonIconRes = iconRes;
        applyButtonState();
    }

    /** The confirm button's background. */
    public void setButtonBackground(int backgroundRes) {
        buttonBackgroundRes = backgroundRes;
        applyButtonState();
    }

    private void applyButtonState() {
        // Null when there is no dialog yet, when it has no button yet, or when the dialog is not
        // an AlertDialog; in those cases nothing is touched and the fields wait for the show
        // listener.
        Button button = getDialog() instanceof AlertDialog
                ? ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE) : null;
        if (button == null) {
            return;
        }
        // The enabled state is always written; the other three only when set.
        button.setEnabled(buttonEnabled);
        if (buttonText != null) {
            button.setText(buttonText);
        }
        if (buttonIconRes != 0) {
            // The icon goes in the left slot at its own size; the zeros clear the other three
            // slots.
            button.setCompoundDrawablesWithIntrinsicBounds(buttonIconRes, 0, 0, 0);
        }
        if (buttonBackgroundRes != 0) {
            button.setBackgroundResource(buttonBackgroundRes);
        }
    }

    /**
     * Hands the listener this fragment and the button code (e.g. AlertDialog.BUTTON_POSITIVE). A
     * null listener makes the click do nothing beyond the dialog's own closing.
     */
    private void answer(DialogButtonListener listener, int which) {
        if (listener != null) {
            listener.onClick(this, which);
        }
    }
}
