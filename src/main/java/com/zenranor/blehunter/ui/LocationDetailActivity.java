/*
 * Shows one saved position, passed as the "position" extra together with "title" and "type", as a
 * marker on a map alongside its name, creation time and reverse-geocoded address. onCreate reads
 * the extras, builds the marker, starts the address lookup and adds a map fragment, then shows a
 * loading dialog. onMapLoaded dismisses that dialog and then draws the marker. Selecting a point
 * on the map shows it together with the marker, and the detail button opens a dialog with the
 * marker's address and coordinates.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.CustomLatLng;
import com.zenranor.blehunter.entity.CustomMarker;
import com.zenranor.blehunter.entity.Position;

import shared.core.app.ui.map.MapReadyListener;
import com.zenranor.blehunter.ui.fragment.MapFragmentFactory;
import shared.core.app.ui.map.MapSelectionListener;
import app.hunter.core.ui.map.dialog.MarkerInfoDialog;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import com.zenranor.blehunter.ui.fragment.MapFragment;
import app.tracker.core.location.geocode.Geocoder;
import app.tracker.core.location.geocode.GeocodeResult;
import app.tracker.core.location.geocode.OnGeocodeListener;
import app.shared.core.util.StringUtils;

import java.util.ArrayList;

/**
 *      功能：静态点，跳转中心点详情页
 */
public class LocationDetailActivity extends BaseActivity implements View.OnClickListener,
        MapReadyListener, MapSelectionListener {
    public String title;
    public int type;
    public Position position;

    /**
     * Null when MapFragmentFactory returns nothing; each use below checks for that.
     */
    public MapFragment mapHelper;
    public TextView addressView;
    public Geocoder geocoder;

    /**
     * Built by createMarker from the intent extras; it is only left null when those extras are
     * invalid, a case onCreate already turns away.
     */
    public CustomMarker marker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_detail);

        Intent intent = getSafeIntent(getIntent());
        title = intent.getStringExtra("title");
        type = intent.getIntExtra("type", 0);
        position = intent.getParcelableExtra("position");

        // Title and position are required; without them the screen closes before any view is set
        // up.
        if (TextUtils.isEmpty(title) || position == null) {
            finish();
            return;
        }

        setToolbarTitle(title);
        initViews();

        // Shown after initViews has queued the map fragment; onMapLoaded dismisses it.
        LoadingDialog.show(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_extra_detail) {
            showMarkerDetail(marker);
        }
    }

    @Override
    public void onLocationSelected(CustomLatLng latLng) {
        // The marker goes first and the selected point second, and both are passed to
        // showLocations together; with no marker, only the selection is passed.
        ArrayList<CustomLatLng> locations = new ArrayList<>();
        if (marker != null) {
            locations.add(marker.getLatLng());
        }
        locations.add(latLng);
        if (mapHelper != null) {
            mapHelper.showLocations(locations, true);
        }
    }

    /**
     * Created on first use and reused for later lookups.
     */
    public final Geocoder getGeocoder() {
        if (geocoder == null) {
            geocoder = new Geocoder(this);
        }
        return geocoder;
    }

    @Override
    public void onMapLoaded() {
        LoadingDialog.dismiss(this);
        if (mapHelper == null) {
            return;
        }

        refreshMarkers();
    }

    //init views
    public final void initViews() {
        createMarker(title, type, position);
        TextView nameView = (TextView) findViewById(R.id.text_view_name);
        nameView.setText(title);

        addressView = (TextView) findViewById(R.id.text_view_address_detail);
        TextView timeView = (TextView) findViewById(R.id.text_view_timestamp);
        if (position != null) {
            loadAddress(position);
            String timeString = StringUtils.formatTime(position.createTime);
            timeView.setText(timeString);
        }
        findViewById(R.id.button_extra_detail).setOnClickListener(this);

        mapHelper = MapFragmentFactory.create(this);
        if (mapHelper != null) {
            mapHelper.setMapReadyListener(this);
            mapHelper.setLocationEnabled(false);
            mapHelper.setMapSelectionListener(this);
            FragmentTransaction transaction
                    = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content, mapHelper,
                    mapHelper.getTag()).commit();
        }
    }

    public final void createMarker(String title, int type, Position position) {
        if (TextUtils.isEmpty(title) || position == null) {
            return;
        }
        // Type 0, 1 and 2 map to icon types 1, 2 and 3; any other type, e.g. 5, keeps icon type 0.
        int iconType = 0;
        switch (type) {
            case 0:
                iconType = 1;
                break;
            case 1:
                iconType = 2;
                break;
            case 2:
                iconType = 3;
                break;
            default:
                break;
        }
        marker = new CustomMarker(iconType, title, position);
    }

    public final void loadAddress(Position position) {
        if (position == null) {
            return;
        }

        getGeocoder().geocode(position.latitude, position.longitude, new OnGeocodeListener() {
            @Override
            public void onGeocode(GeocodeResult geocodeResult, int resultCode) {
                // The geocode callback can arrive after the screen starts finishing; in that case
                // the views are left alone.
                if (isFinishing()) {
                    return;
                }

                // Only result code 0 updates the address text; any other code leaves it as it was.
                if (resultCode == 0) {
                    if (addressView != null) {
                        addressView.setText(geocodeResult.getAddress());
                    }
                }
            }
        });
    }

    public final void refreshMarkers() {
        if (marker == null) {
            return;
        }

        ArrayList<CustomLatLng> pointList = new ArrayList<>();

        pointList.add(marker.getLatLng());
        // formatMarkerLabel adds the marker to the map and returns its label, so the marker is
        // placed before showLocations runs; with no map, the label is an empty string.
        marker.label = formatMarkerLabel(marker);
        if (mapHelper != null) {
            mapHelper.showLocations(pointList, true);
        }
    }

    public final String formatMarkerLabel(CustomMarker marker) {
        if (mapHelper != null && marker != null) {
            return mapHelper.addMarker(null, marker.getLatLng(), marker.index);
        }
        return "";
    }

    public final void showMarkerDetail(CustomMarker marker) {
        if (marker != null) {
            Bundle args = new Bundle();
            // The dialog gets the marker's address as its title, plus its latitude and longitude,
            // under these keys.
            args.putString("title", marker.address);
            args.putDouble("latitude", marker.latitude);
            args.putDouble("longitude", marker.longitude);

            MarkerInfoDialog.newInstance(args)
                    .show(getSupportFragmentManager());
        }
    }
}
