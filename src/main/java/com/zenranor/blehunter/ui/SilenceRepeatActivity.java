/*
 * Shows the day names from the silence_repeat string array as a checkable list and lets the user
 * choose which ones repeat. The starting selection comes from the repeat_time intent extra as a
 * bitmask. Each tap toggles a row, except that the last checked row cannot be unchecked.
 * checkedMask caches the mask after every tap, and Save rebuilds it from the attached rows and
 * returns it as repeat_time with RESULT_OK before closing.
 */
package com.zenranor.blehunter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.R;

import app.blehunter.core.ui.adapter.CheckableStringAdapter;
import app.blehunter.core.ui.widget.ItemClickHelper;
import app.common.base.ui.decoration.DividerItemDecoration;

public class SilenceRepeatActivity extends BaseActivity {

    public RecyclerView recyclerView;
    /**
     * Cached bitmask, seeded from repeat_time and refreshed after every tap; getCheckedMask starts
     * from it, which is how rows scrolled out of view keep their bits.
     */
    private int checkedMask;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_list);
        setToolbarTitle(R.string.silence_repeat);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        //add divider
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(lm);

        // Rows are cast to CheckedTextView here and in both helpers, so every row the adapter
        // creates must be one.
        recyclerView.addOnItemTouchListener(new ItemClickHelper(this, new ItemClickHelper.ItemClickListener() {
            @Override
            public void onItemClick(View childView, int position) {
                CheckedTextView view = (CheckedTextView) childView;
                boolean checked = view.isChecked();
                // the last checked day cannot be unchecked
                if(!(checked && hasSingleChecked())) {
                    view.setChecked(!checked);
                }
                // Refreshing right after the toggle stores the new bit before the row can be
                // recycled.
                checkedMask = getCheckedMask();
            }
        }));
        String[] days = getResources().getStringArray(R.array.silence_repeat);
        // A missing extra gives 0, so the cache starts with no bits set.
        int repeatTime = getIntent().getIntExtra("repeat_time", 0);
        checkedMask = repeatTime;
        CheckableStringAdapter adapter = new CheckableStringAdapter(days, repeatTime);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_save) {
            Intent intent = new Intent();
            // Recomputed from the rows on screen rather than taken from checkedMask alone, so the
            // returned mask matches what is visible.
            intent.putExtra("repeat_time", getCheckedMask());
            setResult(Activity.RESULT_OK, intent);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Bit i is set when the row at adapter position i is checked. For example, rows 0 and 2 checked
     * give 0b101 = 5. Rows that are not attached keep their last known state.
     */
    public int getCheckedMask() {
        int mask = checkedMask;
        int childCount = recyclerView.getChildCount();
        CheckedTextView view;
        int bit;
        int position;
        for (int i = 0; i < childCount; i++) {
            view = (CheckedTextView)recyclerView.getChildAt(i);
            position = recyclerView.getChildAdapterPosition(view);
            if(position == RecyclerView.NO_POSITION) {
                continue;
            }
            // Position 3, for example, gives bit 8; a checked row ORs it in, and an unchecked row
            // clears it with the complement.
            bit = 1 << position;
            if(view.isChecked()) {
                mask = mask | bit;
            } else {
                mask = mask & ~bit;
            }
        }
        return mask;
    }

    /**
     * Counts checked rows among attached children only and stops as soon as a second one is found;
     * true means exactly one attached row is checked, so checked rows scrolled out of view are not
     * counted.
     */
    public boolean hasSingleChecked() {
        int count = 0;
        int childCount = recyclerView.getChildCount();
        CheckedTextView view;
        for (int i = 0; i < childCount; i++) {
            view = (CheckedTextView)recyclerView.getChildAt(i);
            if(view.isChecked()) {
                count++;
            }
            if(count > 1) {
                return false;
            }
        }
        return count == 1;
    }
}
