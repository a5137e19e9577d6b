/*
 * Loads a Silence2 from the intent, or creates one running from hour 22 to hour 7 on every day,
 * and shows it in a name field, two hour pickers and seven day check boxes. The edits are copied
 * back into the object only when the finish item is pressed. Repeat days are a bit mask with bit i
 * for the i-th day box.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.Silence2;

/**
 * Adds or edits one silent period of a GPS tracker (name, start and end hour, repeat days). With
 * "silence", "index" and "edit" it edits that period. It answers RESULT_OK with the period in
 * "silence" and its "index", or with the index alone when the period is deleted; left any other
 * way, it answers with no index.
 */
public class SilenceAddOrEdit2Activity extends BaseActivity {
    private Silence2 silence;
    private int index;
    private EditText nameText;
    private NumberPicker startPicker;
    private NumberPicker endPicker;
    /**
     * One box per bit of repeatDays, bit 0 for the first label of repeat_time_simple; that array
     * needs at least seven entries.
     */
    private final CheckBox[] dayBoxes = new CheckBox[7];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silence_add_or_edit2);
        setToolbarTitle(R.string.more_list_silence_time);
        silence = (Silence2) getIntent().getSerializableExtra("silence");
        if (silence == null) {
            silence = new Silence2();
            silence.startHour = 22;
            silence.endHour = 7;
            // 127 has all seven low bits set (binary 1111111), so every day box starts checked.
            silence.repeatDays = 127;
        }
        // -1 when not given, so a new period comes back with index -1.
        index = getIntent().getIntExtra("index", -1);
        // Set first so that backing out still hands the caller a non-null data intent; the delete
        // and finish paths replace it.
        setResult(RESULT_CANCELED, new Intent());

        nameText = findViewById(R.id.et_silence_name);
        nameText.setText(silence.name);
        startPicker = hourPicker(R.id.np_silence_start, silence.startHour);
        endPicker = hourPicker(R.id.np_silence_end, silence.endHour);
        String[] days = getResources().getStringArray(R.array.repeat_time_simple);
        LinearLayout dayRow = findViewById(R.id.ll_silence_days);
        for (int i = 0; i < dayBoxes.length; i++) {
            dayBoxes[i] = new CheckBox(this);
            dayBoxes[i].setText(days[i]);
            // For repeatDays 5 (binary 101), boxes 0 and 2 are checked.
            dayBoxes[i].setChecked((silence.repeatDays & (1 << i)) != 0);
            dayRow.addView(dayBoxes[i]);
        }
        View delete = findViewById(R.id.tv_silence_delete);
        // Delete shows only in edit mode, so a new period never returns through this path.
        delete.setVisibility(getIntent().getBooleanExtra("edit", false) ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("index", index));
            finish();
        });
    }

    private NumberPicker hourPicker(int id, int hour) {
        NumberPicker picker = findViewById(id);
        picker.setMinValue(0);
        picker.setMaxValue(23);
        // Both pickers cover hours 0 to 23, and each starts at the period's stored hour.
        picker.setValue(hour);
        return picker;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_finish, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_finish) {
            silence.name = nameText.getText().toString().trim();
            silence.startHour = startPicker.getValue();
            silence.endHour = endPicker.getValue();
            // The mask is rebuilt from zero, so unchecked boxes clear their bit; with boxes 0 and
            // 6 checked it becomes 1 + 64 = 65.
            silence.repeatDays = 0;
            for (int i = 0; i < dayBoxes.length; i++) {
                silence.repeatDays |= dayBoxes[i].isChecked() ? 1 << i : 0;
            }
            // The edited object goes back together with the index it came with, -1 for a new
            // period.
            setResult(RESULT_OK, new Intent().putExtra("silence", silence).putExtra("index", index));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
