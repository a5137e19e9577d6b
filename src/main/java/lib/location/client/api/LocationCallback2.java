package lib.location.client.api;

import android.location.Location;

/**
 * Hears where the phone is, on the main thread.
 */
public interface LocationCallback2 {
    void onLocationChanged(Location location);
}
