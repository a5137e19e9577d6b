package com.zenranor.blehunter.ui.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import lib.app.core.ui.widget.dialog.DialogButtonListener;

/**
 * A message dialog with up to two buttons, made with its Builder.
 */
public class DialogBuilder extends BaseDialog {

    private Builder builder;

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogButtonListener positiveListener;
        private DialogButtonListener negativeListener;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private boolean linksClickable;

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

        public DialogBuilder create() {
            DialogBuilder dialog = new DialogBuilder();
            dialog.builder = this;
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alert = new AlertDialog.Builder(requireContext())
                .setTitle(builder.title)
                .setMessage(builder.message);
        if (builder.positiveText != null) {
            alert.setPositiveButton(builder.positiveText, (d, which) -> answer(builder.positiveListener, which));
        }
        if (builder.negativeText != null) {
            alert.setNegativeButton(builder.negativeText, (d, which) -> answer(builder.negativeListener, which));
        }
        AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        if (builder.linksClickable) {
            dialog.setOnShowListener(d -> ((TextView) dialog.findViewById(android.R.id.message))
                    .setMovementMethod(LinkMovementMethod.getInstance()));
        }
        return dialog;
    }

    private void answer(DialogButtonListener listener, int which) {
        if (listener != null) {
            listener.onClick(this, which);
        }
    }
}
