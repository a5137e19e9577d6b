/*
 * Shows a three-entry list dialog and reports the picked entry to a listener as a fixed tag string
 * with an empty Bundle. The listener comes from setListener, or else from the host activity when
 * it implements OnDialogInputListener. With neither, a pick only closes the dialog. Cancel closes
 * it without a report.
 */
package app.shared.core.ui.dialog.common;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ui.fragment.dialog.BaseDialog;

/**
 * The ways to share a tag: invite by e-mail (tag "invite_share_1"), by phone ("invite_share_2"),
 * or look for a share ("invite_share_3"). The listener hears the chosen tag.
 */
public class ActionSheet extends BaseDialog {

    /**
     * Read by list position, so the order must match the items built in onCreateDialog: position 1
     * reports "invite_share_2".
     */
    private static final String[] TAGS = {"invite_share_1", "invite_share_2", "invite_share_3"};

    private OnDialogInputListener listener;

    public static ActionSheet newInstance() {
        return new ActionSheet();
    }

    public ActionSheet setListener(OnDialogInputListener listener) {
        this.listener = listener;
        return this;
    }

    public void show(FragmentManager manager) {
        show(manager, "action_sheet");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A listener from setListener takes priority. The activity fallback covers a recreated
        // fragment, whose fields start out empty.
        if (listener == null && getActivity() instanceof OnDialogInputListener) {
            listener = (OnDialogInputListener) getActivity();
        }
        String[] items = {getString(R.string.share_invite_email), getString(R.string.share_invite_phone),
                getString(R.string.share_look_for)};
        return new AlertDialog.Builder(requireContext())
                .setItems(items, (d, which) -> {
                    if (listener != null) {
                        listener.onDialogInput(TAGS[which], new Bundle());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
