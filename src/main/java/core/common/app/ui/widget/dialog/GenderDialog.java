package core.common.app.ui.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ui.fragment.dialog.BaseDialog;

/**
 * Asks for the gender, 1 female or 2 male, with the current one checked. The screen showing it,
 * an OnGenderSelectedListener, hears the choice and closes the dialog.
 */
public class GenderDialog extends BaseDialog {

    public interface OnGenderSelectedListener {
        void onGenderSelected(GenderDialog dialog, int gender);
    }

    private OnGenderSelectedListener listener;

    public static GenderDialog create(Activity activity, int gender) {
        GenderDialog dialog = new GenderDialog();
        Bundle args = new Bundle();
        args.putInt("gender", gender);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = context instanceof OnGenderSelectedListener ? (OnGenderSelectedListener) context : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] genders = {getString(R.string.gender_female), getString(R.string.gender_male)};
        return new AlertDialog.Builder(requireContext())
                .setSingleChoiceItems(genders, requireArguments().getInt("gender") - 1, (d, which) -> {
                    if (listener != null) {
                        listener.onGenderSelected(this, which + 1);
                    }
                })
                .create();
    }

    /** Lets go of the screen once the choice is handled. */
    public void cleanUp() {
        listener = null;
    }
}
