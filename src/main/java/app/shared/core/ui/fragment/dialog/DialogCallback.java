package app.shared.core.ui.fragment.dialog;

import androidx.fragment.app.DialogFragment;

/**
 * Hears that a dialog has gone away, whether cancelled or closed by one of its buttons.
 */
public interface DialogCallback {
    void onDialogCancel(DialogFragment dialog);
}
