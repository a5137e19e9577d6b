package app.shared.core.ui.widget.dialog;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;

import com.zenranor.blehunter.ui.fragment.dialog.BaseDialog;

/**
 * Base of the rating dialog: tells its listener when it goes away, however it was closed.
 */
public class RatingDialog extends BaseDialog {

    public interface OnDismissListener {
        void onDismiss();
    }

    private OnDismissListener listener;

    public void setListener(OnDismissListener listener) {
        this.listener = listener;
    }

    public void show(FragmentManager manager) {
        show(manager, getClass().getSimpleName());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
