/*
 * Turns points into addresses and names into places through the platform geocoder. On API 33 and
 * later the platform's listener-based calls do the lookup; on older systems the blocking calls run
 * on one shared background thread, so those lookups run one at a time in request order. Either
 * way, the raw Address lists pass through toResults. Every answer, including an immediate failure,
 * is posted to the main looper, so a listener is called only after geocode or search has returned.
 */
package app.tracker.core.location.geocode;

import android.content.Context;
import android.location.Address;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's geocoder over the platform's android.location.Geocoder: the address of a point, and
 * the places that match a name. Lookups run off the main thread; answers come on it.
 */
public class Geocoder {
    public static final int STATUS_OK = 0;
    public static final int STATUS_NOT_FOUND = 1;
    public static final int STATUS_FAILED = 2;

    /** Hears the places found for a name, on the main thread; empty when none or on failure. */
    public interface OnSearchListener {
        void onSearch(List<GeocodeResult> results);
    }

    /**
     * One thread is shared by every instance, so a slow lookup delays the ones queued behind it.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "geocoder");
        thread.setDaemon(true);
        return thread;
    });

    private final android.location.Geocoder platform;
    private final Handler main = new Handler(Looper.getMainLooper());

    public Geocoder(Context context) {
        // The application context keeps the geocoder from holding on to a screen's context.
        platform = new android.location.Geocoder(context.getApplicationContext());
    }

    /** Looks up the address of a point. */
    public void geocode(double latitude, double longitude, OnGeocodeListener listener) {
        if (!android.location.Geocoder.isPresent()) {
            main.post(() -> listener.onGeocode(null, STATUS_FAILED));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The platform may call this listener on a thread of its own, which is why both
            // callbacks post to main.
            platform.getFromLocation(latitude, longitude, 1, new android.location.Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    deliver(addresses, listener);
                }

                @Override
                public void onError(String message) {
                    main.post(() -> listener.onGeocode(null, STATUS_FAILED));
                }
            });
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                deliver(platform.getFromLocation(latitude, longitude, 1), listener);
            } catch (IOException | IllegalArgumentException e) {
                main.post(() -> listener.onGeocode(null, STATUS_FAILED));
            }
        });
    }

    /** Looks up at most max places whose names match the text. */
    public void search(String name, int max, OnSearchListener listener) {
        // A null or blank name gives an empty list without any lookup, the same answer as no match
        // or a failure.
        if (name == null || name.trim().isEmpty() || !android.location.Geocoder.isPresent()) {
            main.post(() -> listener.onSearch(Collections.<GeocodeResult>emptyList()));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            platform.getFromLocationName(name, max, new android.location.Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    List<GeocodeResult> results = toResults(addresses);
                    main.post(() -> listener.onSearch(results));
                }

                @Override
                public void onError(String message) {
                    main.post(() -> listener.onSearch(Collections.<GeocodeResult>emptyList()));
                }
            });
            return;
        }
        EXECUTOR.execute(() -> {
            List<GeocodeResult> results;
            try {
                results = toResults(platform.getFromLocationName(name, max));
            } catch (IOException | IllegalArgumentException e) {
                results = Collections.emptyList();
            }
            // results is assigned in two branches, so the lambda needs this effectively final
            // copy.
            List<GeocodeResult> found = results;
            main.post(() -> listener.onSearch(found));
        });
    }

    private void deliver(List<Address> addresses, OnGeocodeListener listener) {
        List<GeocodeResult> results = toResults(addresses);
        main.post(() -> {
            // Only one address was asked for, and entries without text are dropped, so a non-empty
            // platform list can still end as STATUS_NOT_FOUND.
            if (results.isEmpty()) {
                listener.onGeocode(null, STATUS_NOT_FOUND);
            } else {
                listener.onGeocode(results.get(0), STATUS_OK);
            }
        });
    }

    /** The places with a usable text: the first address line, else the place's name. */
    private static List<GeocodeResult> toResults(List<Address> addresses) {
        List<GeocodeResult> results = new ArrayList<>();
        if (addresses == null) {
            return results;
        }
        for (Address address : addresses) {
            // getMaxAddressLineIndex is -1 when the address has no lines, so such a place falls
            // back to its feature name; a place with neither is skipped.
            String text = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
            if (text != null && !text.isEmpty()) {
                results.add(new GeocodeResult(text, address.getLatitude(), address.getLongitude()));
            }
        }
        return results;
    }
}
