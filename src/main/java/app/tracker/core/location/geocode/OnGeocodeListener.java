package app.tracker.core.location.geocode;

/**
 * Hears the address of a point, on the main thread. status is Geocoder.STATUS_OK with a result,
 * otherwise STATUS_NOT_FOUND or STATUS_FAILED with none.
 */
public interface OnGeocodeListener {
    void onGeocode(GeocodeResult result, int status);
}
