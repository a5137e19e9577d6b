package lib.app.core.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.ui.fragment.dialog.BaseDialog;

import java.util.Locale;

/**
 * Asks for a daily time range: a start and an end time, each "HH:mm". The listener hears the
 * confirm button and reads the times with getStartTime and getEndTime.
 */
@SuppressWarnings("deprecation") // the hour and minute calls of API 21
public class TimePickerDialog extends BaseDialog {

    private String title;
    private String startTime;
    private String endTime;
    private DialogButtonListener listener;
    private TimePicker startPicker;
    private TimePicker endPicker;

    /** A null start or end time shows 00:00. */
    public static TimePickerDialog newInstance(Context context, String title, String startTime, String endTime, DialogButtonListener listener) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.title = title;
        dialog.startTime = startTime;
        dialog.endTime = endTime;
        dialog.listener = listener;
        return dialog;
    }

    public String getStartTime() {
        return format(startPicker);
    }

    public String getEndTime() {
        return format(endPicker);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(requireContext(), R.layout.dialog_time_range, null);
        startPicker = init(view.findViewById(R.id.start_time), startTime);
        endPicker = init(view.findViewById(R.id.end_time), endTime);
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onClick(this, which))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private static TimePicker init(TimePicker picker, String time) {
        picker.setIs24HourView(true);
        String[] parts = time == null ? new String[]{"0", "0"} : time.trim().split(":");
        picker.setCurrentHour(Integer.parseInt(parts[0].trim()));
        picker.setCurrentMinute(Integer.parseInt(parts[1].trim()));
        return picker;
    }

    private static String format(TimePicker picker) {
        return String.format(Locale.US, "%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
    }
}
