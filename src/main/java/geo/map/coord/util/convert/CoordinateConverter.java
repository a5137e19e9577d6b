/*
 * Both directions share one offset, built as a polynomial-plus-sine sum around lng 105, lat 35 and
 * then scaled to degrees with the two ellipsoid constants. convert adds the offset and revert
 * subtracts it.
 */
package geo.map.coord.util.convert;

/**
 * Converts between WGS-84 and GCJ-02 (China's map datum). Both return {lat, lng}.
 */
public class CoordinateConverter {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    /** WGS-84 to GCJ-02. */
    public static double[] convert(double lat, double lng) {
        double[] d = offset(lat, lng);
        return new double[]{lat + d[0], lng + d[1]};
    }

    /** GCJ-02 back to WGS-84, to within a metre or so. */
    public static double[] revert(double lat, double lng) {
        // The offset is evaluated at the given GCJ-02 point rather than at the unknown WGS-84 one,
        // so the error is how much the offset changes across that shift.
        double[] d = offset(lat, lng);
        return new double[]{lat - d[0], lng - d[1]};
    }

    private static double[] offset(double lat, double lng) {
        double x = lng - 105.0;
        double y = lat - 35.0;
        // At lat 35, lng 105, x and y are 0 and every sine and root term is 0, so the raw sums are
        // -100 for dLat and 300 for dLng before scaling.
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + wave(x) + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + wave(x) + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // Scales the raw values by the ellipsoid's curvature at radLat; dLng is also divided by
        // cos(radLat), so it grows toward the poles.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLng};
    }

    private static double wave(double x) {
        return (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
    }
}
