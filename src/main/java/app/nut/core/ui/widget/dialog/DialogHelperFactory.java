/*
 * Builds the bottom list of silent durations. A tap on a duration passes the tapped view's
 * resource entry name and an empty Bundle to the listener inherited from DialogHelper, then closes
 * the list, while cancel only closes it.
 */
package app.nut.core.ui.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenranor.blehunter.R;

import lib.common.app.ui.dialog.progress.DialogHelper;

/**
 * The bottom list of how long a tag stays silent: 30 minutes, 1, 2, 4 or 6 hours. The choice goes
 * to the result listener as "temp_silent_time_1", "_2", "_3", "_4" or "_6".
 */
public class DialogHelperFactory {

    public static DialogHelper create() {
        return new SilentTimeDialog();
    }

    public static class SilentTimeDialog extends DialogHelper implements View.OnClickListener {
        /**
         * Clicks are wired in this order, but the keys come from each id's entry name, so renaming
         * an id in the layout changes the key the listener gets.
         */
        private static final int[] CHOICES = {R.id.temp_silent_time_1, R.id.temp_silent_time_2,
                R.id.temp_silent_time_3, R.id.temp_silent_time_4, R.id.temp_silent_time_6};

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_temp_silent_time, container, false);
            for (int id : CHOICES) {
                view.findViewById(id).setOnClickListener(this);
            }
            view.findViewById(R.id.temp_silent_time_cancel).setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() != R.id.temp_silent_time_cancel && mBottomListTypeListener != null) {
                // For example, a tap on R.id.temp_silent_time_4 sends "temp_silent_time_4".
                mBottomListTypeListener.onDialogInput(getResources().getResourceEntryName(v.getId()), new Bundle());
            }
            dismissAllowingStateLoss();
        }
    }
}
