// Stand-in for the phone's GNSS receiver, a device: it replays a raw measurement log into Robolectric's LocationManager.
package stubs;

import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Log: UTF-8 text, one comma-separated record a line; '#' lines and blank lines are ignored; a field marked ? may be empty (value left unset).
 * Clock,timeNanos,fullBiasNanos?,biasNanos,biasUncertaintyNanos,driftNanosPerSecond,hardwareClockDiscontinuityCount,leapSecond? starts an
 *   epoch (empty fullBiasNanos: no GPS time yet). Raw,svid,constellationType,state,timeOffsetNanos,receivedSvTimeNanos,receivedSvTimeUncertaintyNanos,
 *   cn0DbHz,pseudorangeRateMetersPerSecond,pseudorangeRateUncertaintyMetersPerSecond,accumulatedDeltaRangeState,accumulatedDeltaRangeMeters,
 *   accumulatedDeltaRangeUncertaintyMeters,carrierFrequencyHz?,multipathIndicator,codeType? adds a measurement to the current epoch.
 * Fix,provider,latitudeDeg,longitudeDeg,altitudeM,accuracyM adds a location fix (time = now, elapsedRealtimeNanos set) to the current epoch.
 */
public final class GnssReceiverStandIn {

    /** One epoch of the log: its measurement event, plus location fixes given with it (may be empty). */
    public static final class Epoch {
        public final GnssMeasurementsEvent event;
        public final List<Location> fixes;

        Epoch(GnssClock clock, List<GnssMeasurement> measurements, List<Location> fixes) {
            this.event = new GnssMeasurementsEvent.Builder().setClock(clock).setMeasurements(measurements).build();
            this.fixes = Collections.unmodifiableList(fixes);
        }
    }

    /** Parses the whole log; a malformed line throws an IOException naming the file and line. */
    public static List<Epoch> read(File log) throws IOException {
        List<Epoch> epochs = new ArrayList<>();
        GnssClock clock = null;
        List<GnssMeasurement> measurements = new ArrayList<>();
        List<Location> fixes = new ArrayList<>();
        int lineNo = 0;
        try (BufferedReader in = Files.newBufferedReader(log.toPath(), StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; ) {
                lineNo++;
                String record = line.strip();
                if (record.isEmpty() || record.startsWith("#")) {
                    continue;
                }
                String[] f = record.split("\\s*,\\s*", -1);
                try {
                    int expected = f[0].equals("Clock") ? 8 : f[0].equals("Raw") ? 16 : f[0].equals("Fix") ? 6 : -1;
                    if (f.length != expected) {
                        throw new IllegalArgumentException(expected < 0 ? "unknown record type '" + f[0] + "'"
                                : f[0] + " record needs " + expected + " fields, has " + f.length);
                    }
                    if (f[0].equals("Clock")) {
                        if (clock != null) {
                            epochs.add(new Epoch(clock, measurements, fixes));
                            measurements = new ArrayList<>();
                            fixes = new ArrayList<>();
                        }
                        clock = clock(f);
                    } else if (clock == null) {
                        throw new IllegalArgumentException(f[0] + " record before the first Clock record");
                    } else if (f[0].equals("Raw")) {
                        measurements.add(measurement(f));
                    } else {
                        fixes.add(fix(f));
                    }
                } catch (IllegalArgumentException e) { // NumberFormatException included
                    throw new IOException(log + ":" + lineNo + ": " + e.getMessage(), e);
                }
            }
        }
        if (clock != null) {
            epochs.add(new Epoch(clock, measurements, fixes));
        }
        return epochs;
    }

    /** Hands the epoch's measurement event, then each of its fixes, to the LocationManager's registered listeners. */
    public static void deliver(LocationManager locationManager, Epoch epoch) {
        ShadowLocationManager shadow = Shadows.shadowOf(locationManager);
        shadow.simulateGnssMeasurementsEvent(epoch.event);
        for (Location fix : epoch.fixes) {
            shadow.simulateLocation(fix);
        }
    }

    private static GnssClock clock(String[] f) {
        GnssClock c = new GnssClock();
        c.setTimeNanos(Long.parseLong(f[1]));
        if (!f[2].isEmpty()) { c.setFullBiasNanos(Long.parseLong(f[2])); }
        c.setBiasNanos(Double.parseDouble(f[3]));
        c.setBiasUncertaintyNanos(Double.parseDouble(f[4]));
        c.setDriftNanosPerSecond(Double.parseDouble(f[5]));
        c.setHardwareClockDiscontinuityCount(Integer.parseInt(f[6]));
        if (!f[7].isEmpty()) { c.setLeapSecond(Integer.parseInt(f[7])); }
        return c;
    }

    private static GnssMeasurement measurement(String[] f) {
        GnssMeasurement m = new GnssMeasurement();
        m.setSvid(Integer.parseInt(f[1]));
        m.setConstellationType(Integer.parseInt(f[2]));
        m.setState(Integer.parseInt(f[3]));
        m.setTimeOffsetNanos(Double.parseDouble(f[4]));
        m.setReceivedSvTimeNanos(Long.parseLong(f[5]));
        m.setReceivedSvTimeUncertaintyNanos(Long.parseLong(f[6]));
        m.setCn0DbHz(Double.parseDouble(f[7]));
        m.setPseudorangeRateMetersPerSecond(Double.parseDouble(f[8]));
        m.setPseudorangeRateUncertaintyMetersPerSecond(Double.parseDouble(f[9]));
        m.setAccumulatedDeltaRangeState(Integer.parseInt(f[10]));
        m.setAccumulatedDeltaRangeMeters(Double.parseDouble(f[11]));
        m.setAccumulatedDeltaRangeUncertaintyMeters(Double.parseDouble(f[12]));
        if (!f[13].isEmpty()) { m.setCarrierFrequencyHz(Float.parseFloat(f[13])); }
        m.setMultipathIndicator(Integer.parseInt(f[14]));
        if (!f[15].isEmpty()) { m.setCodeType(f[15]); }
        return m;
    }

    private static Location fix(String[] f) {
        Location l = new Location(f[1]);
        l.setLatitude(Double.parseDouble(f[2]));
        l.setLongitude(Double.parseDouble(f[3]));
        l.setAltitude(Double.parseDouble(f[4]));
        l.setAccuracy(Float.parseFloat(f[5]));
        // The fix time is the wall clock when read() parses the line, not when deliver() hands the
        // fix over, so every fix in a log gets nearly the same time.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }
}
