/*
 * Lets the user place a silent GPS region on the map provided by BaseMapRegionActivity, then hands
 * it to SilentGPSRegionNameActivity for naming. An existing region and its list index arrive as
 * intent extras and are applied before the base class builds the screen. The Next item stays
 * disabled while the map is loading. Pressing it copies the map's region into a SilentGPSRegion
 * and launches the name screen with request 100. An OK result from that screen is passed straight
 * back to this activity's caller, while a cancel resumes map editing.
 */
package com.zenranor.blehunter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.SilentGPSRegion;
import com.zenranor.blehunter.entity.Region;

public class SilentGPSRegionActivity extends BaseMapRegionActivity implements BaseMapRegionActivity.LoadingListener {
    public Menu menu;
    public int regionIndex;
    public final int requestCode = 100;
    public SilentGPSRegion region2;
    /**
     * Remembers the loading state because the menu may be created after hideLoading has already
     * run.
     */
    private boolean loaded;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == this.requestCode) {
            // Forwarding the name screen's data keeps its index and silent_gps_region extras for
            // the caller; the map listener was detached before launching, so a cancel reattaches
            // it.
            if(resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, data);
                onBackPressed();
            }else {
                //continue editing if option cancelled in next screen
                attachMapListener();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = checkNotNull(getIntent());
        // -1 when adding; the index is carried to the name screen and back unchanged.
        regionIndex = intent.getIntExtra("index", -1);
        region2  = intent.getParcelableExtra("silent_gps_region");
        if(region2 != null) {
            setRegion(region2.address, region2.latitude, region2.longitude, region2.radius);
        }

        setTitleRes(R.string.silent_region);
        setLoadingListener(this);
        // super.onCreate builds the title, seek bar and map from the region and title set above.
        super.onCreate(savedInstanceState);
    }

    public final void setMenuSaveEnabled(boolean enabled) {
        if(menu != null) {
            MenuItem saveItem = menu.findItem(R.id.action_next);
            saveItem.setEnabled(enabled);
        }
    }

    @Override
    public void hideLoading() {
        loaded = true;
        setMenuSaveEnabled(true);
    }

    @Override
    public void showLoading() {
        loaded = false;
        setMenuSaveEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.next, menu);
        setMenuSaveEnabled(loaded);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_next) {
            detachMapListener();
            Region region = getRegion();
            if(region != null) {
                // A new object is made only when adding; reusing an existing one keeps fields not
                // copied below, such as name.
                if(region2 == null) {
                    region2 = new SilentGPSRegion();
                }
                region2.address = region.address;
                region2.latitude = region.latitude;
                region2.longitude = region.longitude;
                region2.radius = region.radius;

                Intent intent = new Intent(this, SilentGPSRegionNameActivity.class);
                intent.putExtra("index", regionIndex);
                intent.putExtra("silent_gps_region", region2);
                launchForResult(intent, requestCode);
            }

        }
        return super.onOptionsItemSelected(item);
    }
}
