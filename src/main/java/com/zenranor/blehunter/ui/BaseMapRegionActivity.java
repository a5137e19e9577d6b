/*
 * Lets the user choose a circular region on a map: the center comes from a map tap, the first
 * location fix or a place search, and the radius from a seek bar of 100 to 1000 m. A tap writes
 * the center into the shared region, redraws the circle and schedules a debounced
 * locationUpdateTask, which animates the map and shows loading. onAddressResolved then stores and
 * shows the address and hides loading, which a RegionListener turns into a valid or invalid
 * report. Typed text asks the map fragment for suggestions, which come back into a cursor for the
 * SearchView; a submitted query starts a place search and makes the next map click be skipped. An
 * edit flag enables or hides the seek bar and search box and attaches or drops map selection.
 * onCreate builds the views before the handler exists, and the seek bar is only listened to once
 * the map has loaded.
 */
package com.zenranor.blehunter.ui;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.db.entity.Nut;
import com.zenranor.blehunter.entity.CustomLatLng;
import com.zenranor.blehunter.entity.Region;

import com.zenranor.blehunter.ui.fragment.MapFragmentFactory;
import shared.core.app.ui.map.MapLoadedListener;
import shared.core.app.ui.map.MapLocationListener;
import shared.core.app.ui.map.MapReadyListener;
import shared.core.app.ui.map.MapSelectionListener;
import shared.core.app.ui.map.SuggestionListener;
import com.zenranor.blehunter.ui.fragment.MapFragment;
import app.shared.core.util.PermissionUtils;
import app.shared.core.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseMapRegionActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener,
        MapSelectionListener, MapLocationListener, MapReadyListener, MapLoadedListener, SuggestionListener,
        SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {

    /**
     * Null when the factory returns none; most map calls below check for that before using it.
     */
    public MapFragment mapFragment;
    /**
     * The seek bar runs from 0 to maxRadius - minRadius, and its progress is shifted by minRadius
     * to give 100 to 1000 m; progress 350 gives a 450 m radius.
     */
    public final int minRadius = 100;
    public final int maxRadius = 1000;
    public final int radiusStep = 100;
    public Region region = new Region();
    public SeekBar radiusSeekBar;
    public TextView radiusText;
    public SearchView searchView;
    public ProgressBar progressBar;
    public SimpleCursorAdapter suggestionAdapter;
    public ArrayList<String> suggestions = new ArrayList<>();
    public Handler handler;
    /**
     * Id returned by addCircle for the marker at the region's center, removed before the next
     * redraw.
     */
    public String lastRegionId;
    /**
     * Set by onQueryTextSubmit and cleared by the next onMapClicked, which then returns early.
     */
    public boolean suppressMapCallback;
    public String title;
    /**
     * The last center sent to animateTo; locationUpdateTask skips a run whose region center still
     * matches it.
     */
    public CustomLatLng pendingLatLng = null;
    public LoadingListener loadingListener;

    /**
     * Current region info
     */
    public final String getRegionName() {
        // A null or invalid region reads as an empty name; otherwise the stored address is
        // returned, which onAddressResolved may have set to a single space.
        return region == null || !region.isValid()? "" : region.address;
    }

    /**
     * @return radius in meter
     */
    public final int getRadius() {
        // Falls back to minRadius while the region is invalid, so initViews puts the seek bar at
        // progress 0.
        return region == null || !region.isValid()? minRadius : region.radius;
    }

    public Region getRegion() {
        return region;
    }

    /**
     * Writes straight into the existing region object; nothing is redrawn until updateMapRegion or
     * refreshMap runs.
     */
    public void setRegion(String address, double lat, double lng, int radius) {
        region.address = address;
        region.latitude = lat;
        region.longitude = lng;
        region.radius = radius;
    }

    /**
     * title is only read in onCreate by setToolbarTitle, so this must run before onCreate for the
     * title to show; a failed lookup is printed and title keeps its old value.
     */
    public void setTitleRes(int titleRes) {
        try { title = getString(titleRes); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Runs from onCreate before handler is created, so nothing reached from here may post to the
     * handler.
     */
    public final void initViews(){
        radiusSeekBar = (SeekBar)findViewById(R.id.seek_bar_radius);
        radiusSeekBar.setMax(maxRadius - minRadius);
        // An invalid region starts at progress 0; a valid 600 m region starts at 500.
        radiusSeekBar.setProgress(getRadius() - minRadius);
        TextView text = (TextView)findViewById(R.id.label_min_radius);
        text.setText(minRadius + "m");
        text = (TextView)findViewById(R.id.label_max_radius);
        text.setText(maxRadius + "m");
        progressBar = (ProgressBar)findViewById(R.id.progress_bar_region);
        progressBar.setVisibility(View.GONE);
        radiusText = (TextView) findViewById(R.id.label_radius);
        radiusText.setText(this.getString(R.string.label_radius, String.valueOf(getRadius())));
        // Current region
        TextView regionName = (TextView) this.findViewById(R.id.text_region_name);
        regionName.setText(getRegionName());

        // Search view
        final String[] from = {"cityName"};
        final int[] to = {android.R.id.text1};
        // The adapter starts with no cursor; showSuggestions supplies one whose cityName column
        // fills text1.
        suggestionAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        searchView = (SearchView)this.findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);
        searchView.setSuggestionsAdapter(suggestionAdapter);

        // Looks up the SearchView's inner text field by its platform id name; if no view is found,
        // the styling is skipped.
        int searchPlateId = this.getResources().getIdentifier("android:id/search_src_text", null, null);
        AutoCompleteTextView searchPlate = (AutoCompleteTextView) searchView.findViewById(searchPlateId);

        if (searchPlate!= null) {
            searchPlate.setTextColor(getResources().getColor(R.color.white_ff));
            searchPlate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_24));
        }

        // Map fragment
        mapFragment = MapFragmentFactory.create(this);
        // Listeners are set before the fragment is added, so its first callbacks reach this
        // activity; gestures stay off while a region is already valid.
        if (mapFragment!=null) {
            mapFragment.setMapReadyListener(this);
            mapFragment.setMapLoadedListener(this);
            mapFragment.setMapLocationListener(this);
            mapFragment.setMapSelectionListener(this);
            mapFragment.setGesturesEnabled(!region.isValid());
            FragmentTransaction ts = this.getSupportFragmentManager().beginTransaction();
            ts.add(R.id.content, mapFragment, mapFragment.getTag()).commit();
        }
    }

    /**
     * Showing clears the region name until onAddressResolved writes the new one; the loading
     * listener, if set, hears both changes.
     */
    public final void updateLoading(boolean loading) {
        if (loading) {
            if (loadingListener != null) loadingListener.showLoading();
            TextView regionName = (TextView) this.findViewById(R.id.text_region_name);
            regionName.setText("");
            progressBar.setVisibility(View.VISIBLE);
        } else {
            if (loadingListener != null) loadingListener.hideLoading();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every onStart to register the listeners again and turn on location; the location
     * listener stays as initViews set it.
     */
    public final void bindMapFragment() {
        if (mapFragment!=null) {
            mapFragment.setMapReadyListener(this);
            mapFragment.setMapLoadedListener(this);
            mapFragment.setMapSelectionListener(this);
            mapFragment.setLocationEnabled(true);
            mapFragment.setGesturesEnabled(!region.isValid());
        }
    }

    @Override
    public void onMapLoaded() {
        radiusSeekBar.setOnSeekBarChangeListener(this);
        showNut();
        if (region.isValid()) {
            updateMapRegion(region);
            mapFragment.moveCamera(region.getLatLng(), true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleUpdate();
                    attachMapListener();
                }
            }, 1500);
        }
    }

    public final void setMapRadius(int radius) {
        if (null != mapFragment) {
            mapFragment.setRadius(radius);
        }
    }

    public void attachMapListener() {
        if (null==mapFragment) return;
        mapFragment.setSuggestionListener(this);
    }

    /**
     * Implement of OnSeekBarChangeListener
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for user drags and for setProgress calls alike; the radius is stored on the region
        // and the zoom is fitted to it.
        if (seekBar==radiusSeekBar) {
            int radius = progress + minRadius;
            setMapRadius(radius);
            region.radius = radius;
            radiusText.setText(this.getString(R.string.label_radius, String.valueOf(radius)));
            mapFragment.setZoomLevel(mapFragment.getZoomForRadius(region.radius));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onLocationSelected(CustomLatLng position) {
        // Moves the center only; unlike onMapClicked, no address lookup is scheduled.
        region.latitude = position.getLatitude();
        region.longitude = position.getLongitude();
        updateMapRegion(region);
    }

    @Override
    public void onLocationPicked(CustomLatLng position) {
        if (null == mapFragment) return;
        // Only the first fix counts: once the region is valid, later picks are ignored. The radius
        // is progress + 100, which matches minRadius.
        if (!region.isValid()) {
            // User has no init region, so use location to init
            region.latitude = position.getLatitude();
            region.longitude = position.getLongitude();
            region.radius = radiusSeekBar.getProgress() + 100;
            updateMapRegion(region);
            mapFragment.moveCamera(position, true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleUpdate();
                    attachMapListener();
                }
            }, 1500);
        }
    }

    @Override
    public void onMapClicked(CustomLatLng position) {
        // Skip the one callback that follows a submitted search
        if (this.suppressMapCallback) {
            this.suppressMapCallback = false;
            return;
        }
        // A normal tap moves the center, redraws the circle and debounces an address lookup
        // through scheduleUpdate.
        region.latitude = position.getLatitude();
        region.longitude = position.getLongitude();
        updateMapRegion(region);
        scheduleUpdate();
    }

    /**
     * Update region info
     * @param address: Address of the location
     */
    @Override
    public void onAddressResolved(CustomLatLng position, String address) {
        // An empty result stores a single space, so the address is never left empty here; the
        // toast then picks its message by whether location permission is granted.
        region.address = TextUtils.isEmpty(address)? " " : address;
        TextView regionName = (TextView) this.findViewById(R.id.text_region_name);
        regionName.setText(region.address);
        updateLoading(false);

        if (TextUtils.isEmpty(address)) {
            ToastUtils.show(this, PermissionUtils.hasLocationPermission(this)?
                            R.string.NoNetwork:R.string.NoLocationPermission);
        }
    }

    /**
     * If user wants to type its desired city or location,
     *  we provide suggestion for user
     * @param queryString: User's input keyword
     */
    @Override
    public boolean onQueryTextChange(String queryString) {
        if (null != this.mapFragment) {
            // Results arrive later through onSuggestionsLoaded; returning true marks the change as
            // handled.
            this.mapFragment.requestSuggestions(queryString);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String queryString) {
        if (null != this.mapFragment) {
            this.mapFragment.searchPlace(queryString, 5);
            // The flag is only set when a search was actually sent, so taps keep working when
            // there is no fragment.
            this.suppressMapCallback = true;
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-binds on each start, after the fragment that onCreate added.
        bindMapFragment();
    }

    /**
     * callback when suggestion is ready
     */
    @Override
    public void onSuggestionsLoaded(List<String> suggestionsList) {
        showSuggestions(suggestionsList);
    }

    public final void showSuggestions(List<String> suggestionsList) {
        // A null or empty result leaves the previous suggestions and cursor in place.
        if (suggestionsList==null || suggestionsList.size()<=0) return ;
        suggestions.clear();
        suggestions.addAll(suggestionsList);
        // CursorAdapter needs an _id column; row i gets id i, so suggestions.get(position) in
        // onSuggestionClick lines up with the cursor row. changeCursor closes the cursor it
        // replaces.
        MatrixCursor mc = new MatrixCursor(new String[]{BaseColumns._ID, "cityName"});
        for(int i = 0; i < suggestionsList.size(); i++){
            Object[] arr = {i, suggestionsList.get(i)};
            mc.addRow(arr);
        }
        suggestionAdapter.changeCursor(mc);
    }

    /**
     * Debounces lookups: each call cancels the pending task and posts it again 1 s out, so taps at
     * 0 and 600 ms run the task once, at 1600 ms. Does nothing before onCreate creates the
     * handler.
     */
    public final void scheduleUpdate() {
        if (handler!=null) {
            try{handler.removeCallbacks(locationUpdateTask); } catch(Exception e){}
        }
        if (handler!=null) {
            handler.postDelayed(locationUpdateTask, 1000);
        }
    }

    public Runnable locationUpdateTask = new Runnable() {
        @Override
        public void run() {
            // Skips when the region center equals pendingLatLng, so repeated runs for the same
            // point neither animate nor show loading again; the first run always goes ahead
            // because pendingLatLng starts null.
            if (mapFragment!=null && region != null &&
                    (pendingLatLng==null || pendingLatLng.getLatitude()!= region.latitude || pendingLatLng.getLongitude()!= region.longitude)) {
                updateLoading(true);
                mapFragment.animateTo(region.getLatLng());
                pendingLatLng = region.getLatLng();
            }
        }
    };

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * User selects suggestion
     */
    @Override
    public boolean onSuggestionClick(int position) {
        // position indexes suggestions, which holds the same rows as the cursor; passing true to
        // setQuery submits the text through onQueryTextSubmit.
        if (suggestions!=null && suggestions.size()>0) {
            String item = suggestions.get(position);
            searchView.setQuery(item, true);
        }
        return false;
    }

    public void detachMapListener() {
        if (mapFragment==null) return;
        mapFragment.setSuggestionListener(null);
    }

    /**
     * Removes the previous center marker and all circles, then draws one circle and a new center
     * marker. The circle's center comes from the argument and its radius from the field region;
     * every caller here passes the field.
     */
    public final void updateMapRegion(Region region) {
        if (null == mapFragment) return;
        if (!TextUtils.isEmpty(lastRegionId)) {
            mapFragment.removeCircle(lastRegionId);
        }
        mapFragment.clearCircles();
        mapFragment.drawCircle(region.getLatLng(), this.region.radius);
        lastRegionId = mapFragment.addCircle("", region.getLatLng(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_regions);
        setToolbarTitle(this.title);
        initViews();
        // handler is created after initViews, so code reached from initViews must cope with a null
        // handler.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler!=null) {
            // Stops queued map and location updates from running after destroy.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void setLoadingListener(LoadingListener listener) { this.loadingListener = listener; }

    /** Map mode of a screen that shows a region without letting it change. */
    public static final int MAP_MODE_VIEW = 4;
    /**
     * Read by applyMapEditable; setMapMode only changes this flag, which takes effect at the next
     * applyMapEditable call, such as in onResume.
     */
    public boolean mapEditable = true;
    public Nut nut;

    /** The tag the region is about; its last place is marked on the map. */
    public void setNut(Nut nut) {
        this.nut = nut;
    }

    public void showNut() {
        if (nut != null && nut.bindPosition != null && mapFragment != null) {
            mapFragment.addMarker(nut.name, new CustomLatLng(nut.bindPosition.latitude, nut.bindPosition.longitude), 2);
        }
    }

    /** MAP_MODE_VIEW shows the region; any other mode lets the user change it. */
    public void setMapMode(int mode) {
        mapEditable = mode != MAP_MODE_VIEW;
    }

    /** Whether taps, searches and the seek bar change the region. */
    public void setMapEditable(boolean editable) {
        mapEditable = editable;
        applyMapEditable();
    }

    /** Keeps the region as it is now: no lookup is pending and the map no longer changes it. */
    public void lockRegion() {
        // Removing every callback drops a pending locationUpdateTask and the delayed 1.5 s
        // runnables from onMapLoaded or onLocationPicked, so no lookup or suggestion wiring fires
        // after locking.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        setMapEditable(false);
    }

    /** Draws the region again and shows it. */
    public void refreshMap() {
        // An invalid region is left undrawn.
        if (mapFragment != null && region.isValid()) {
            updateMapRegion(region);
            mapFragment.moveCamera(region.getLatLng(), true);
        }
    }

    /**
     * Uses radiusSeekBar and searchView, so initViews must have run first; dropping the selection
     * listener stops map selections from reaching this activity.
     */
    public final void applyMapEditable() {
        radiusSeekBar.setEnabled(mapEditable);
        searchView.setVisibility(mapEditable ? View.VISIBLE : View.GONE);
        if (mapFragment != null) {
            mapFragment.setMapSelectionListener(mapEditable ? this : null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyMapEditable();
    }

    /**
     * Hears whether the region can be used: invalid while its address is being looked up, valid
     * once it has been found for a valid region.
     */
    public void setRegionListener(final RegionListener listener) {
        // Replaces any loading listener set before. The start of loading always reports invalid;
        // the end reports valid only if the region itself is valid.
        setLoadingListener(new LoadingListener() {
            @Override
            public void hideLoading() {
                if (region.isValid()) {
                    listener.onRegionValid();
                } else {
                    listener.onRegionInvalid();
                }
            }

            @Override
            public void showLoading() {
                listener.onRegionInvalid();
            }
        });
    }

    public interface RegionListener {
        void onRegionInvalid();

        void onRegionValid();
    }

    public interface LoadingListener {
        void hideLoading();
        void showLoading();
    }
}
