/*
 * Shows a map place's title and coordinates in an AlertDialog built from the fragment's arguments,
 * with one OK button.
 */
package app.hunter.core.ui.map.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.zenranor.blehunter.ui.fragment.dialog.BaseDialog;

import java.util.Locale;

/**
 * The details of a place on the map: its title and its coordinates. Arguments "title",
 * "latitude" and "longitude".
 */
public class MarkerInfoDialog extends BaseDialog {

    public static MarkerInfoDialog newInstance(Bundle args) {
        MarkerInfoDialog dialog = new MarkerInfoDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void show(FragmentManager manager) {
        // Tagged with the simple class name, "MarkerInfoDialog".
        show(manager, getClass().getSimpleName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // requireArguments throws when newInstance got no bundle; a missing title shows no title,
        // and missing coordinates read as 0.0. Locale.US keeps a decimal point, so 48.1 and 11.5
        // become "48.100000, 11.500000".
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setMessage(String.format(Locale.US, "%.6f, %.6f", args.getDouble("latitude"), args.getDouble("longitude")))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
