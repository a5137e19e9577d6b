/*
 * Bottom dialog offering three kinds of silent mode plus a cancel row; a click on any of the four
 * closes it and, for a kind, passes that kind's key to the listener inherited from DialogHelper.
 */
package app.blehunter.core.ui.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenranor.blehunter.R;

import lib.common.app.ui.dialog.progress.DialogHelper;

/**
 * Asks which kind of silent mode to add: a GPS region ("silent_mode_1"), a Wi-Fi region
 * ("silent_mode_2") or a time period ("silent_mode_3"), the key the listener is told.
 */
public class ModePickerDialog extends DialogHelper implements View.OnClickListener {

    public static ModePickerDialog newInstance() {
        return new ModePickerDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_silent_mode_picker, container, false);
        view.findViewById(R.id.silent_mode_1).setOnClickListener(this);
        view.findViewById(R.id.silent_mode_2).setOnClickListener(this);
        view.findViewById(R.id.silent_mode_3).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any other view, here the cancel row, yields null, so that click only closes the dialog.
        String key = id == R.id.silent_mode_1 ? "silent_mode_1" : id == R.id.silent_mode_2 ? "silent_mode_2"
                : id == R.id.silent_mode_3 ? "silent_mode_3" : null;
        dismissAllowingStateLoss();
        // The dialog is dismissed first, so the listener runs while the dialog is already leaving;
        // with no listener set, a choice is dropped, and the second argument is always null.
        if (key != null && mBottomListTypeListener != null) {
            mBottomListTypeListener.onDialogInput(key, null);
        }
    }
}
