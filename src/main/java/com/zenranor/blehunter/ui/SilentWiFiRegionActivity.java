/*
 * Lets the user name a silent Wi-Fi region passed in through the intent, then returns it with its
 * list index. On open, refreshViews shows the stored name, or shows the network SSID as a hint
 * when there is no name. Confirming trims the input, rejects names that are too long, falls back
 * to the SSID when the name is empty, and closes with the region as the result.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.zenranor.blehunter.db.entity.SilentWiFiRegion;
import com.zenranor.blehunter.R;

import app.shared.core.util.ToastUtils;
import app.shared.core.util.StringUtils;

public class SilentWiFiRegionActivity extends BaseActivity {
    public int index;
    public SilentWiFiRegion region;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_silent_wifi_region);
        setToolbarTitle(R.string.activity_title_silent_wifi_region);
        Intent intent = checkNotNull(getIntent());
        // The index is only carried through and sent back so the caller can replace the right
        // entry.
        this.index = checkNotNull(intent.getIntExtra("index", -1)).intValue();
        this.region = checkNotNull(intent.getParcelableExtra("silent_wifi_region"));
        refreshViews();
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
        // Covers a missing region so the save path below always has an object to fill.
        if (this.region == null) {
            this.region = new SilentWiFiRegion();
        }
        String trim = ((EditText) findViewById(R.id.edittext)).getText().toString().trim();
        // Names longer than 20, as measured by StringUtils.getByteLength, are refused. A toast
        // shows and the screen stays open.
        if (!TextUtils.isEmpty(trim) && StringUtils.getByteLength(trim) > 20) {
            ToastUtils.show(this, getString(R.string.nickname_length, new Object[]{20}));
            // Returning false leaves the activity open with the typed text intact.
            return false;
        }
        // An empty name falls back to the network's SSID
        if (TextUtils.isEmpty(trim) && !TextUtils.isEmpty(this.region.ssid)) {
            trim = this.region.ssid;
        }
        // The name may still end up empty when both the input and the SSID are empty.
        this.region.name = trim;
        Intent intent = new Intent();
        intent.putExtra("index", this.index);
        intent.putExtra("silent_wifi_region", this.region);
        setResult(-1, intent);
        // The result must be set before onBackPressed closes the activity; the super call's return
        // value is then passed back to the menu.
        onBackPressed();
        return super.onOptionsItemSelected(menuItem);
    }

    public final void refreshViews() {
        EditText editText = (EditText) findViewById(R.id.edittext);
        TextView textView = (TextView) findViewById(R.id.connected_hint);
        if (this.region != null) {
            // A hint rather than text is used, so an untouched field reads empty on save and takes
            // the SSID fallback.
            if (TextUtils.isEmpty(this.region.name) && !TextUtils.isEmpty(this.region.ssid)) {
                editText.setHint(this.region.ssid);
            } else {
                editText.setText(this.region.name);
            }
            if (TextUtils.isEmpty(this.region.ssid)) {
                textView.setText(getString(R.string.current_network_name_hint));
            } else {
                textView.setText(getString(R.string.connected_network, new Object[]{this.region.ssid}));
            }
        }
    }
}
