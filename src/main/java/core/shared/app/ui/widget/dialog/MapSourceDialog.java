/*
 * Shows a bottom dialog with three map-source rows and a cancel row, and any click closes it. A
 * click on a source row first reports the clicked row's id resource name, with an empty bundle.
 */
package core.shared.app.ui.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenranor.blehunter.R;

import lib.common.app.ui.dialog.progress.DialogHelper;

/**
 * Where maps come from: the default source, AMap or Google. The choice goes to the result
 * listener as "map_source_1", "map_source_2" or "map_source_3".
 */
public class MapSourceDialog extends DialogHelper implements View.OnClickListener {

    public static MapSourceDialog newInstance() {
        return new MapSourceDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_map_source, container, false);
        view.findViewById(R.id.map_source_1).setOnClickListener(this);
        view.findViewById(R.id.map_source_2).setOnClickListener(this);
        view.findViewById(R.id.map_source_3).setOnClickListener(this);
        view.findViewById(R.id.map_source_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.map_source_cancel && mBottomListTypeListener != null) {
            // The key is the resource entry name of the view id, so renaming an id in the layout
            // changes what the listener receives.
            mBottomListTypeListener.onDialogInput(getResources().getResourceEntryName(v.getId()), new Bundle());
        }
        // Allowing state loss keeps a click that arrives after the activity saved its state from
        // throwing.
        dismissAllowingStateLoss();
    }
}
