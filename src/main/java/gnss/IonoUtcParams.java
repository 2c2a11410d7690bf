/*
 * Holds ionospheric alpha/beta coefficients and UTC parameters as process-wide static fields, plus
 * the satelliteMap that GnssGlonassUtils.remapSvid reads. Each double starts as NaN until set, so
 * readers can test Double.isNaN for an unknown value; all fields are public and mutable with no
 * synchronisation.
 */
package gnss;

import java.util.HashMap;

public class IonoUtcParams {
    /**
     * Keyed by svid; each entry holds the channel that remapSvid returns for that id.
     */
    public static HashMap<Integer, SatelliteChannel> satelliteMap = new HashMap<>();
    public static double ionoAlpha0 = Double.NaN;
    public static double ionoAlpha1 = Double.NaN;
    public static double ionoAlpha2 = Double.NaN;
    public static double ionoAlpha3 = Double.NaN;
    public static double ionoBeta0 = Double.NaN;
    public static double ionoBeta1 = Double.NaN;
    public static double ionoBeta2 = Double.NaN;
    public static double ionoBeta3 = Double.NaN;
    /**
     * utcA1, utcTot and utcWnt have no setter here and change only by direct field assignment.
     */
    public static double utcA0 = Double.NaN;
    public static double utcA1 = Double.NaN;
    public static double utcTot = Double.NaN;
    public static double utcWnt = Double.NaN;

    public static void setIonoAlpha0(double v) {
        ionoAlpha0 = v;
    }

    public static void setIonoAlpha1(double v) {
        ionoAlpha1 = v;
    }

    public static void setIonoAlpha2(double v) {
        ionoAlpha2 = v;
    }

    public static void setIonoAlpha3(double v) {
        ionoAlpha3 = v;
    }

    public static void setIonoBeta0(double v) {
        ionoBeta0 = v;
    }

    public static void setIonoBeta1(double v) {
        ionoBeta1 = v;
    }

    public static void setIonoBeta2(double v) {
        ionoBeta2 = v;
    }

    public static void setIonoBeta3(double v) {
        ionoBeta3 = v;
    }

    public static void setUtcA0(double v) {
        utcA0 = v;
    }
}
