/*
 * Checks the RINEX text the writer builds: header labels, the loss-of-lock flag, one observation
 * epoch and hourly file names. previous maps a satellite number to the signal keys whose phase was
 * written in the last epoch. lockFlag reads it and observationEpoch rewrites it, so each test
 * fills it before the call.
 */
package gnss;

import android.location.GnssMeasurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.gnss.time.MockLocationSettings;
import app.gnss.time.RinexSettings;
import testing.Logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RinexWriterTest {

    private final RinexSettings settings = Logs.settings();

    @Test
    public void headerLabelsStartAtColumn61() throws Exception {
        String header = RinexWriter.header((byte) 2, Logs.clock(), Logs.FULL_BIAS, "1.0.0", settings,
                new MockLocationSettings(null, null), "Maker Model (Android 15)", settings);
        List<String> labels = List.of("RINEX VERSION / TYPE", "PGM / RUN BY / DATE", "COMMENT", "MARKER NAME", "MARKER TYPE",
                "OBSERVER / AGENCY", "REC # / TYPE / VERS", "ANT # / TYPE", "APPROX POSITION XYZ", "ANTENNA: DELTA H/E/N",
                "SYS / # / OBS TYPES", "TIME OF FIRST OBS", "GLONASS SLOT / FRQ #", "SYS / PHASE SHIFT", "GLONASS COD/PHS/BIS", "END OF HEADER");
        // A RINEX header label starts at column 61. Every line must therefore be longer than 60
        // characters, and substring(60) must be exactly one known label.
        for (String line : header.split("\n")) {
            assertTrue(line, line.length() > 60 && labels.contains(line.substring(60)));
        }
        // The run time is UTC, 18 s behind the 9:00:04 GPS time of the first observation.
        assertTrue(header.contains("20261213 085946 UTC PGM / RUN BY / DATE\n"));
        assertTrue(header.contains("  2026    12    13     9     0    4.0000000     GPS         TIME OF FIRST OBS\n"));
        assertTrue(header.endsWith("END OF HEADER\n"));
    }

    /**
     * A phase that was not written in the epoch before, or that slipped, carries the
     * loss-of-lock flag "1".
     */
    @Test
    public void lossOfLockFlagMarksPhasesThatBeginOrSlip() throws Exception {
        GnssMeasurement tracked = Logs.measurement("Raw,5,1,16399,0,1,10,40,0,0.05,1,0,0.005,1575420000,0,C");
        GnssMeasurement slipped = Logs.measurement("Raw,5,1,16399,0,1,10,40,0,0.05,5,0,0.005,1575420000,0,C");
        GnssMeasurement invalid = Logs.measurement("Raw,5,1,16399,0,1,10,40,0,0.05,0,0,0.005,1575420000,0,C");
        HashMap<Integer, HashSet<Byte>> previous = new HashMap<>();
        // An empty map means no phase was written before, so even a tracked phase gets "1".
        assertEquals("1", RinexWriter.lockFlag(tracked, previous, settings));
        previous.put(5, new HashSet<>(List.of((byte) 10)));
        assertEquals(" ", RinexWriter.lockFlag(tracked, previous, settings));
        // The slipped row differs from tracked only in its phase-state field, 5 against 1; the
        // invalid row has 0 there.
        assertEquals("1", RinexWriter.lockFlag(slipped, previous, settings));
        previous.clear();
        assertEquals("1", RinexWriter.lockFlag(invalid, previous, settings));
    }

    @Test
    public void epochHoldsOneLinePerSatelliteWithSlotsInHeaderOrder() throws Exception {
        List<GnssMeasurement> measurements = Logs.measurements(
                "Raw,5,1,16399,0.03963,32403933287181,10,40.25,-100,0.05,1,19029.367279836,0.005,1575420000,0,C",
                "Raw,1,6,19464,0.03963,32403933287181,10,35.5,100,0.05,0,0,0.005,1575420000,0,C",
                "Raw,1,6,19464,0.03963,32403933287181,10,30,100,0.05,0,0,0.005,1176450000,0,Q");
        HashMap<Integer, HashSet<Byte>> previous = new HashMap<>();
        // Svid 5 with key 10 and svid 1 with key 61 match the GPS and Galileo E1 C keys asserted
        // in signalKeysAndIndexesNameEachSignal.
        previous.put(5, new HashSet<>(List.of((byte) 10)));
        previous.put(1, new HashSet<>(List.of((byte) 61)));
        String epoch = RinexWriter.observationEpoch(Logs.clock(), Logs.FULL_BIAS, 0.0, measurements, settings,
                new HashMap<>(), previous, Logs.FULL_BIAS, 0.0, 1.0);
        // Each field is 16 characters: a value right-aligned in 14 with 3 decimals, then two flag
        // columns. Blank fields fill the header slots a satellite lacks, such as the Galileo phase
        // whose phase state is 0.
        String blank = "                ";
        String range = "  20000000.000  ";
        // The epoch line ends with flag 0 and 2 satellites. Galileo's +100 m/s gives -525.504 Hz
        // at E1 and -392.421 = -100 × 1176.45e6 / c at 1176.45 MHz.
        assertEquals("> 2026 12 13  9  0  4.0000000  0  2\n"
                + "G05" + range + "    100000.002  " + "       525.504  " + "        40.250  " + blank.repeat(4) + "\n"
                + "E01" + blank.repeat(4) + range + blank + "      -525.504  " + "        35.500  "
                + range + blank + "      -392.421  " + "        30.000  \n", epoch);
        // the Galileo E1C phase was not written, so it no longer counts as tracked
        assertEquals(new HashSet<>(), previous.get(1));
    }

    /**
     * Station id, day of year, hour letter and two-digit year: 13 December is day 347, 09 h is J.
     */
    @Test
    public void fileNamesCarryDayAndHour() {
        // The hour letter counts A as hour 0, so 9 h is J and one hour later is K. Adding 15 h to
        // 9 h reaches hour 0 of day 348, which is A.
        assertEquals("EXMP347J.26o", RinexWriter.observationFileName(Logs.TIME_NANOS, Logs.FULL_BIAS, "EXMP", true, 7, settings));
        assertEquals("EXMP347K.26o", RinexWriter.observationFileName(Logs.TIME_NANOS + 3600_000_000_000L, Logs.FULL_BIAS, "EXMP", true, 7, settings));
        assertEquals("EXMP348A.26o", RinexWriter.observationFileName(Logs.TIME_NANOS + 15 * 3600_000_000_000L, Logs.FULL_BIAS, "EXMP", true, 7, settings));
    }
}
