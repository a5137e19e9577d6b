package lib.location.client.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Where the phone is, over the platform's LocationManager: the last known fix at once, then
 * each new fix from the GPS and network providers that are on, until release().
 */
public class LocationClient {
    /** Least time between fixes, in milliseconds. */
    private static final long MIN_TIME = 2000;

    private final Context context;
    private final LocationManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private LocationCallback2 callback;
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (callback != null) {
                callback.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts telling the callback where the phone is. Without a location permission nothing
     * comes.
     */
    public void requestLocationUpdates(LocationCallback2 callback) {
        release();
        if (manager == null || !hasPermission()) {
            return;
        }
        this.callback = callback;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!manager.isProviderEnabled(provider)) {
                continue;
            }
            try {
                manager.requestLocationUpdates(provider, MIN_TIME, 0, listener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // the provider went away or the permission was taken back meanwhile
            }
        }
        Location last = getLastKnownLocation();
        if (last != null) {
            Location fix = last;
            main.post(() -> listener.onLocationChanged(fix));
        }
    }

    /** The newest fix the GPS and network providers that are on know; null without one or without a location permission. */
    public Location getLastKnownLocation() {
        if (manager == null || !hasPermission()) {
            return null;
        }
        Location last = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location known = manager.isProviderEnabled(provider) ? manager.getLastKnownLocation(provider) : null;
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // the provider went away or the permission was taken back meanwhile
            }
        }
        return last;
    }

    /** Stops the updates. */
    public void release() {
        callback = null;
        main.removeCallbacksAndMessages(null);
        if (manager != null) {
            manager.removeUpdates(listener);
        }
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
