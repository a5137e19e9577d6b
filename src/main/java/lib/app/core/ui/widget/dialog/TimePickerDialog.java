/*
 * Builds two stacked 24-hour TimePickers from "HH:mm" strings and reads them back in the same
 * form. The confirm button only notifies the listener, which then calls the getters while the
 * pickers exist. Start and end come from newInstance's fields, then the arguments, then saved
 * state, each later source overriding the earlier one.
 */
package lib.app.core.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.zenranor.blehunter.ui.fragment.dialog.BaseDialog;

import app.shared.core.util.StringUtils;

import java.util.Locale;

/**
 * Picks a daily time range: a start and an end time, each "HH:mm". The listener hears the confirm
 * button and reads the times with getStartTime and getEndTime.
 */
public class TimePickerDialog extends BaseDialog {

    private String title;
    private String start;
    private String end;
    private DialogButtonListener listener;
    private TimePicker startPicker;
    private TimePicker endPicker;

    public static TimePickerDialog newInstance(Context context, String title, String start, String end,
                                               DialogButtonListener listener) {
        TimePickerDialog dialog = new TimePickerDialog();
        // Arguments carry the strings across recreation; the listener cannot be carried, so
        // onCreateDialog falls back to an activity that implements the interface.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("start", start);
        args.putString("end", end);
        dialog.setArguments(args);
        dialog.title = title;
        dialog.start = start;
        dialog.end = end;
        dialog.listener = listener;
        return dialog;
    }

    public String getStartTime() {
        // Like getEndTime, this needs onCreateDialog to have created the pickers.
        return format(startPicker);
    }

    public String getEndTime() {
        return format(endPicker);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (listener == null && getActivity() instanceof DialogButtonListener) {
            listener = (DialogButtonListener) getActivity();
        }
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            start = args.getString("start");
            end = args.getString("end");
        }
        // Saved picker times override the arguments, so an edited but unconfirmed range survives
        // rotation.
        if (savedInstanceState != null) {
            start = savedInstanceState.getString("start", start);
            end = savedInstanceState.getString("end", end);
        }
        LinearLayout pickers = new LinearLayout(requireContext());
        pickers.setOrientation(LinearLayout.VERTICAL);
        startPicker = picker(start);
        endPicker = picker(end);
        pickers.addView(startPicker);
        pickers.addView(endPicker);
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setView(pickers)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null) listener.onClick(this, which);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before onCreateDialog the pickers are null and nothing is saved, so the argument values
        // are used.
        if (startPicker != null && endPicker != null) {
            outState.putString("start", getStartTime());
            outState.putString("end", getEndTime());
        }
    }

    /** A 24-hour picker set to "HH:mm" (null leaves it at 00:00). */
    private TimePicker picker(String time) {
        TimePicker picker = new TimePicker(requireContext());
        picker.setIs24HourView(true);
        // The first element is taken as seconds since midnight: 30600 gives hour 8 and minute 30
        // (1800 left over, divided by 60).
        int seconds = time == null ? 0 : StringUtils.parseTimeRange(time, time)[0];
        picker.setHour(seconds / 3600);
        picker.setMinute(seconds % 3600 / 60);
        return picker;
    }

    private static String format(TimePicker picker) {
        // Locale.US keeps ASCII digits whatever the device locale, and %02d pads, so 8:05 becomes
        // "08:05".
        return String.format(Locale.US, "%02d:%02d", picker.getHour(), picker.getMinute());
    }
}
