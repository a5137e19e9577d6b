/*
 * Map screen for viewing or drawing a safe region. The intent's "edit" flag chooses whether it
 * opens for drawing, with Next shown, or read-only, with Edit shown. Next locks the map region,
 * copies it into the SafeRegion and opens InputNameActivity. An OK result from that screen is
 * passed on unchanged as this activity's result, and then the activity finishes. Like
 * SetFindRegionActivity, it sets up the base class before calling super.onCreate.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.Region;
import com.zenranor.blehunter.entity.SafeRegion;

public class SetSafeRegionActivity extends BaseMapRegionActivity implements BaseMapRegionActivity.RegionListener {
    private Menu menu;
    private boolean editMode;
    private SafeRegion region;
    private final int requestCode = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            region = intent.getParcelableExtra("safe_region");
        }
        if (region != null) {
            setRegion(region.address, region.latitude, region.longitude, region.radius);
        }

        // A missing intent or a missing flag means view mode.
        editMode = intent != null && intent.getBooleanExtra("edit", false);
        setMapMode(editMode ? 3 : 4);

        setTitleRes(R.string.home_safe_region);

        setRegionListener(this);

        super.onCreate(savedInstanceState);
    }

    private void updateMenuVisibility(boolean editMode) {
        if (menu != null) {
            menu.findItem(R.id.action_edit).setVisible(!editMode);
            menu.findItem(R.id.action_next).setVisible(editMode);
        }
    }

    private void setNextEnabled(boolean enable) {
        if (menu != null) {
            menu.findItem(R.id.action_next).setEnabled(enable);
        }
    }

    @Override
    public void onRegionInvalid() {
        setNextEnabled(false);
    }

    @Override
    public void onRegionValid() {
        setNextEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_next, menu);
        getMenuInflater().inflate(R.menu.menu_edit, menu);

        updateMenuVisibility(editMode);
        // Next starts disabled and waits for onRegionValid.
        setNextEnabled(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_edit) {
            editMode = true;
            updateMenuVisibility(editMode);
            // Switching to edit mode enables Next at once, without waiting for a validity
            // callback.
            setNextEnabled(true);

            setMapEditable(editMode);
            refreshMap();
        } else if (id == R.id.action_next) {
            editMode = false;
            // Lock the region before reading it, so the values sent on are the ones now shown.
            lockRegion();

            Region bounds = getRegion();
            if (bounds != null) {
                // Updating the existing object keeps its other fields; with no incoming region a
                // new one is built from the bounds.
                if (region != null) {
                    region.address = bounds.address;
                    region.latitude = bounds.latitude;
                    region.longitude = bounds.longitude;
                    region.radius = bounds.radius;
                } else {
                    region = new SafeRegion(bounds);
                }
            }

            // If there are no bounds and no region, Next does nothing more.
            if (region != null) {
                Intent intent = new Intent(SetSafeRegionActivity.this, InputNameActivity.class);
                intent.putExtra("safe_region", region);
                startActivityForResult(intent, this.requestCode);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode) {
            // The naming screen's result data, including its "safe_region", goes back to the
            // caller as is.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            } else {
                // On cancel the screen stays open and the map is redrawn.
                refreshMap();
            }
        }
    }
}
