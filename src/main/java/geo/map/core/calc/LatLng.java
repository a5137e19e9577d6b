package geo.map.core.calc;

/**
 * A point on the earth in degrees, as the distance helpers take it.
 */
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
