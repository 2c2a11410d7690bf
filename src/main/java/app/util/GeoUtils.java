package app.util;

/**
 * Convert from Global Positioning System (GPS) data to Cartesian coordinates.
 */
public class GeoUtils {

    private static final double WGS84_A = 6378137.0;        // WGS 84 semi-major axis constant in meters
    private static final double WGS84_E2 = 0.00669437999013;        // square of WGS 84 eccentricity

    /**
     * A point in Earth-Centered Earth-Fixed (ECEF) coordinates, in meters.
     */
    public static class Xyz {
        public double x;
        public double y;
        public double z;
    }

    /**
     * Convert to Earth-Centered Earth-Fixed coordinates.
     * <p>
     * From lat, lon and height (in meters) to x, y and z (also in meters) using the WGS84
     * reference ellipsoid.
     */
    public static Xyz toEcef(double latitude, double longitude, double height) {

        // N is the prime vertical radius of curvature; at latitude 0 it equals WGS84_A, 6378137 m.
        double N = (WGS84_A / Math.sqrt(1 - (WGS84_E2 * Math.sin(Math.toRadians(latitude)) * Math.sin(Math.toRadians(latitude)))));

        Xyz xyz = new Xyz();
        // Example: latitude 0, longitude 0, height 0 gives x = 6378137, y = 0, z = 0.
        xyz.x = (N + height) * Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(longitude));
        xyz.y = (N + height) * Math.cos(Math.toRadians(latitude)) * Math.sin(Math.toRadians(longitude));
        // The (1 - e²) factor makes the polar axis shorter than the equatorial one; at latitude
        // 90, z is about 6356752 m.
        xyz.z = (((1 - WGS84_E2) * N) + height) * Math.sin(Math.toRadians(latitude));

        return xyz;
    }

}
