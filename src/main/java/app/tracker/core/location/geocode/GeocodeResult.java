package app.tracker.core.location.geocode;

/**
 * One place the geocoder found: its address and its point.
 */
public class GeocodeResult {
    public final String address;
    public final double latitude;
    public final double longitude;
    /** When the place was recorded (seconds), for an address from GeocodeCache; else 0. */
    public long time;

    public GeocodeResult(String address, double latitude, double longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }
}
