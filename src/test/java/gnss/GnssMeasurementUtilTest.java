/*
 * Exercises the static helpers that turn raw GNSS measurements into RINEX quantities: pseudorange,
 * carrier phase, Doppler, epoch times, leap seconds, signal keys, frequency bands and usability.
 * Measurements and the clock come from comma-separated log rows parsed by Logs. Each case is one
 * row with a field or two changed from a shared baseline. Most calls take the same full bias, a
 * boolean flag, a precision of 7 and the shared settings.
 */
package gnss;

import android.location.GnssClock;
import android.location.GnssMeasurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;

import app.gnss.time.RinexSettings;
import testing.Logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GnssMeasurementUtilTest {

    /**
     * Every method of one test instance uses this settings object, and
     * carrierPhaseFollowsTheBiasUsedForThePseudorange switches two phase options off on it.
     */
    private final RinexSettings settings = Logs.settings();

    /**
     * 20,000 km is 66712819.03963 ns of travel: transmit times 66712819 ns before the receive time
     * in each system's frame, the rest in the time offset.
     */
    @Test
    public void pseudorangeReducesTheReceiveTimeToEachSystemsFrame() throws Exception {
        // Each row's receive field is the system's time less 66712819 ns, e.g. for GPS
        // 32404000000000 - 66712819 = 32403933287181. The 0.03963 ns offset field supplies the
        // rest of the 20 000 km.
        GnssClock clock = Logs.clock();
        // GPS: time of week 32404 s
        assertPseudorange(20_000_000.0, "Raw,5,1,16399,0.03963,32403933287181,10,40,0,0.05,1,0,0.005,1575420000,0,C", clock, Logs.FULL_BIAS);
        // BeiDou: time of week less 14 s
        assertPseudorange(20_000_000.0, "Raw,11,5,16399,0.03963,32389933287181,10,40,0,0.05,1,0,0.005,1561098000,0,I", clock, Logs.FULL_BIAS);
        // GLONASS: time of day + 3 h - 18 s = 43186 s
        assertPseudorange(20_000_000.0, "Raw,3,3,32967,0.03963,43185933287181,10,40,0,0.05,1,0,0.005,,0,C", clock, Logs.FULL_BIAS);
        // 0.01 s into a week, transmitted in the week before
        long fullBias = Logs.TIME_NANOS - (2449L * GnssMeasurementUtil.WEEK_NANOS + 10_000_000L);
        // TIME_NANOS minus this full bias is 2449 weeks plus 10 ms. The row's 604799943287181 is
        // 56712819 ns before the week's end, and 10 ms + 56712819 ns gives the same 66712819 ns,
        // so the week must wrap.
        assertPseudorange(20_000_000.0, "Raw,5,1,16399,0.03963,604799943287181,10,40,0,0.05,1,0,0.005,1575420000,0,C", clock, fullBias);
        // no decoded or known time of week
        assertPseudorange(Double.NaN, "Raw,5,1,1,0.03963,32403933287181,10,40,0,0.05,1,0,0.005,1575420000,0,C", clock, Logs.FULL_BIAS);
        // not physical: transmitted after it was received
        assertPseudorange(Double.NaN, "Raw,5,1,16399,0.0,32404000100000,10,40,0,0.05,1,0,0.005,1575420000,0,C", clock, Logs.FULL_BIAS);
    }

    /**
     * JUnit's delta comparison treats two NaNs as equal, so the NaN expectations work; the
     * tolerance is 1 mm.
     */
    private void assertPseudorange(double expected, String raw, GnssClock clock, long fullBias) throws Exception {
        assertEquals(expected, GnssMeasurementUtil.pseudorangeMeters(Logs.measurement(raw), clock, fullBias, 0.0, 18_000_000_000L, 0.0, settings), 0.001);
    }

    /**
     * 19029.367279836 m is 100000 L1 wavelengths, 100000.002031 at the float-converted carrier
     * 1575420032 Hz. The full bias has fallen 10 ns since the phase began and the sub-ns bias is
     * 0.25 ns: 9.75 ns at that carrier is 15.360345 cycles, 0.25 ns is 0.393855.
     */
    @Test
    public void carrierPhaseFollowsTheBiasUsedForThePseudorange() throws Exception {
        GnssMeasurement m = Logs.measurement("Raw,5,1,16399,0,32403933287181,10,40,0,0.05,1,19029.367279836,0.005,1575420000,0,C");
        HashMap<Integer, HashMap<Byte, Long>> starts = new HashMap<>();
        // With no start bias stored for this satellite and signal, only the 0.25 ns sub-ns bias
        // applies, and it takes 0.393855 cycles off.
        assertEquals(100000.002031 - 0.393855, GnssMeasurementUtil.carrierPhaseCycles(m, starts, Logs.FULL_BIAS, 0.25, settings), 1e-5);
        starts.put(5, new HashMap<>());
        // The keys 5 and 10 are the row's first field and its signalKey. The stored full bias lies
        // 10 ns above the current one, which turns the correction into plus 15.360345 cycles.
        starts.get(5).put((byte) 10, Logs.FULL_BIAS + 10);
        assertEquals(100000.002031 + 15.360345, GnssMeasurementUtil.carrierPhaseCycles(m, starts, Logs.FULL_BIAS, 0.25, settings), 1e-5);
        // With both difference options off, neither bias moves the phase, so the result is the
        // plain 100000.002031.
        settings.setConsiderFullBNDifferenceInPhaseMeasurements(false);
        settings.setConsiderFloatBNDifferenceInPhaseMeasurements(false);
        assertEquals(100000.002031, GnssMeasurementUtil.carrierPhaseCycles(m, starts, Logs.FULL_BIAS, 0.25, settings), 1e-5);
    }

    /**
     * -100 m/s at 1575.42 MHz is 525.5035469 Hz; the float-converted carrier 1575420032 Hz adds
     * 0.0000107 Hz unless the nominal frequency is taken.
     */
    @Test
    public void dopplerIsMinusTheRangeRateOverTheWavelength() throws Exception {
        GnssMeasurement m = Logs.measurement("Raw,5,1,16399,0,1,10,40,-100,0.05,1,0,0.005,1575420032,0,C");
        // legacyDoppler divides by the row's carrier of 1575420032 Hz, while dopplerShift with
        // true uses the nominal L1. The 1.0 and 2.0 calls show the second argument scaling the
        // result linearly.
        assertEquals(525.5035575, GnssMeasurementUtil.legacyDoppler(m), 1e-6);
        assertEquals(525.5035469, GnssMeasurementUtil.dopplerShift(m, 1.0, true), 1e-6);
        assertEquals(2 * 525.5035469, GnssMeasurementUtil.dopplerShift(m, 2.0, true), 1e-6);
        GnssMeasurement glonass = Logs.measurement("Raw,3,3,32967,0,1,10,40,-100,0.05,1,0,0.005,,0,C");
        // slot 3 is channel 5: 1602 + 5 * 0.5625 = 1604.8125 MHz
        assertEquals(100 * 1604.8125e6 / 299792458.0, GnssMeasurementUtil.legacyDoppler(glonass), 1e-6);
    }

    @Test
    public void epochTimeIsGpsTimeRoundedAlike() throws Exception {
        // 123 456 780 ns past 9 h 0 min 4 s is 4.12345678 s. At 7 decimals, true rounds this to
        // 4.1234568 and false truncates it to 4.1234567.
        long frac = 123_456_780L;
        assertEquals("> 2026 12 13  9  0  4.1234568", RinexWriter.epochLine((byte) 2, Logs.TIME_NANOS + frac, Logs.FULL_BIAS, true, 7, settings));
        assertEquals("> 2026 12 13  9  0  4.1234567", RinexWriter.epochLine((byte) 2, Logs.TIME_NANOS + frac, Logs.FULL_BIAS, false, 7, settings));
        // rounding carries into the seconds field
        assertEquals("> 2026 12 13  9  0  5.0000000", RinexWriter.epochLine((byte) 2, Logs.TIME_NANOS + 999_999_960L, Logs.FULL_BIAS, true, 7, settings));
        // secondsOfWeek keeps every digit: 32404 = 9 × 3600 + 4, plus 0.12345678.
        assertEquals(32404.12345678, GnssMeasurementUtil.secondsOfWeek(Logs.TIME_NANOS + frac, Logs.FULL_BIAS, false, 7, settings), 1e-9);
        assertEquals(347, GnssMeasurementUtil.dayOfYear(Logs.TIME_NANOS, Logs.FULL_BIAS, false, 7, settings));

        GnssClock clock = Logs.clock();
        // clockCalendar yields UTC: the 9:00:04 GPS time less 18 leap seconds is 8:59:46. The
        // fields are joined without zero padding.
        Calendar utc = GnssMeasurementUtil.clockCalendar(clock, Logs.FULL_BIAS, false, 7, settings);
        assertEquals("8:59:46", utc.get(Calendar.HOUR_OF_DAY) + ":" + utc.get(Calendar.MINUTE) + ":" + utc.get(Calendar.SECOND));
        // GLONASS: 32404 s - 18 s + 3 h
        assertEquals(43186.0, GnssMeasurementUtil.secondsOfWeekAtClock(clock, Logs.FULL_BIAS, false, 7, settings), 1e-9);
    }

    @Test
    public void leapSecondsFollowTheTable() {
        // The two instants sit one day (86400 s) on either side of 1167264017 and 1167264018 s,
        // expecting 17 s and 18 s in nanoseconds. An instant at 86400 s gets 0.
        long endOf2016 = (1167264017L - 86400) * 1_000_000_000L;
        long startOf2017 = (1167264018L + 86400) * 1_000_000_000L;
        assertEquals(17_000_000_000L, GnssMeasurementUtil.leapSecondAdjustment(endOf2016, 0, 7, settings));
        assertEquals(18_000_000_000L, GnssMeasurementUtil.leapSecondAdjustment(startOf2017, 0, 7, settings));
        assertEquals(0L, GnssMeasurementUtil.leapSecondAdjustment(86400_000_000_000L, 0, 7, settings));
        // With the real full bias, the test's receive time falls on the 18 s side.
        assertEquals(18_000_000_000L, GnssMeasurementUtil.leapSecondAdjustment(Logs.TIME_NANOS, Logs.FULL_BIAS, 7, settings));
    }

    @Test
    public void signalKeysAndIndexesNameEachSignal() throws Exception {
        // The rows change only the constellation, carrier and final code field. The raw row is the
        // failure message, so a mismatch names its row. Unmatched rows give -1 (GPS at 1227600000
        // Hz, constellation 7), while the Galileo code X gives -2.
        assertKey(10, "Raw,5,1,16399,0,1,10,40,0,0,1,0,0,1575420000,0,C");
        assertKey(15, "Raw,5,1,16399,0,1,10,40,0,0,1,0,0,1176450000,0,Q");
        assertKey(20, "Raw,131,2,16399,0,1,10,40,0,0,1,0,0,1575420000,0,C");
        assertKey(30, "Raw,3,3,32967,0,1,10,40,0,0,1,0,0,1604812500,0,C");
        assertKey(40, "Raw,193,4,16399,0,1,10,40,0,0,1,0,0,1575420000,0,C");
        assertKey(45, "Raw,193,4,16399,0,1,10,40,0,0,1,0,0,1176450000,0,Q");
        assertKey(50, "Raw,11,5,16399,0,1,10,40,0,0,1,0,0,1561098000,0,I");
        assertKey(60, "Raw,1,6,19464,0,1,10,40,0,0,1,0,0,1575420000,0,B");
        assertKey(61, "Raw,1,6,19464,0,1,10,40,0,0,1,0,0,1575420000,0,C");
        assertKey(-2, "Raw,1,6,19464,0,1,10,40,0,0,1,0,0,1575420000,0,X");
        assertKey(65, "Raw,1,6,19464,0,1,10,40,0,0,1,0,0,1176450000,0,Q");
        assertKey(-1, "Raw,5,1,16399,0,1,10,40,0,0,1,0,0,1227600000,0,C");
        assertKey(-1, "Raw,5,7,16399,0,1,10,40,0,0,1,0,0,1176450000,0,C");

        assertEquals(1, GnssMeasurementUtil.svidIndex(Logs.measurement("Raw,193,4,16399,0,1,10,40,0,0,1,0,0,1575420000,0,C")));
        assertEquals(31, GnssMeasurementUtil.svidIndex(Logs.measurement("Raw,131,2,16399,0,1,10,40,0,0,1,0,0,1575420000,0,C")));
        // satelliteMap is static, so the entry is cleared afterwards. Svid 94 resolves only
        // through this entry, to 17.
        IonoUtcParams.satelliteMap.put(94, new SatelliteChannel(17, 0));
        assertEquals(17, GnssMeasurementUtil.svidIndex(Logs.measurement("Raw,94,3,32967,0,1,10,40,0,0,1,0,0,1603125000,0,C")));
        IonoUtcParams.satelliteMap.clear();
    }

    private void assertKey(int expected, String raw) throws Exception {
        assertEquals(raw, expected, GnssMeasurementUtil.signalKey(Logs.measurement(raw), settings));
    }

    @Test
    public void bandsHoldOneSignalAndAllGlonassChannels() throws Exception {
        // Svid 10 and svid 4 stand for channels -7 and +6. The band of the lowest channel must
        // still hold the highest, so one band covers every GLONASS channel.
        GnssMeasurement channelMinus7 = Logs.measurement("Raw,10,3,32967,0,1,10,40,0,0,1,0,0,,0,C");
        GnssMeasurement channelPlus6 = Logs.measurement("Raw,4,3,32967,0,1,10,40,0,0,1,0,0,,0,C");
        assertTrue(GnssMeasurementUtil.isFrequencyWithin(channelPlus6, GnssMeasurementUtil.bandFrequencyLow(channelMinus7), GnssMeasurementUtil.bandFrequencyHigh(channelMinus7)));
        GnssMeasurement l1 = Logs.measurement("Raw,5,1,16399,0,1,10,40,0,0,1,0,0,1575420000,0,C");
        GnssMeasurement l5 = Logs.measurement("Raw,5,1,16399,0,1,10,40,0,0,1,0,0,1176450000,0,Q");
        // L5 lies outside the L1 band, so a band does not merge two GPS signals.
        assertFalse(GnssMeasurementUtil.isFrequencyWithin(l5, GnssMeasurementUtil.bandFrequencyLow(l1), GnssMeasurementUtil.bandFrequencyHigh(l1)));
        // This row has an empty carrier field yet still counts as near 1.57542 GHz.
        assertTrue(GnssMeasurementUtil.isNearFrequency(Logs.measurement("Raw,5,1,16399,0,1,10,40,0,0,1,0,0,,0,C"), 1.57542e9));
    }

    @Test
    public void usableNeedsCodeLockFullTimeAndNoAmbiguity() throws Exception {
        // The rows differ in the number after the constellation. For GPS, 16399 is usable while
        // 16415, 16398 and 7 are not; for GLONASS, 32967 is usable and 16391 is not.
        assertTrue(usable("Raw,5,1,16399,0,1,10,40,0,0,1,0,0,1575420000,0,C"));
        assertFalse(usable("Raw,5,1,16415,0,1,10,40,0,0,1,0,0,1575420000,0,C"));
        assertFalse(usable("Raw,5,1,16398,0,1,10,40,0,0,1,0,0,1575420000,0,C"));
        assertFalse(usable("Raw,5,1,7,0,1,10,40,0,0,1,0,0,1575420000,0,C"));
        assertTrue(usable("Raw,3,3,32967,0,1,10,40,0,0,1,0,0,,0,C"));
        assertFalse(usable("Raw,3,3,16391,0,1,10,40,0,0,1,0,0,,0,C"));
        assertTrue(usable("Raw,1,6,19464,0,1,10,40,0,0,1,0,0,1575420000,0,C"));
    }

    private boolean usable(String raw) throws Exception {
        return GnssMeasurementUtil.isUsable(Logs.measurement(raw), settings);
    }
}
