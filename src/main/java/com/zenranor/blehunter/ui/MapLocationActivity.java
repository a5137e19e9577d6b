/*
 * Shows one tracked device's location history as a map with a single marker plus a sliding
 * timeline list, and fills in missing addresses by reverse geocoding. onCreate reads the device
 * from the intent, builds the map fragment and list, then subscribes to a LocationViewModel. Each
 * update refills the shared records list, collapses repeated type-1 entries, places a marker for
 * the newest record and starts a geocoding chain. The marker is drawn only once the map has loaded
 * and a marker exists, so either event can come first. Listeners are attached in onStart and
 * released in onStop, and pending geocode steps are cancelled in onDestroy.
 */
package com.zenranor.blehunter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenranor.blehunter.R;
import com.github.vipulasri.timelineview.TimelineView;
import com.zenranor.blehunter.db.entity.LocationRecord;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.entity.CustomLatLng;
import com.zenranor.blehunter.entity.CustomMarker;
import com.zenranor.blehunter.entity.Position;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import com.zenranor.blehunter.Analytics;
import app.shared.core.account.UserManager;
import app.tracker.core.location.geocode.GeocodeResult;
import app.tracker.core.location.geocode.Geocoder;
import app.tracker.core.location.geocode.OnGeocodeListener;
import app.tracker.core.ui.widget.recycler.BaseRecyclerAdapter;
import app.shared.core.ui.adapter.recycler.SimpleRecyclerAdapter;
import com.zenranor.blehunter.ui.adapter.recycler.base.RecyclerViewHolder;
import app.tracker.core.ui.widget.recycler.wrapper.HeaderFooterAdapter;
import com.zenranor.blehunter.ui.fragment.MapFragmentFactory;
import shared.core.app.ui.map.MapReadyListener;
import shared.core.app.ui.map.MapSelectionListener;
import shared.core.app.ui.map.SuggestionListener;
import com.zenranor.blehunter.ui.fragment.dialog.LoadingDialog;
import app.hunter.core.ui.map.dialog.MarkerInfoDialog;
import com.zenranor.blehunter.ui.fragment.MapFragment;
import com.sothree.slidinguppanel.ScrollableViewHelper;
import app.shared.core.util.AppUtils;
import app.shared.core.util.DisplayUtils;
import common.tracker.app.util.LocaleHelper;
import app.shared.core.util.StringUtils;
import app.shared.core.util.ViewUtils;
import app.tracker.core.viewmodel.LocationViewModel;
import geo.map.core.calc.DistanceUtils;
import geo.map.core.calc.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives map-ready, location-selected and suggestion callbacks from the map fragment, and clicks
 * from the locate-me and info buttons.
 */
public class MapLocationActivity extends BaseActivity implements MapSelectionListener, MapReadyListener, SuggestionListener, View.OnClickListener {
    private SlidingUpPanelLayout slidingPanel;
    private RecyclerView recyclerView;
    /**
     * The one marker for the map, replaced whenever a record is chosen; redrawMarker is what
     * actually puts it on the map.
     */
    private CustomMarker marker;
    private View footerView;
    private MapFragment mapFragment;
    private Nut nut;
    private HeaderFooterAdapter<LocationRecord> adapter;
    /**
     * Set once by onMapLoaded; until then redrawMarker does nothing.
     */
    private boolean mapLoaded = false;
    /**
     * Backs the timeline list: onChanged refills it in place, geocoding edits its addresses and
     * addLocationRecord prepends to it.
     */
    private List<LocationRecord> records;
    private Geocoder geocoder;
    private LocationViewModel viewModel;
    /**
     * Coordinates of the record most recently geocoded, used as the centre point when
     * nameNearbyRecords spreads an address.
     */
    private double latitude;
    private double longitude;

    /**
     * Runs the delayed geocode steps on the main thread; it is nulled in onDestroy so that a late
     * geocode result stops the chain.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Written by countRecords: the number of distinct user ids among type-2 records, and the total
     * of type-2 records.
     */
    int locationCount;
    int typeTwoCount;

    public MapLocationActivity() {
        records = new ArrayList<>();
    }

    /**
     * Reports the list's scroll position so the sliding panel can decide whether a drag scrolls
     * the list or moves the panel.
     */
    public class ScrollableHelper extends ScrollableViewHelper {

        @Override
        public int getScrollableViewScrollPosition(View scrollView, boolean isPanelTop) {
            if (isPanelTop) {
                return recyclerView.computeVerticalScrollOffset();
            }
            // Otherwise measures from the bottom: the first child's bottom minus the sum of the
            // list's height and its scrollY.
            return recyclerView.getChildAt(0).getBottom() - (recyclerView.getHeight() + recyclerView.getScrollY());
        }
    }

    /**
     * Maps a record type to its timeline caption: 2 is found, 1 is location, 0 is connect, and any
     * other type gets an empty caption.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case 2:
                return getString(R.string.device_found);
            case 1:
                return getString(R.string.device_localtion);
            case 0:
                return getString(R.string.device_connect);
            default:
                return "";
        }
    }

    /**
     * Any type outside 0 to 2 falls back to the lost icon, the same icon type 0 uses.
     */
    private int getMarkerIconRes(int type) {
        int resId = R.drawable.icon_marker_lost;
        switch (type) {
            case 2:
                resId = R.drawable.icon_marker_found;
                break;
            case 1:
                resId = R.drawable.icon_marker_connected;
                break;
            case 0:
                resId = R.drawable.icon_marker_lost;
                break;

        }
        return resId;
    }

    private void placeMarkerForRecord(LocationRecord record) {
        if (record != null) {
            Position position = new Position(record.createTime, record.latitude, record.longitude);
            placeMarker(record.type, position);
        }
    }

    /**
     * Builds the marker but does not draw it; callers follow with redrawMarker. Record types shift
     * up by one into marker types, so 2 becomes 3, 1 becomes 2 and 0 becomes 1, while any other
     * type leaves 0. The title is the record's time formatted by StringUtils.
     */
    private void placeMarker(int type, Position position) {
        if (position == null) {
            return;
        }
        int markerType = 0;
        switch (type) {
            case 2:
                markerType = 3;
                break;
            case 1:
                markerType = 2;
                break;
            case 0:
                markerType = 1;
                break;

        }
        String title = StringUtils.formatTime(position.createTime);
        marker = new CustomMarker(markerType, title, position);
    }

    /**
     * Wires the toolbar, buttons, map fragment, sliding panel and timeline list; it runs once from
     * onCreate before any records load, so the adapter starts on the empty list.
     */
    private void setupViews() {
        ViewUtils.findNavigationIcon(getToolbar()).setRotation(-90f);
        findViewById(R.id.locate_me).setOnClickListener(this);
        findViewById(R.id.show_info).setOnClickListener(this);
        // The factory may return null; later uses of mapFragment check for that, and in that case
        // no map is added.
        mapFragment = MapFragmentFactory.create(this);
        if (mapFragment != null) {
            mapFragment.setMapReadyListener(this);
            mapFragment.setMapSelectionListener(this);
            mapFragment.setSuggestionListener(this);
            mapFragment.setLocationEnabled(true);
            getSupportFragmentManager().beginTransaction().add(R.id.content, mapFragment, mapFragment.getTag()).commit();
        }
        slidingPanel = findViewById(R.id.sliding_layout);
        recyclerView = findViewById(R.id.recycler_view);
        // The collapsed panel stays 200 dp tall so part of the list remains visible over the map.
        slidingPanel.setPanelHeight((int) DisplayUtils.dpToPx(200));
        slidingPanel.setScrollableViewHelper(new ScrollableHelper());
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        BaseRecyclerAdapter simpleAdapter = new SimpleRecyclerAdapter<LocationRecord>(MapLocationActivity.this, R.layout.item_map_location, records) {
            @Override
            public void convert(RecyclerViewHolder viewHolder, LocationRecord record, int viewType) {
                // Ages are counted in whole seconds, so a record created within the current second
                // shows as just now.
                long time = AppUtils.nowSeconds();
                if (time - record.createTime < 1) {
                    viewHolder.setText(R.id.time, getString(R.string.just_now));
                } else {
                    // Replacing spaces with line breaks puts each part of the formatted time on
                    // its own line.
                    viewHolder.setText(R.id.time, StringUtils.formatTime(record.createTime).replace(" ", "\n"));
                }
                TimelineView timeline = (TimelineView) viewHolder.getView(R.id.item_timeline);
                timeline.setMarker(ContextCompat.getDrawable(MapLocationActivity.this, getMarkerIconRes(record.type)));
                timeline.initLine(TimelineView.getTimeLineViewType(viewType, getItemCount()));
                viewHolder.setText(R.id.location_type, getTypeLabel(record.type));
                String location;
                if (TextUtils.isEmpty(record.locationAddress))
                    location = getString(R.string.location_unknown);
                else location = record.locationAddress;
                // With debug enabled the address gets a source suffix; for example, source 2 shows
                // as address(AMap). Any unlisted source value keeps Default.
                if (UserManager.getInstance().isDebugEnabled()) {
                    String source="Default";
                    switch (record.locationSource){
                        case 0:
                            source="Default";
                            break;
                        case 1:
                            source="Location";
                            break;
                        case 2:
                            source="AMap";
                            break;
                    }
                    location = String.format("%s(%s)", location,source);
                }
                viewHolder.setText(R.id.location_address,location );
            }
        };
        simpleAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                // Positions outside records are ignored. A tap moves the marker to that record,
                // redraws it and collapses the panel so the map is visible.
                if (records != null && pos >= 0 && pos < records.size()) {
                    LocationRecord record = records.get(pos);
                    placeMarkerForRecord(record);
                    redrawMarker();
                    if (slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                return false;
            }
        });
        adapter = new HeaderFooterAdapter<LocationRecord>(simpleAdapter);
        footerView = getLayoutInflater().inflate(R.layout.view_footer_location, null);
        // The wrapped adapter is attached only when the footer layout inflated.
        if (footerView != null) {
            adapter.addFooterView(footerView);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Collapses each run of consecutive type-1 records to its first entry, in place. currentRecord
     * only advances on kept records, so a run of any length shrinks to one: types [1, 1, 1, 2, 1]
     * become [1, 2, 1]. The first entry is never removed.
     */
    private void removeDuplicateLocalRecords() {
        if (records != null && records.size() > 0) {
            Iterator<LocationRecord> iterator = records.iterator();
            LocationRecord currentRecord = null;
            while (iterator.hasNext()) {
                LocationRecord record = iterator.next();
                if (currentRecord != null && currentRecord.type == 1 && record.type == 1) {
                    iterator.remove();
                } else {
                    currentRecord = record;
                }
            }
        }
    }

    /**
     * Returns the first record with an empty address and non-zero latitude and longitude, or null
     * when none is left; records at 0,0 are never looked up.
     */
    private LocationRecord findUnnamedRecord() {
        if (records != null && records.size() > 0) {
            for (LocationRecord record : records) {
                if (TextUtils.isEmpty(record.locationAddress) && record.latitude != 0 && record.longitude != 0) {
                    return record;
                }
            }
        }
        return null;

    }

    private void lookUpUnnamedRecord() {
        LocationRecord record = findUnnamedRecord();
        if (record != null) {
            lookUpAddress(record);
        }
    }

    /**
     * Gives the geocoded address to every unnamed record within a distance of 20 of the point held
     * in latitude and longitude, as DistanceUtils.getDistance measures it. Each named record is
     * saved through the view model, and the list is refreshed once at the end.
     */
    private void nameNearbyRecords(String address) {
        if (records != null && records.size() > 0) {
            LatLng baseLatLng = new LatLng(latitude, longitude);
            for (LocationRecord record : records) {
                if (TextUtils.isEmpty(record.locationAddress) && record.latitude != 0 && record.longitude != 0) {
                    LatLng latLng = new LatLng(record.latitude, record.longitude);
                    double distance = DistanceUtils.getDistance(baseLatLng, latLng);
                    if (distance <= 20) {
                        record.locationAddress = address;
                        saveRecord(record);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reverse-geocodes one record with a Geocoder that is created lazily and then reused. On
     * success the record's coordinates become the base point for nameNearbyRecords, and the chain
     * continues with the next unnamed record, so lookups run one at a time.
     */
    private void lookUpAddress(LocationRecord record) {
        if (geocoder == null) {
            geocoder = new Geocoder(MapLocationActivity.this);
        }
        geocoder.geocode(record.latitude, record.longitude, new OnGeocodeListener() {
            @Override
            public void onGeocode(GeocodeResult result, int status) {

                // latitude and longitude must be set before nameNearbyRecords runs, because it
                // reads them as the centre point.
                if (status == 0) {
                    latitude = record.latitude;
                    longitude = record.longitude;
                    nameNearbyRecords(result.getAddress());
                }

                // The next lookup starts 100 ms after each successful result. If status is not 0,
                // nothing is named and the chain stops.
                if (status == 0 && handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lookUpUnnamedRecord();
                        }
                    }, 100);
                }
            }
        });
    }

    /**
     * Re-attaches the listeners that onStop cleared; the first onStart repeats what setupViews
     * already set.
     */
    private void registerListeners() {
        if (mapFragment != null) {
            mapFragment.setMapReadyListener(this);
            mapFragment.setMapSelectionListener(this);
            mapFragment.setSuggestionListener(this);
            mapFragment.setLocationEnabled(true);
        }
    }

    /**
     * Adds the marker to the map and returns the label addMarker gives back, or an empty string
     * when there is no map fragment or no marker.
     */
    private String getMarkerLabel(CustomMarker marker) {
        if (mapFragment != null) {
            if (marker != null) {
                int type = this.marker.index;

                return mapFragment.addMarker(marker.address, marker.getLatLng(), marker.index);
            }
        }
        return "";
    }

    /**
     * Clears the map before adding so only one marker shows, stores the new label on the marker
     * and animates the camera to it. It is called from both onMapLoaded and the records observer,
     * and whichever of the two comes second does the drawing.
     */
    private void redrawMarker() {
        if (mapLoaded && marker != null) {
            if (mapFragment != null) {
                mapFragment.clearMarkers();
            }
            marker.label = getMarkerLabel(marker);
            if (mapFragment != null) {
                mapFragment.moveCamera(marker.getLatLng(), true);
            }
        }
    }

    /**
     * Passes the marker's address and coordinates to the info dialog as title, latitude and
     * longitude arguments; nothing is shown while the activity is finishing.
     */
    private void showMarkerDialog(CustomMarker marker) {
        if (marker != null && !isFinishing()) {
            Bundle args = new Bundle();
            args.putString("title", marker.address);
            args.putDouble("latitude", marker.latitude);
            args.putDouble("longitude", marker.longitude);
            MarkerInfoDialog.newInstance(args).show(getSupportFragmentManager());
        }
    }

    /**
     * Counts type-2 records and the distinct user uuids among them, then stores both in the
     * fields. For example, type-2 records from users A, A and B plus one with no user give
     * typeTwoCount 4 and locationCount 2. Null or empty input leaves the fields as they were.
     */
    private void countRecords(List<LocationRecord> records) {
        if (records != null && !records.isEmpty()) {
            int locationCount = 0;
            int typeTwoCount = 0;
            Map<String, Integer> locationMap = new HashMap<>();
            for (LocationRecord record : records) {
                if (record.type == 2) {
                    typeTwoCount++;
                    if (record.user != null && record.user.uuid != null) {
                        Integer count = locationMap.get(record.user.uuid);
                        if (count != null) {
                            count = locationMap.get(record.user.uuid);
                            locationMap.put(record.user.uuid, ++count);
                        } else {
                            locationMap.put(record.user.uuid, 1);
                        }
                    }
                }
            }
            Set<String> keySet = locationMap.keySet();
            locationCount = keySet.size();
            this.locationCount = locationCount;
            this.typeTwoCount = typeTwoCount;
        }
    }

    /**
     * Releases the map fragment and clears its listeners so no callback reaches the stopped
     * activity; onStart sets them again.
     */
    private void unregisterListeners() {
        if (mapFragment != null) {
            mapFragment.release();
            mapFragment.setMapReadyListener(null);
            mapFragment.setMapSelectionListener(null);
            mapFragment.setSuggestionListener(null);
        }
    }

    /**
     * Acts only for a device with status 1. It moves the device's bound position to the selected
     * point, stamps it with the current time in seconds and saves the device. It then prepends a
     * type-1 current-location record, which is not saved through the view model, so the next
     * records update clears it.
     */
    private void addLocationRecord(CustomLatLng latLng) {
        if (nut != null && nut.status == 1) {
            nut.bindPosition.latitude = latLng.getLatitude();
            nut.bindPosition.longitude = latLng.getLongitude();
            nut.bindPosition.createTime = AppUtils.nowSeconds();
            saveNut(nut);

            LocationRecord record = new LocationRecord();
            record.createTime = AppUtils.nowSeconds();
            record.type = 1;
            record.latitude = latLng.getLatitude();
            record.longitude = latLng.getLongitude();
            record.locationAddress = getString(R.string.current_location);
            records.add(0, record);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing when loadRecords never built a view model, as happens with an empty device id.
     */
    private void saveRecord(LocationRecord record) {
        LocationViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            viewModel.save(record);
        }
    }

    /**
     * Logs an analytics event with the device id, category and status label, using the string Null
     * for any missing value.
     */
    private void reportDeviceEvent(Nut nut, String logName) {
        Map<String, String> map = new HashMap<>();
        map.put("key_device_id", nut != null ? nut.id + "" : "Null");
        map.put("key_device_type", nut != null && nut.category != null ? nut.category : "Null");
        map.put("key_device_status", logName);
        Analytics.onEvent(this, "event_device_location", map);
    }

    /**
     * Builds the view model for this device and observes its records. An empty id returns early
     * and leaves viewModel null. Null or empty updates are ignored, so the list keeps its previous
     * contents.
     */
    private void loadRecords(String deviceId) {
        if (TextUtils.isEmpty(deviceId))
            return;
        LocationViewModel.LocationViewModelFactory factory = new LocationViewModel.LocationViewModelFactory(getApplication(), deviceId, 400);
        viewModel = new ViewModelProvider(this, factory).get(LocationViewModel.class);
        viewModel.getRecords().observe(this, new Observer<List<LocationRecord>>() {
            @Override
            public void onChanged(List<LocationRecord> rawRecords) {
                if (rawRecords != null && !rawRecords.isEmpty()) {
                    if (records == null) {
                        records = new ArrayList<>();
                    }
                    // The list is refilled in place rather than replaced, and repeated type-1 runs
                    // are collapsed before the adapter is notified.
                    records.clear();
                    records.addAll(rawRecords);
                    removeDuplicateLocalRecords();

                    adapter.notifyDataSetChanged();
                    if (nut != null) {
                        // records.get(0) cannot fail here, because the update was non-empty and
                        // collapsing never removes the first entry. When the newest record is type
                        // 2, the counts are refreshed and its time is saved as the device's
                        // last-seen time.
                        LocationRecord firstRecord = records.get(0);
                        if (firstRecord.type == 2) {
                            countRecords(records);
                            LocaleHelper.saveLastSeen(MapLocationActivity.this, nut.deviceId, firstRecord.createTime);

                        }
                        placeMarkerForRecord(firstRecord);
                        redrawMarker();
                        // Starts the geocoding chain from the first unnamed record.
                        lookUpUnnamedRecord();
                    }

                }
            }
        });
    }

    /**
     * Closes the loading dialog opened in onCreate and draws any marker that arrived before the
     * map was ready.
     */
    @Override
    public void onMapLoaded() {
        mapLoaded = true;
        LoadingDialog.dismiss(this);
        redrawMarker();
    }

    @Override
    public void onSuggestionSelected(CustomLatLng latLng, String address) {

    }

    /**
     * Draws a route from the current marker, when there is one, to the selected point, closes the
     * loading dialog opened by locate me, and may add a current-location record.
     */
    @Override
    public void onLocationSelected(CustomLatLng latLng) {
        ArrayList<CustomLatLng> latLngList = new ArrayList<>();
        if (marker != null) {
            latLngList.add(marker.getLatLng());
        }
        latLngList.add(latLng);
        if (mapFragment != null) {
            mapFragment.drawRoute(latLngList, true);
        }
        LoadingDialog.dismiss(this);
        addLocationRecord(latLng);
        // A marker whose index is 2 moves to the selected point offset by 0.00001 in latitude and
        // longitude. Its previous label is passed to setMarkerId before it is redrawn.
        if (marker != null && marker.index == 2) {
            marker.latitude = latLng.getLatitude() + 0.00001;
            marker.longitude = latLng.getLongitude() + 0.00001;
            if (mapFragment != null) {
                mapFragment.setMarkerId(marker.label);
                redrawMarker();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_location);
        nut = checkNotNull(checkNotNull(getIntent()).getParcelableExtra("nut"));
        setToolbarTitle(R.string.title_device_location_history);
        setupViews();
        if (nut != null) {
            loadRecords(nut.deviceId);
        }
        // The loading dialog stays up until onMapLoaded or a location selection closes it.
        LoadingDialog.show(this);
        if (nut != null) {
            // Reports status 1 as connect, 2 as found and any other status as disconnect.
            switch (nut.status) {
                case 1:
                    reportDeviceEvent(nut, "value_connect");
                    break;
                case 2:
                    reportDeviceEvent(nut, "value_found");
                    break;
                default:
                    reportDeviceEvent(nut, "value_disconnect");
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map_location, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The list action opens LocationListActivity for the same device id, and does nothing when
        // there is no device.
        if (itemId == R.id.action_show_list) {
            if (nut != null) {
                Intent intent = new Intent(MapLocationActivity.this, LocationListActivity.class);
                intent.putExtra("device_id", nut.deviceId);
                openActivity(intent);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        registerListeners();
    }

    @Override
    public void onDestroy() {
        // Drops pending geocode steps before the activity goes away; nulling the handler also
        // keeps a later geocode result from posting a new step.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        unregisterListeners();
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        // Locate me asks the map for the current position and shows a loading dialog that
        // onLocationSelected closes. Show info opens the dialog for the current marker, and does
        // nothing when there is no marker.
        switch (view.getId()) {
            case R.id.locate_me:
                if (mapFragment != null) {
                    mapFragment.locateCurrent();
                    LoadingDialog.show(this);
                }
                break;
            case R.id.show_info:
                showMarkerDialog(marker);
                break;
        }
    }
}
