/*
 * Lists every AppLanguage by display name as single choices and checks the entry equal to the
 * current name. Taps only update the held choice; OK then calls the listener with BUTTON_POSITIVE
 * so it can read that choice.
 */
package core.shared.app.ui.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ui.fragment.dialog.BaseDialog;

import core.shared.app.model.AppLanguage;
import lib.app.core.ui.widget.dialog.DialogButtonListener;

/**
 * The app's languages to choose from, the current one checked. OK tells the listener, which reads
 * the choice with getSelectedLanguage (a display name of AppLanguage).
 */
public class LanguageDialog extends BaseDialog {

    private static final String KEY_SELECTED = "selected";

    private String selected;
    private DialogButtonListener listener;

    public static LanguageDialog newInstance(Activity activity, String current, DialogButtonListener listener) {
        LanguageDialog dialog = new LanguageDialog();
        // The current name and the listener live only in fields, not in arguments, so a recreated
        // dialog gets them only through saved state and the activity fallback below.
        dialog.selected = current;
        dialog.listener = listener;
        return dialog;
    }

    public String getSelectedLanguage() {
        return selected;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_SELECTED, selected);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the last tapped or initial name, which a freshly recreated instance has
            // lost.
            selected = savedInstanceState.getString(KEY_SELECTED, selected);
        }
        if (listener == null && getActivity() instanceof DialogButtonListener) {
            listener = (DialogButtonListener) getActivity();
        }
        AppLanguage[] languages = AppLanguage.values();
        String[] names = new String[languages.length];
        // Stays -1, leaving no row checked, when no display name equals selected, for example when
        // it is null.
        int checked = -1;
        for (int i = 0; i < languages.length; i++) {
            names[i] = languages[i].getDisplayName();
            if (names[i].equals(selected)) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.setting_language)
                .setSingleChoiceItems(names, checked, (d, which) -> selected = names[which])
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null) {
                        listener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                    }
                })
                .create();
    }
}
