package geo.map.coord.util;

/**
 * Tells whether a WGS-84 position lies in mainland China, where maps use GCJ-02 coordinates.
 */
public class CoordinateChecker {

    public static boolean shouldConvert(double lat, double lng) {
        return lng >= 72.004 && lng <= 137.8347 && lat >= 0.8293 && lat <= 55.8271;
    }
}
