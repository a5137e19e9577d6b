package lib.app.core.ui.widget.dialog;

import androidx.fragment.app.DialogFragment;

/**
 * Hears a button of the app's dialogs: which is DialogInterface.BUTTON_POSITIVE, _NEGATIVE or
 * _NEUTRAL.
 */
public interface DialogButtonListener {
    void onClick(DialogFragment dialog, int which);
}
