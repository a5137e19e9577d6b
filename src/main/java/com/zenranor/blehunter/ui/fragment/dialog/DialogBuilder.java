/*
 * Collects a dialog's settings in a Builder and shows them as an AlertDialog fragment. The Builder
 * looks up string ids through its Context when each setter runs. create hands the whole Builder to
 * a new fragment and copies the callback and cancelable flag onto it. onCreateDialog reads the
 * Builder to add only the buttons that have text and an optional layout; once the dialog shows, it
 * makes links tappable and stops buttons from closing the dialog, each when the Builder asks for
 * it. ConfirmDialog's builder factory also reads the Builder's package-visible fields.
 */
package com.zenranor.blehunter.ui.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.shared.core.ui.fragment.dialog.DialogCallback;
import lib.app.core.ui.widget.dialog.DialogButtonListener;

/**
 * A message dialog with up to two buttons, made with its Builder.
 */
public class DialogBuilder extends BaseDialog {

    /**
     * Set only by Builder.create. It is null after the system rebuilds the fragment, which
     * onCreate checks.
     */
    private Builder builder;

    public static class Builder {
        private final Context context;
        /**
         * Package-visible so other dialogs in this package read them directly. Here a null button
         * text means that button is not added.
         */
        CharSequence title;
        CharSequence message;
        CharSequence positiveText;
        CharSequence negativeText;
        DialogButtonListener positiveListener;
        DialogButtonListener negativeListener;
        /**
         * Both default to true. cancelable reaches the fragment in create, and
         * canceledOnTouchOutside reaches the dialog in onCreateDialog.
         */
        boolean cancelable = true;
        boolean canceledOnTouchOutside = true;
        private boolean linksClickable;
        int layoutRes;
        boolean dismissOnClick = true;
        DialogCallback callback;

        /**
         * The context only turns string ids into text inside the setters; it is not passed to the
         * dialog.
         */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleRes) {
            return setTitle(context.getString(titleRes));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageRes) {
            return setMessage(context.getString(messageRes));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(int textRes, DialogButtonListener listener) {
            return setPositiveButton(context.getString(textRes), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogButtonListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textRes, DialogButtonListener listener) {
            return setNegativeButton(context.getString(textRes), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogButtonListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        /** Lets links in the message be tapped. */
        public Builder setLinksClickable(boolean linksClickable) {
            this.linksClickable = linksClickable;
            return this;
        }

        /** A layout shown below the message. */
        public Builder setLayout(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        /** Whether a button closes the dialog (it does unless set false). */
        public Builder setDismissOnClick(boolean dismissOnClick) {
            this.dismissOnClick = dismissOnClick;
            return this;
        }

        /** Told when the dialog goes away, cancelled or closed by a button. */
        public Builder setCallback(DialogCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * The Builder is shared, not copied, so setter calls made after create still apply if the
         * dialog has not been built yet.
         */
        public DialogBuilder create() {
            DialogBuilder dialog = new DialogBuilder();
            dialog.builder = this;
            dialog.callback = callback;
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }

    /**
     * Rebuilt by the system (its screen turned, or the app came back), the dialog has no builder:
     * its texts and listeners went with the old screen, so it closes instead of showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (builder == null) {
            // With showsDialog false the fragment makes no dialog, so onCreateDialog, which reads
            // builder, is not reached. dismissAllowingStateLoss then removes the fragment even
            // when state is already saved.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alert = new AlertDialog.Builder(requireContext())
                .setTitle(builder.title)
                .setMessage(builder.message);
        // Clicks go to answer, and then the AlertDialog closes itself unless keepOpenOnClick has
        // replaced the handler.
        if (builder.positiveText != null) {
            alert.setPositiveButton(builder.positiveText, (d, which) -> answer(builder.positiveListener, which));
        }
        if (builder.negativeText != null) {
            alert.setNegativeButton(builder.negativeText, (d, which) -> answer(builder.negativeListener, which));
        }
        if (builder.layoutRes != 0) {
            alert.setView(builder.layoutRes);
        }
        AlertDialog dialog = alert.create();
        // Separate from cancelable: with cancelable true and this false, Back still cancels but a
        // tap outside does not.
        dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        // Runs on show, when the message TextView and the buttons exist.
        dialog.setOnShowListener(d -> {
            // LinkMovementMethod makes link spans in the message respond to taps.
            if (builder.linksClickable) {
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
            if (!builder.dismissOnClick) {
                // From here on, the listeners run on each click while the dialog stays open;
                // closing it is left to the listener or to cancelling.
                keepOpenOnClick(dialog, AlertDialog.BUTTON_POSITIVE, builder.positiveListener);
                keepOpenOnClick(dialog, AlertDialog.BUTTON_NEGATIVE, builder.negativeListener);
            }
        });
        return dialog;
    }

    /** Replaces the button's click, which would close the dialog, by one that only answers. */
    private void keepOpenOnClick(AlertDialog dialog, int which, DialogButtonListener listener) {
        Button button = dialog.getButton(which);
        if (button != null) {
            // This replaces the handler AlertDialog installed, which passes on the click and then
            // dismisses. The new handler only passes on the click, with the same button code.
            button.setOnClickListener(v -> answer(listener, which));
        }
    }

    /**
     * Gives the listener this fragment and the button code; a null listener is skipped.
     */
    private void answer(DialogButtonListener listener, int which) {
        if (listener != null) {
            listener.onClick(this, which);
        }
    }
}
