/*
 * Edits one silent period handed in through the launching intent and returns it with its list
 * index when the user confirms. A name dialog, a time-range picker and a separate repeat-selection
 * screen each write into the shared silentPeriod object and update their matching label. The
 * repeat mask is also kept in repeatTime, which is seeded from the period in refreshViews and
 * replaced by whatever the repeat screen returns. A result is set only when isInputValid passes:
 * the name must be non-empty, the times must not both be 0, and repeatTime must be non-zero.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenranor.blehunter.db.entity.SilentPeriod;
import com.zenranor.blehunter.R;

import lib.app.core.ui.widget.dialog.DialogButtonListener;
import com.zenranor.blehunter.ui.fragment.dialog.InputTextDialog;
import lib.app.core.ui.widget.dialog.TimePickerDialog;
import app.shared.core.util.StringUtils;
import app.shared.core.util.ToastUtils;
import androidx.fragment.app.DialogFragment;

public class SilentPeriodActivity extends BaseActivity implements View.OnClickListener, DialogButtonListener {
    /**
     * Position of the period in the caller's list, sent back unchanged so the caller knows which
     * entry to replace; -1 when the intent carries none.
     */
    public int index;
    /**
     * Working copy of the weekday bit mask; it is what the repeat screen receives, what repeatText
     * renders and what isInputValid checks.
     */
    public int repeatTime;
    public SilentPeriod silentPeriod;

    @Override
    public void onClick(DialogFragment dialog, int i) {
        // Dialog results are told apart by the tag each dialog was shown with in onClick(View).
        String tag = dialog.getTag();
        if (tag.equals("input_name")) {
            silentPeriod.name = ((InputTextDialog) dialog).getInputText();
            ((TextView) findViewById(R.id.textview)).setText(silentPeriod.name);
        } else if (tag.equals("set_time")) {
            TimePickerDialog absTimeDialog = (TimePickerDialog) dialog;
            String startTime = absTimeDialog.getStartTime();
            String endTime = absTimeDialog.getEndTime();
            // The picker's strings become two ints in the stored form; the label shows the raw
            // strings joined by "--".
            int[] range = StringUtils.parseTimeRange(startTime, endTime);
            silentPeriod.startTime = range[0];
            silentPeriod.endTime = range[1];
            ((TextView) findViewById(R.id.textviewstartAndendTime)).setText(startTime + "--" + endTime);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches launchForResult in onClick(View); -1 is the platform's RESULT_OK.
        if (requestCode == 1 && resultCode == -1 && data != null) {
            this.repeatTime = data.getIntExtra("repeat_time", 0);
            int i = this.repeatTime;
            // A returned 0 still clears repeatTime, so isInputValid will then refuse the entry,
            // but repeatMask keeps its earlier value.
            if (i != 0) {
                silentPeriod.repeatMask = i;
            }
            ((TextView) findViewById(R.id.repeattime)).setText(repeatText());
        }
    }

    @Override
    public void onBackPressed() {
        // When the input is invalid, isInputValid shows a toast, no result is set, and the
        // activity still closes.
        if (isInputValid()) {
            Intent intent = new Intent();
            intent.putExtra("index", index);
            intent.putExtra("silent_period", silentPeriod);
            setResult(-1, intent);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.createSilencePeriod) {
            InputTextDialog.create(this, silentPeriod.name, this, 20).show(this, "input_name");
        } else if (id == R.id.time) {
            SilentPeriod silenceTime = silentPeriod;
            String[] times = StringUtils.toTimeStrings(silenceTime.startTime, silenceTime.endTime);
            // With no stored range the picker gets two null strings.
            if (times == null) {
                times = new String[2];
            }
            TimePickerDialog.newInstance(this, getString(R.string.silent_time_title), times[0], times[1], this).show(this, "set_time");
        } else if (id == R.id.repeat) {
            Intent intent = new Intent(this, SilenceRepeatActivity.class);
            intent.putExtra("repeat_time", repeatTime);
            launchForResult(intent, 1);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_silent_period);
        setToolbarTitle(R.string.activity_title_silent_period);
        Intent intent = checkNotNull(getIntent());
        this.index = checkNotNull(intent.getIntExtra("index", -1)).intValue();
        this.silentPeriod = checkNotNull(intent.getParcelableExtra("silent_period"));
        // Must run after silentPeriod is assigned, because refreshViews reads it.
        bindListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.top_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.done) {
            return super.onOptionsItemSelected(menuItem);
        }
        // An invalid entry keeps the screen open; a valid one sets the result here, and
        // onBackPressed validates and sets it again before closing.
        if (isInputValid()) {
            Intent intent = new Intent();
            intent.putExtra("index", this.index);
            intent.putExtra("silent_period", this.silentPeriod);
            setResult(-1, intent);
            onBackPressed();
        }
        return true;
    }

    // 31 = Mon-Fri, 96 = Sat+Sun, 127 = every day; other masks list the single days
    public final String repeatText() {
        // The three named masks are bit sets, 1+2+4+8+16 = 31, 32+64 = 96 and all seven bits =
        // 127; an unset mask of 0 gives an empty label.
        return this.repeatTime == 0 ? "" : repeatTime == 31 ? getString(R.string.weekdays) : repeatTime == 96 ? getString(R.string.weekends) : repeatTime == 127 ? getString(R.string.every_day) : StringUtils.formatRepeatDays(getResources().getStringArray(R.array.repeat_state), repeatTime);
    }

    public final void bindListeners() {
        findViewById(R.id.createSilencePeriod).setOnClickListener(this);
        findViewById(R.id.time).setOnClickListener(this);
        findViewById(R.id.repeat).setOnClickListener(this);
        refreshViews();
    }

    /**
     * The checks run in order, so only the first missing item gets a toast. A period whose start
     * and end are both 0 counts as not set.
     */
    public final boolean isInputValid() {
        if (TextUtils.isEmpty(silentPeriod.name)) {
            ToastUtils.show(this, R.string.enter_name_for_silence_period);
            return false;
        } else if (silentPeriod.startTime == 0 && silentPeriod.endTime == 0) {
            ToastUtils.show(this, R.string.select_time_for_silence_period);
            return false;
        } else if (repeatTime != 0) {
            return true;
        } else {
            ToastUtils.show(this, R.string.select_repeat_for_silence_period);
            return false;
        }
    }

    public final void refreshViews() {
        TextView textView = (TextView) findViewById(R.id.textview);
        TextView textView2 = (TextView) findViewById(R.id.textviewstartAndendTime);
        TextView textView3 = (TextView) findViewById(R.id.repeattime);
        // An empty name leaves the layout's default text in place.
        if (!TextUtils.isEmpty(silentPeriod.name)) {
            textView.setText(silentPeriod.name);
        }
        SilentPeriod silenceTime = silentPeriod;
        textView2.setText(StringUtils.formatTimeRange(silenceTime.startTime, silenceTime.endTime));
        // Loads the stored mask into repeatTime before repeatText reads it.
        this.repeatTime = this.silentPeriod.repeatMask;
        textView3.setText(repeatText());
    }
}
