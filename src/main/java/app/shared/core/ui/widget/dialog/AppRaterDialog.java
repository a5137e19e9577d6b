package app.shared.core.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.zenranor.blehunter.R;

import app.shared.core.util.PermissionUtils;

/**
 * Asks the user to rate the app: rate opens the app's store page, feedback the feedback page with
 * the phone and app filled in, later just closes.
 */
public class AppRaterDialog extends RatingDialog {

    public static AppRaterDialog newInstance() {
        return new AppRaterDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        return new AlertDialog.Builder(context)
                .setTitle(R.string.rating_title)
                .setMessage(R.string.rating_message)
                .setPositiveButton(R.string.rating_rate, (d, which) -> PermissionUtils.openAppPage(context))
                .setNeutralButton(R.string.rating_feedback, (d, which) ->
                        PermissionUtils.openFeedback(context, PermissionUtils.getFeedbackContent(context)))
                .setNegativeButton(R.string.update_later, null)
                .create();
    }
}
