/*
 * Lets the user name a SilentGPSRegion received from the map screen and shows its address. Save
 * trims the entered name, rejects it when it exceeds 20 bytes, stores it in the region and returns
 * the region with the unchanged index as RESULT_OK extras before closing.
 */
package com.zenranor.blehunter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.SilentGPSRegion;

import app.shared.core.util.ToastUtils;
import app.shared.core.util.StringUtils;

public class SilentGPSRegionNameActivity extends BaseActivity {

    public int regionIndex;
    public SilentGPSRegion region;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silent_gps_name);
        setToolbarTitle(R.string.silent_region);

        Intent intent = checkNotNull(getIntent());
        // -1 comes through when a new region is being added; it is only passed back.
        regionIndex = checkNotNull(intent.getIntExtra("index", -1));
        region = checkNotNull(intent.getParcelableExtra("silent_gps_region"));
        populateFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_save) {
            if(region == null) {
                region = new SilentGPSRegion();
            }
            EditText nameText = findViewById(R.id.name);
            String name = nameText.getText().toString().trim();
            // The limit counts bytes via StringUtils.getByteLength, not characters, so names with
            // multibyte characters reach 20 sooner. An empty name is allowed. Returning false
            // keeps the screen open.
            if(!TextUtils.isEmpty(name) && StringUtils.getByteLength(name) > 20) {
                // 20 is the format argument, so the message shows the same limit that was checked.
                String errorMsg = getString(R.string.error_name_too_long, 20);
                ToastUtils.show(this, errorMsg);
                return false;
            }
            region.name = name;
            Intent intent = new Intent();
            intent.putExtra("index", regionIndex);
            intent.putExtra("silent_gps_region", region);
            setResult(Activity.RESULT_OK, intent);
            onBackPressed();
        }
        // Reached after a successful save as well, but never after a rejected name, since that
        // path returns false.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the views from region: an empty name leaves the field blank with a hint, and an empty
     * address leaves the address view as the layout defines it.
     */
    public final void populateFields() {
        EditText nameText = findViewById(R.id.name);
        TextView addressText = findViewById(R.id.address);
        if(region != null) {
            if(TextUtils.isEmpty(region.name)) {
                nameText.setHint(R.string.hint_region_name);
            }else {
                nameText.setText(region.name);
            }
            if(!TextUtils.isEmpty(region.address)) {
                addressText.setText(region.address);
            }
        }

    }
}
