/*
 * Edits a Silence in place: the name through InputTextDialog, the time range through
 * TimePickerDialog and the repeat days through SilenceRepeatActivity. Each answer updates its
 * field, then refreshViews redraws the three labels. Only the first entry of repeats is read or
 * written, so an empty list gets one RepeatTime before anything reads it. Times are seconds from
 * midnight, converted to and from text by StringUtils, and edits reach the caller only through
 * done.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.RepeatTime;
import com.zenranor.blehunter.entity.Silence;
import com.zenranor.blehunter.ui.fragment.dialog.InputTextDialog;

import app.shared.core.util.StringUtils;
import lib.app.core.ui.widget.dialog.DialogButtonListener;
import lib.app.core.ui.widget.dialog.TimePickerDialog;

import java.util.UUID;

/**
 * Adds or edits one of the user's alert-silence periods ("silence", with "edit" and its "index"):
 * its name, start and end time and the weekdays it repeats on. Done returns the period under
 * "silence" with the same "index"; delete returns the index with no period.
 */
public class SilenceAddOrEditActivity extends BaseActivity implements View.OnClickListener, DialogButtonListener {
    private Silence silence;
    /**
     * -1 when not given; it is passed back unchanged with either result.
     */
    private int index;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silence_add_or_edit);
        setToolbarTitle(R.string.activity_title_silent_period);
        index = getIntent().getIntExtra("index", -1);
        silence = getIntent().getParcelableExtra("silence");
        if (silence == null) {
            // a new period: 22:00 to 07:00, every day
            silence = new Silence();
            // A new period gets a random uuid here; an edited one keeps its own.
            silence.uuid = UUID.randomUUID().toString();
            // Seconds since midnight: 22 * 3600 = 79200 and 7 * 3600 = 25200.
            silence.startTime = 22 * 3600;
            silence.endTime = 7 * 3600;
        }
        // refreshViews, the repeat click and onActivityResult all read repeats.get(0), so the list
        // needs an entry before any of them run.
        if (silence.repeats.isEmpty()) {
            silence.repeats.add(new RepeatTime());
        }
        findViewById(R.id.createSilencePeriod).setOnClickListener(this);
        findViewById(R.id.time).setOnClickListener(this);
        findViewById(R.id.repeat).setOnClickListener(this);
        View delete = findViewById(R.id.delete);
        // Delete is hidden unless "edit" is true, so a new period cannot be deleted.
        delete.setVisibility(getIntent().getBooleanExtra("edit", false) ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(this);
        refreshViews();
    }

    private void refreshViews() {
        ((TextView) findViewById(R.id.textview)).setText(silence.name);
        ((TextView) findViewById(R.id.textviewstartAndendTime)).setText(StringUtils.formatTimeRange(silence.startTime, silence.endTime));
        // 127, all seven day bits, shows as every day; any other mask is spelled out using the
        // repeat_state names.
        int days = silence.repeats.get(0).value;
        ((TextView) findViewById(R.id.repeattime)).setText(days == 127 ? getString(R.string.every_day)
                : StringUtils.formatRepeatDays(getResources().getStringArray(R.array.repeat_state), days));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.createSilencePeriod) {
            // The answer comes back through onClick(DialogFragment, int), which tells it apart by
            // this tag.
            InputTextDialog.create(this, silence.name, this, 20).show(this, "input_name");
        } else if (id == R.id.time) {
            String[] times = StringUtils.toTimeStrings(silence.startTime, silence.endTime);
            // Answers come to the same onClick(DialogFragment, int) and are recognised there by
            // not having the name dialog's tag.
            TimePickerDialog.newInstance(this, getString(R.string.silent_time_title), times[0], times[1], this).show(this, "set_time");
        } else if (id == R.id.repeat) {
            // Request code 1 is the one onActivityResult checks; the mask goes out under
            // repeat_time and comes back under the same key.
            launchForResult(new Intent(this, SilenceRepeatActivity.class).putExtra("repeat_time", silence.repeats.get(0).value), 1);
        } else if (id == R.id.delete) {
            setResult(RESULT_OK, new Intent().putExtra("index", index));
            finish();
        }
    }

    @Override
    public void onClick(DialogFragment dialog, int which) {
        // Any dialog not tagged input_name is treated as the time picker, the only other dialog
        // this screen opens.
        if ("input_name".equals(dialog.getTag())) {
            silence.name = ((InputTextDialog) dialog).getInputText();
        } else {
            TimePickerDialog times = (TimePickerDialog) dialog;
            // The range comes back with the start at index 0 and the end at index 1, in the
            // seconds form that the fields store.
            int[] range = StringUtils.parseTimeRange(times.getStartTime(), times.getEndTime());
            silence.startTime = range[0];
            silence.endTime = range[1];
        }
        // Each change from either dialog is redrawn at once.
        refreshViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // If the answer lacks repeat_time, 127, every day, is stored.
            silence.repeats.get(0).value = data.getIntExtra("repeat_time", 127);
            refreshViews();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.top_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            // The caller gets the edited object along with the index it sent.
            setResult(RESULT_OK, new Intent().putExtra("index", index).putExtra("silence", silence));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
