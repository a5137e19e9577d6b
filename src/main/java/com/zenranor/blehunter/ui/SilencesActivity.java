/*
 * Edits the current user's silence periods: an on/off switch and a list of Silence entries stored
 * in silenceTime.safeTimes. Each entry gets one inflated row in silenceContainer, added in list
 * order, so row i matches safeTimes.get(i). Adding and editing happen in SilenceAddOrEditActivity
 * with request codes 1 and 2, and their results update the list and rows at the same index. Any
 * change sets changed, and onPause then writes the switch, serializes silenceTime to JSON in
 * safeTime and saves the user.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import f.j.a.GuideParser;
import com.zenranor.blehunter.R;
import app.shared.core.util.StringUtils;
import app.shared.core.util.ToastUtils;
import com.zenranor.blehunter.entity.RepeatTime;
import com.zenranor.blehunter.entity.Silence;
import com.zenranor.blehunter.entity.SilenceTime;
import com.zenranor.blehunter.entity.User;
import app.shared.core.account.UserManager;

import java.util.ArrayList;

public class SilencesActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout silenceContainer;
    /**
     * The user from UserManager, edited in place and saved in onPause.
     */
    private User settings;
    /**
     * Save flag; onPause writes nothing unless it is set.
     */
    private boolean changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silences);
        setToolbarTitle(R.string.more_list_silence_time);
        settings = UserManager.getInstance().getUser();
        // With no user, no views are wired and the list stays empty.
        if (settings == null) return;
        // Guarantees a SilenceTime so that later code can read its fields without null checks.
        if (settings.silenceTime == null) settings.silenceTime = new SilenceTime();
        findViewById(R.id.tv_add_silence_time).setOnClickListener(this);
        silenceContainer = findViewById(R.id.ll_silence_time_container);

        initViews();
    }

    private void initViews() {
        CheckBox cb = findViewById(R.id.cb_silence_switch);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener is attached before the setChecked below, so restoring a stored
                // value that differs from the box's initial state also marks the screen changed.
                changed = true;
            }
        });
        cb.setChecked(settings.silenceTime.switchValue == 1);

        if (settings.silenceTime.safeTimes != null && !settings.silenceTime.safeTimes.isEmpty()) {
            int size = settings.silenceTime.safeTimes.size();
            // Rows are added in list order, which keeps row indices equal to list indices.
            for (int i = 0; i < size; i++) {
                final Silence silence = settings.silenceTime.safeTimes.get(i);
                addSilenceView(silence);
            }
        }
    }

    private void addSilenceView(final Silence silence) {
        View view = getLayoutInflater().inflate(R.layout.item_list_silence_time, null);
        bindSilenceView(silence, view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The inflated row has no parent, so its layout params are given here, with a medium top
        // margin.
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.edge_margin_medium);
        silenceContainer.addView(view, params);
    }

    private void bindSilenceView(final Silence silence, View view) {
        TextView tvName = (TextView) view.findViewById(R.id.tv_name);
        TextView tvTime = (TextView) view.findViewById(R.id.tv_time);
        TextView tvRepeat = (TextView) view.findViewById(R.id.tv_repeat);
        tvName.setText(silence.name);
        tvTime.setText(StringUtils.formatTimeRange(silence.startTime, silence.endTime));
        String repeatStr = "";
        // Only the first RepeatTime is shown; if there is none, the repeat text is empty.
        if (!silence.repeats.isEmpty()) {
            RepeatTime day = silence.repeats.get(0);
            // 127: all seven days of the week are set
            if (day.value == 127) {
                repeatStr = getString(R.string.settings_every_day);
            } else {
                String[] day_of_weeks = getResources().getStringArray(R.array.repeat_time_simple);
                // Any value other than 127 is formatted from the short day names.
                repeatStr = StringUtils.formatRepeatDays(day_of_weeks, day.value);
            }
        }
        tvRepeat.setText(repeatStr);
        // bindSilenceView also rebinds an existing row after an edit, so its click listener is
        // replaced with one that captures the new Silence.
        view.setOnClickListener(null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SilencesActivity.this, SilenceAddOrEditActivity.class);
                intent.putExtra("silence", silence);
                // The index is looked up when the row is clicked, so it follows earlier removals;
                // indexOf returns -1 if the entry is not found.
                intent.putExtra("index", settings.silenceTime.safeTimes.indexOf(silence));
                intent.putExtra("edit", true);
                startActivityForResult(intent, 2);
            }
        });
    }

    @Override
    protected void onPause() {
        if (changed) {
            CheckBox cb = findViewById(R.id.cb_silence_switch);
            // The switch is read from the checkbox at pause time, not from a stored value.
            settings.silenceTime.switchValue = cb.isChecked() ? 1 : 0;
            settings.safeTime = GuideParser.getGson().toJson(settings.silenceTime);
            UserManager.getInstance().saveUser(settings);
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add_silence_time:
                Intent intent = new Intent(this, SilenceAddOrEditActivity.class);
                // Request code 1 means add; onActivityResult tells add from edit by this code.
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    changed = true;
                    if (settings.silenceTime.safeTimes == null) settings.silenceTime.safeTimes = new ArrayList<>();
                    Silence silence = data.getParcelableExtra("silence");
                    settings.silenceTime.safeTimes.add(silence);
                    // Adding forces the switch on; the toast is shown only if it was off.
                    settings.silenceTime.switchValue = 1;//if added, set the switch on
                    CheckBox cb = findViewById(R.id.cb_silence_switch);
                    if (!cb.isChecked()) {
                        cb.setChecked(true);
                        ToastUtils.show(this, R.string.silence_open_tips);
                    }
                    // The new row is appended at the end, matching the list append above.
                    addSilenceView(silence);
                }
                break;
            case 2:
                if (resultCode != RESULT_OK) break;
                changed = true;
                int index = data.getIntExtra("index", -1);
                Silence st = data.getParcelableExtra("silence");
                // A missing index returns without touching the list or the rows.
                if (index == -1) return;
                settings.silenceTime.safeTimes.remove(index);
                // A null silence means the entry was deleted, so its row goes too. Otherwise the
                // edited entry is put back at the same index and row index is rebound in place: an
                // edit at index 2 replaces list element 2 and rebinds row 2.
                if (st == null) {
                    silenceContainer.removeViewAt(index);
                } else {
                    settings.silenceTime.safeTimes.add(index, st);
                    bindSilenceView(st, silenceContainer.getChildAt(index));
                }
                break;
        }
    }
}
