package com.zenranor.blehunter.ui.fragment;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenranor.blehunter.R;
import com.zenranor.blehunter.entity.CustomLatLng;
import com.zenranor.blehunter.stub.StandInMapView;

import java.util.ArrayList;
import java.util.List;

import app.tracker.core.location.geocode.GeocodeResult;
import app.tracker.core.location.geocode.Geocoder;
import lib.location.client.api.LocationCallback2;
import lib.location.client.api.LocationClient;
import shared.core.app.ui.map.MapLoadedListener;
import shared.core.app.ui.map.MapLocationListener;
import shared.core.app.ui.map.MapReadyListener;
import shared.core.app.ui.map.MapSelectionListener;
import shared.core.app.ui.map.SuggestionListener;

/**
 * The app's map: markers, circles, a route and the camera on the map view, the phone's place
 * (LocationClient), and the addresses and place searches behind it (Geocoder). Screens add it to
 * a container and hear it through their listeners. Calls made before the map has loaded that
 * draw something are dropped; screens draw in onMapLoaded.
 */
public class MapFragment extends Fragment implements LocationCallback2 {
    private static final float DEFAULT_ZOOM = 16f;
    /** How many names requestSuggestions offers. */
    private static final int SUGGESTIONS = 5;

    private StandInMapView mapView;
    private MapReadyListener mapReadyListener;
    private MapLoadedListener mapLoadedListener;
    private MapSelectionListener mapSelectionListener;
    private MapLocationListener mapLocationListener;
    private SuggestionListener suggestionListener;
    private boolean gesturesEnabled = true;
    private boolean locationEnabled;
    /** locateCurrent is waiting for the phone's place. */
    private boolean locating;
    private CustomLatLng lastFix;
    private LocationClient locationClient;
    private Geocoder geocoder;
    /** The circle drawCircle drew; setRadius changes it. */
    private String regionCircleId;
    /** The id the next marker takes (setMarkerId). */
    private String nextMarkerId;
    private int lastId;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new StandInMapView(inflater.getContext());
        mapView.setGesturesEnabled(gesturesEnabled);
        mapView.setOnMapClickListener(this::onMapPoint);
        mapView.setOnCameraIdleListener(this::onMapPoint);
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler.post(this::onMapLoaded);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (locationEnabled || locating) {
            startLocation();
        }
    }

    @Override
    public void onStop() {
        stopLocation();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        mapView = null;
        super.onDestroyView();
    }

    private void onMapLoaded() {
        if (mapView == null) {
            return;
        }
        MapReadyListener ready = mapReadyListener;
        if (ready != null) {
            ready.onMapLoaded();
        }
        if (mapLoadedListener != null && mapLoadedListener != (Object) ready) {
            mapLoadedListener.onMapLoaded();
        }
    }

    private void onMapPoint(double latitude, double longitude) {
        if (mapSelectionListener != null) {
            mapSelectionListener.onMapClicked(new CustomLatLng(latitude, longitude));
        }
    }

    public void setMapReadyListener(MapReadyListener listener) {
        mapReadyListener = listener;
    }

    public void setMapLoadedListener(MapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setMapSelectionListener(MapSelectionListener listener) {
        mapSelectionListener = listener;
    }

    public void setMapLocationListener(MapLocationListener listener) {
        mapLocationListener = listener;
    }

    public void setSuggestionListener(SuggestionListener listener) {
        suggestionListener = listener;
    }

    /** Panning by a drag; taps are heard either way. */
    public void setGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
        if (mapView != null) {
            mapView.setGesturesEnabled(enabled);
        }
    }

    /**
     * Shows the phone's place on the map while the map is on screen. The first fix goes to the
     * location listener's onLocationPicked.
     */
    public void setLocationEnabled(boolean enabled) {
        locationEnabled = enabled;
        if (enabled && isStarted()) {
            startLocation();
        } else if (!enabled && !locating) {
            stopLocation();
        }
    }

    /** Finds where the phone is; the selection listener's onLocationSelected hears it. */
    public void locateCurrent() {
        locating = true;
        if (lastFix != null && locationEnabled) {
            handler.post(() -> onLocationChanged(lastFix.latitude, lastFix.longitude));
        } else if (isStarted()) {
            startLocation();
        }
    }

    /** Stops finding the phone's place. */
    public void release() {
        locating = false;
        stopLocation();
    }

    private boolean isStarted() {
        return isAdded() && getView() != null;
    }

    private void startLocation() {
        if (locationClient == null) {
            locationClient = new LocationClient(requireContext());
        }
        locationClient.requestLocationUpdates(this);
    }

    private void stopLocation() {
        if (locationClient != null) {
            locationClient.release();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        onLocationChanged(location.getLatitude(), location.getLongitude());
    }

    private void onLocationChanged(double latitude, double longitude) {
        boolean first = lastFix == null;
        lastFix = new CustomLatLng(latitude, longitude);
        if (mapView != null) {
            mapView.setMyLocation(latitude, longitude);
        }
        if (first && locationEnabled && mapLocationListener != null) {
            mapLocationListener.onLocationPicked(new CustomLatLng(latitude, longitude));
        }
        if (locating) {
            locating = false;
            if (!locationEnabled) {
                stopLocation();
            }
            if (mapSelectionListener != null) {
                mapSelectionListener.onLocationSelected(new CustomLatLng(latitude, longitude));
            }
        }
    }

    /** Adds a marker of this type (1 lost, 2 connected, 3 found) and returns its id. */
    public String addMarker(String title, CustomLatLng latLng, int type) {
        int icon = type == 3 ? R.drawable.icon_marker_found : type == 2 ? R.drawable.icon_marker_connected : R.drawable.icon_marker_lost;
        return addMarker(title, latLng, type, null, icon);
    }

    /**
     * Adds a marker that shows a picture and returns its id. The map shows the default picture;
     * it fetches no avatar.
     */
    public String addMarker(String title, CustomLatLng latLng, int type, String avatar, int defaultRes) {
        String id = nextMarkerId != null ? nextMarkerId : newId("marker");
        nextMarkerId = null;
        if (mapView != null) {
            mapView.addMarker(id, latLng.latitude, latLng.longitude, title, ContextCompat.getDrawable(mapView.getContext(), defaultRes));
        }
        return id;
    }

    /** The next marker added takes this id. */
    public void setMarkerId(String id) {
        nextMarkerId = id;
    }

    public void clearMarkers() {
        if (mapView != null) {
            mapView.clearMarkers();
        }
    }

    /** Draws the region circle, radius in metres; setRadius changes it. */
    public void drawCircle(CustomLatLng latLng, int radius) {
        regionCircleId = addCircle(null, latLng, radius);
    }

    /** Adds a circle (radius 0 marks a point) and returns its id. */
    public String addCircle(String title, CustomLatLng latLng, int radius) {
        String id = newId("circle");
        if (mapView != null) {
            mapView.addCircle(id, latLng.latitude, latLng.longitude, radius);
        }
        return id;
    }

    public void setRadius(int radius) {
        if (mapView != null && regionCircleId != null) {
            mapView.setCircleRadius(regionCircleId, radius);
        }
    }

    public void removeCircle(String id) {
        if (mapView != null) {
            mapView.removeCircle(id);
        }
    }

    public void clearCircles() {
        regionCircleId = null;
        if (mapView != null) {
            mapView.clearCircles();
        }
    }

    /** Draws a route through the points, and shows them all when fit is true. */
    public void drawRoute(List<CustomLatLng> points, boolean fit) {
        if (mapView != null) {
            mapView.setRoute(toPoints(points));
        }
        if (fit) {
            showLocations(points, true);
        }
    }

    /** Moves the camera so that the points show, at most at street zoom. */
    public void showLocations(List<CustomLatLng> points, boolean animate) {
        if (mapView != null) {
            mapView.fit(toPoints(points), DEFAULT_ZOOM);
        }
    }

    public void moveCamera(CustomLatLng latLng, boolean animate) {
        if (mapView != null) {
            mapView.moveCamera(latLng.latitude, latLng.longitude, mapView.getZoom());
        }
    }

    /** Goes to the point and looks up its address for the location listener. */
    public void animateTo(CustomLatLng latLng) {
        moveCamera(latLng, true);
        getGeocoder().geocode(latLng.latitude, latLng.longitude, (result, status) -> {
            if (mapLocationListener != null) {
                mapLocationListener.onAddressResolved(latLng, status == Geocoder.STATUS_OK ? result.getAddress() : "");
            }
        });
    }

    public void setZoomLevel(float zoom) {
        if (mapView != null) {
            mapView.moveCamera(mapView.getCameraLatitude(), mapView.getCameraLongitude(), zoom);
        }
    }

    /** The zoom at which a circle of this radius in metres fills most of the map. */
    public float getZoomForRadius(int radius) {
        if (mapView == null) {
            return DEFAULT_ZOOM;
        }
        return mapView.getZoomForSpan(2.0 * radius, mapView.getCameraLatitude());
    }

    /** Looks up the place names that match the text, for the suggestion listener. */
    public void requestSuggestions(String query) {
        getGeocoder().search(query, SUGGESTIONS, results -> {
            List<String> names = new ArrayList<>();
            for (GeocodeResult result : results) {
                names.add(result.getAddress());
            }
            if (suggestionListener != null) {
                suggestionListener.onSuggestionsLoaded(names);
            }
        });
    }

    /**
     * Goes to the first of at most max places that match the text: the selection listener hears
     * the place, the location listener its address. With no match the map stays as it was.
     */
    public void searchPlace(String query, int max) {
        getGeocoder().search(query, max, results -> {
            if (results.isEmpty()) {
                return;
            }
            GeocodeResult place = results.get(0);
            CustomLatLng latLng = new CustomLatLng(place.latitude, place.longitude);
            moveCamera(latLng, true);
            if (mapSelectionListener != null) {
                mapSelectionListener.onLocationSelected(latLng);
            }
            if (mapLocationListener != null) {
                mapLocationListener.onAddressResolved(latLng, place.getAddress());
            }
            if (suggestionListener != null) {
                suggestionListener.onSuggestionSelected(latLng, place.getAddress());
            }
        });
    }

    private Geocoder getGeocoder() {
        if (geocoder == null) {
            geocoder = new Geocoder(requireContext());
        }
        return geocoder;
    }

    private String newId(String kind) {
        return kind + (++lastId);
    }

    private static List<double[]> toPoints(List<CustomLatLng> latLngs) {
        List<double[]> points = new ArrayList<>();
        for (CustomLatLng latLng : latLngs) {
            points.add(new double[]{latLng.latitude, latLng.longitude});
        }
        return points;
    }
}
