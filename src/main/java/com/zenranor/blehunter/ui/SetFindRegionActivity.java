/*
 * Map screen for picking a circular region around a nut's bound position; it returns the region as
 * the "map_region" result. Configuration goes through base-class setters before super.onCreate.
 * The confirm action starts disabled and follows the valid and invalid callbacks from the base
 * class.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.Region;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.entity.Region;

public class SetFindRegionActivity extends BaseMapRegionActivity implements BaseMapRegionActivity.RegionListener {
    private Menu menu;
    private Nut nut;
    private Region region;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        nut = intent.getParcelableExtra("nut");
        // Without a nut or its bound position the screen cannot start. super.onCreate is still
        // called, because Android requires it, before finishing at once.
        if (nut == null || nut.bindPosition == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        setNut(nut);

        setMapMode(1);

        setTitleRes(R.string.title_activity_map_circle);

        region = intent.getParcelableExtra("map_region");
        if (region == null) {
            region = new Region();
            // The default region sits slightly south-east of the nut: 0.0005 degrees of latitude
            // is about 55 m. The default radius is 200.
            region.latitude = nut.bindPosition.latitude - 0.0005;
            region.longitude = nut.bindPosition.longitude + 0.0005;
            region.radius = (int) 200;
        }
        setRegion(region.address, region.latitude, region.longitude, region.radius);
        setRegionListener(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRegionInvalid() {
        setConfirmEnabled(false);
    }

    @Override
    public void onRegionValid() {
        setConfirmEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_confirm, menu);

        // Confirm stays disabled until onRegionValid reports a valid region.
        setConfirmEnabled(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_confirm) {
            // Re-checks validity at press time and does nothing if the region is missing or
            // invalid.
            Region bounds = getRegion();
            if (bounds == null || !bounds.isValid()) {
                // Region is invalid.
                return false;
            }

            // Copies into the existing region object, so any other fields from the incoming
            // "map_region" extra are kept.
            region.address = bounds.address;
            region.latitude = bounds.latitude;
            region.longitude = bounds.longitude;
            region.radius = bounds.radius;

            Intent intent = new Intent();
            intent.putExtra("map_region", region);
            setResult(RESULT_OK, intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void setConfirmEnabled(boolean enable) {
        // The menu may not exist yet when the validity callbacks fire, so the call is skipped
        // then.
        if (menu != null) {
            menu.findItem(R.id.action_confirm).setEnabled(enable);
        }
    }

}
