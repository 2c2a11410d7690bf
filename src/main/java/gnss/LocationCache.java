/*
 * Holds the last latitude, longitude and altitude for the GPS, fused and network providers in
 * static fields, one shared copy per process; each setter only assigns its field.
 */
package gnss;

/**
 * The latest fix of each location provider, at full precision.
 */
public class LocationCache {

    /**
     * All start at 0.0, so an unset coordinate cannot be told from a real zero; the fields are
     * also public and writable without the setters.
     */
    public static double gpsLatitude, gpsLongitude, gpsAltitude;
    public static double fusedLatitude, fusedLongitude, fusedAltitude;
    public static double networkLatitude, networkLongitude, networkAltitude;

    public static void setGpsLatitude(double value) {
        gpsLatitude = value;
    }

    public static void setGpsLongitude(double value) {
        gpsLongitude = value;
    }

    public static void setGpsAltitude(double value) {
        gpsAltitude = value;
    }

    public static void setFusedLatitude(double value) {
        fusedLatitude = value;
    }

    public static void setFusedLongitude(double value) {
        fusedLongitude = value;
    }

    public static void setFusedAltitude(double value) {
        fusedAltitude = value;
    }

    public static void setNetworkLatitude(double value) {
        networkLatitude = value;
    }

    public static void setNetworkLongitude(double value) {
        networkLongitude = value;
    }

    public static void setNetworkAltitude(double value) {
        networkAltitude = value;
    }
}
