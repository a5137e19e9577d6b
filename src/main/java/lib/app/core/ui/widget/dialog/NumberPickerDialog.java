/*
 * Shows a NumberPicker over indices 0 to n-1, labelled with the option strings. OK passes the
 * button to the listener, and getValue maps the picker's index back to its option string.
 */
package lib.app.core.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.zenranor.blehunter.ui.fragment.dialog.BaseDialog;

import java.util.Arrays;

/**
 * Picks one of a list of values, starting at the current one. The listener hears the confirm
 * button and reads the value with getValue.
 */
public class NumberPickerDialog extends BaseDialog {

    private CharSequence title;
    private String current;
    private String[] options;
    private DialogButtonListener listener;
    private NumberPicker picker;

    public static NumberPickerDialog newInstance(Context context, int titleRes, String current, String[] options,
                                                 DialogButtonListener listener) {
        NumberPickerDialog dialog = new NumberPickerDialog();
        dialog.title = context.getString(titleRes);
        dialog.current = current;
        dialog.options = options;
        dialog.listener = listener;
        // The arguments duplicate the fields so that a recreated instance, whose fields start
        // empty, can rebuild in onCreateDialog. The listener cannot be stored and falls back to
        // the activity.
        Bundle args = new Bundle();
        args.putCharSequence("title", dialog.title);
        args.putString("current", current);
        args.putStringArray("options", options);
        dialog.setArguments(args);
        return dialog;
    }

    public String getValue() {
        // Needs onCreateDialog to have run, since picker is set there.
        return options[picker.getValue()];
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (listener == null && getActivity() instanceof DialogButtonListener) {
            listener = (DialogButtonListener) getActivity();
        }
        if (options == null && getArguments() != null) {
            title = getArguments().getCharSequence("title");
            current = getArguments().getString("current");
            options = getArguments().getStringArray("options");
        }
        picker = new NumberPicker(requireContext());
        picker.setMinValue(0);
        // options must hold at least one value for this range to be valid.
        picker.setMaxValue(options.length - 1);
        picker.setDisplayedValues(options);
        picker.setWrapSelectorWheel(false);
        // indexOf gives -1 for a current value not in the list, which clamps to the first option:
        // with {"5","10","30"}, "10" starts at index 1 and "15" at 0.
        picker.setValue(Math.max(0, Arrays.asList(options).indexOf(current)));
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    // which here is DialogInterface.BUTTON_POSITIVE; cancel closes the dialog
                    // without calling the listener.
                    if (listener != null) listener.onClick(this, which);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
