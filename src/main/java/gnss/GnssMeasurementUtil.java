package gnss;

import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssStatus;

import app.gnss.measure.GnssApiProfile;
import app.gnss.time.GnssSettings;
import app.util.BitUtils;
import app.util.NumberUtils;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * GNSS arithmetic on raw Android measurements: GPS time, observables, signal identity and the
 * usability rules. Times are in ns, distances in m, frequencies in Hz.
 */
public class GnssMeasurementUtil {

    /**
     * The exact SI value in m/s. ns × 1e-9 × this gives metres, about 0.2998 m per ns.
     */
    public static final double SPEED_OF_LIGHT = 299792458.0;
    /**
     * 604800 s gives 6.048e14 ns, well inside a long.
     */
    public static final long WEEK_NANOS = 604800L * 1_000_000_000L;
    /**
     * GLONASS time of day wraps at this.
     */
    public static final long DAY_NANOS = 86400L * 1_000_000_000L;
    /**
     * 1980-01-06 00:00:00, the GPS epoch, in Unix milliseconds.
     */
    public static final long GPS_EPOCH_MILLIS = 315964800000L;
    /**
     * BeiDou time runs 14 s behind GPS time.
     */
    static final long BEIDOU_OFFSET_NANOS = 14L * 1_000_000_000L;
    /**
     * 3 h = 1.08e13 ns.
     */
    static final long GLONASS_OFFSET_NANOS = 3L * 3600L * 1_000_000_000L;
    /**
     * L1 also serves SBAS, QZSS, Galileo E1 and BeiDou B1C, and L5 also serves E5a and B2a. The 5
     * MHz windows around these three do not overlap.
     */
    static final double L1_HZ = 1.57542e9, L5_HZ = 1.17645e9, B1I_HZ = 1.561098e9;
    /**
     * Centres of GLONASS channels -7 and +6 at 562.5 kHz spacing: 1598.0625 MHz and 1605.375 MHz.
     */
    static final double GLONASS_LOW_HZ = 1.6020e9 - 7 * 0.5625e6, GLONASS_HIGH_HZ = 1.6020e9 + 6 * 0.5625e6;

    /**
     * UTC dates (year, month) from which GPS time runs one more second ahead of UTC.
     */
    private static final int[][] LEAP_SECOND_DATES = {{1981, 7}, {1982, 7}, {1983, 7}, {1985, 7}, {1988, 1},
            {1990, 1}, {1991, 1}, {1992, 7}, {1993, 7}, {1994, 7}, {1996, 1}, {1997, 7}, {1999, 1}, {2006, 1},
            {2009, 1}, {2012, 7}, {2015, 7}, {2017, 1}};

    public static long absoluteTimeSum(long timeNanos, long fullBiasNanos) {
        // GPS time in ns since the GPS epoch. The sub-ns BiasNanos is not included.
        return timeNanos - fullBiasNanos;
    }

    /**
     * GPS time in ns, rounded the way epochLine rounds its fraction when roundTime is set.
     */
    static long gpsNanos(long timeNanos, long fullBias, boolean roundTime, int decimals, GnssSettings settings) {
        long gps = absoluteTimeSum(timeNanos, fullBias);
        // The calendar helpers share this rounding, so year and day agree with the written epoch.
        return roundTime ? NumberUtils.roundUpToPlace(gps, 10 - decimals, settings.getApplyCarrierFreqFloatConvBugfix()) : gps;
    }

    private static Calendar calendarAt(long nanosSinceGpsEpoch) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.UK);
        // floorDiv moves times before the epoch to the earlier ms, e.g. -1 ns gives -1 ms. Sub-ms
        // ns are dropped.
        calendar.setTimeInMillis(GPS_EPOCH_MILLIS + Math.floorDiv(nanosSinceGpsEpoch, 1_000_000L));
        return calendar;
    }

    /**
     * The instant in the GPS time scale (no leap seconds), as a calendar in the UTC zone.
     */
    public static Calendar gpsCalendar(long timeNanos, long fullBias, boolean roundTime, int decimals, GnssSettings settings) {
        return calendarAt(gpsNanos(timeNanos, fullBias, roundTime, decimals, settings));
    }

    /**
     * This is the GPS year, not the UTC one. With 18 leap seconds, GPS 00:00:10 on 1 January is
     * UTC 23:59:52 the day before.
     */
    public static int gpsYear(long timeNanos, long fullBias, boolean roundTime, int decimals, GnssSettings settings) {
        return gpsCalendar(timeNanos, fullBias, roundTime, decimals, settings).get(Calendar.YEAR);
    }

    public static int dayOfYear(long timeNanos, long fullBias, boolean roundTime, int decimals, GnssSettings settings) {
        return gpsCalendar(timeNanos, fullBias, roundTime, decimals, settings).get(Calendar.DAY_OF_YEAR);
    }

    /**
     * GPS minus UTC at the given GPS time, in ns, from the table of leap seconds.
     */
    public static long leapSecondAdjustment(long timeNanos, long fullBias, int decimals, GnssSettings settings) {
        // GPS time in Unix ms, the scale of the table dates below.
        long gpsUnixMillis = GPS_EPOCH_MILLIS + absoluteTimeSum(timeNanos, fullBias) / 1_000_000L;
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.UK);
        int leapSeconds = 0;
        // The table must stay ascending, since each test subtracts the seconds counted before it.
        for (int[] leap : LEAP_SECOND_DATES) {
            // clear drops the time fields, so the instant is 00:00 UTC on the 1st.
            date.clear();
            // Calendar months are 0-based, so table month 7 is JULY.
            date.set(leap[0], leap[1] - 1, 1);
            // UTC is GPS time less the leap seconds, counting the one being inserted.
            if (gpsUnixMillis - (leapSeconds + 1) * 1000L >= date.getTimeInMillis()) {
                leapSeconds++;
            }
        }
        // After all 18 entries this is 18 s = 1.8e10 ns.
        return leapSeconds * 1_000_000_000L;
    }

    private static long leapNanosAt(GnssClock clock, long fullBias, GnssSettings settings) {
        // The clock's own leap second takes precedence, so the table is used only when
        // hasLeapSecond is false.
        return clock.hasLeapSecond() ? clock.getLeapSecond() * 1_000_000_000L
                : leapSecondAdjustment(clock.getTimeNanos(), fullBias, 0, settings);
    }

    /**
     * The UTC date of the clock's instant: GPS time less the leap seconds (the clock's when it has
     * them).
     */
    public static Calendar clockCalendar(GnssClock clock, long fullBias, boolean roundTime, int decimals, GnssSettings settings) {
        // Only the GPS part is rounded. Leap seconds are whole seconds, so the rounded fraction
        // survives.
        return calendarAt(gpsNanos(clock.getTimeNanos(), fullBias, roundTime, decimals, settings) - leapNanosAt(clock, fullBias, settings));
    }

    /**
     * GPS time of week in s.
     */
    public static double secondsOfWeek(long timeNanos, long fullBias, boolean round, int decimals, GnssSettings settings) {
        // floorMod keeps the result in [0, 604800) s, even for negative input.
        return Math.floorMod(gpsNanos(timeNanos, fullBias, round, decimals, settings), WEEK_NANOS) / 1e9;
    }

    /**
     * GLONASS time of week in s; GLONASS time is UTC + 3 h.
     */
    public static double secondsOfWeekAtClock(GnssClock clock, long fullBias, boolean round, int decimals, GnssSettings settings) {
        // At the start of a GPS week with 18 leap seconds this gives 10800 - 18 = 10782 s.
        long glonass = gpsNanos(clock.getTimeNanos(), fullBias, round, decimals, settings) - leapNanosAt(clock, fullBias, settings) + GLONASS_OFFSET_NANOS;
        return Math.floorMod(glonass, WEEK_NANOS) / 1e9;
    }

    /**
     * Receive minus transmit time in ns. The receive time is reduced to the frame of the
     * measurement's ReceivedSvTimeNanos: time of week (BeiDou: less 14 s) or GLONASS time of day.
     */
    private static double travelNanos(GnssMeasurement m, GnssClock clock, long fullBias, double biasNanos, long leapNanos) {
        // Whole ns only. The sub-ns bias joins TimeOffsetNanos at the end.
        long receive = absoluteTimeSum(clock.getTimeNanos(), fullBias);
        long period = WEEK_NANOS;
        if (m.getConstellationType() == GnssStatus.CONSTELLATION_BEIDOU) {
            receive -= BEIDOU_OFFSET_NANOS;
        } else if (m.getConstellationType() == GnssStatus.CONSTELLATION_GLONASS) {
            // GLONASS uses UTC (GPS less the leap seconds) plus 3 h, wrapped at a day below.
            receive += GLONASS_OFFSET_NANOS - leapNanos;
            period = DAY_NANOS;
        }
        long difference = Math.floorMod(receive, period) - m.getReceivedSvTimeNanos();
        // A receive time just past the rollover meets a transmit time just before it.
        if (difference < -period / 2) {
            // Receive 0.05 s into the week and transmit at 604799.98 s: -604799.93 s plus one week
            // gives 0.07 s.
            difference += period;
        }
        // The true receive time is TimeNanos - FullBias - Bias, taken at the measurement's
        // TimeOffsetNanos.
        return difference + (m.getTimeOffsetNanos() - biasNanos);
    }

    /**
     * Without a known time of week (time of day for GLONASS), ReceivedSvTimeNanos does not give
     * the full transmit time.
     */
    private static boolean hasFullTransmitTime(GnssMeasurement m) {
        int state = m.getState();
        if (m.getConstellationType() == GnssStatus.CONSTELLATION_GLONASS) {
            return BitUtils.hasFlags(state, GnssMeasurement.STATE_GLO_TOD_DECODED) || BitUtils.hasFlags(state, GnssMeasurement.STATE_GLO_TOD_KNOWN);
        }
        return BitUtils.hasFlags(state, GnssMeasurement.STATE_TOW_DECODED) || BitUtils.hasFlags(state, GnssMeasurement.STATE_TOW_KNOWN);
    }

    /**
     * Pseudorange in m, or NaN when the state gives no full transmit time or the range is not
     * physical. The second bias argument is the same sub-ns bias and is not applied again.
     */
    public static double pseudorangeMeters(GnssMeasurement m, GnssClock clock, long fullBias, double biasNanos,
                                           long leapNanos, double sameBiasNanos, GnssSettings settings) {
        if (!hasFullTransmitTime(m)) {
            return Double.NaN;
        }
        // Here the caller supplies the leap seconds, while transmitTimeOffset takes them from the
        // clock.
        double meters = travelNanos(m, clock, fullBias, biasNanos, leapNanos) * 1e-9 * SPEED_OF_LIGHT;
        // 0.07 s gives about 2.1e7 m. Only 0 < m < 1e8 is kept, so a wrong rollover or a negative
        // time becomes NaN.
        return (meters > 0 && meters < 1e8) ? meters : Double.NaN;
    }

    public static double transmitTimeOffset(GnssMeasurement m, GnssClock clock, long fullBias, double biasNanos, GnssSettings settings) {
        // In ns, with no state check and no range limit.
        return travelNanos(m, clock, fullBias, biasNanos, leapNanosAt(clock, fullBias, settings));
    }

    /**
     * The carrier frequency in Hz: a GLONASS channel's, the reported one, or L1 when none is
     * reported.
     */
    static double carrierFrequency(GnssMeasurement m) {
        // A GLONASS channel frequency of 0 falls back to the reported frequency.
        long channelFrequency = m.getConstellationType() == GnssStatus.CONSTELLATION_GLONASS ? GnssGlonassUtils.glonassCarrierFrequency(m) : 0;
        return channelFrequency != 0 ? channelFrequency : reportedFrequency(m);
    }

    /**
     * The reported carrier frequency, or L1 when none is reported.
     */
    private static double reportedFrequency(GnssMeasurement m) {
        return m.hasCarrierFrequencyHz() ? m.getCarrierFrequencyHz() : L1_HZ;
    }

    /**
     * The nominal frequency of the reported carrier's band, which the float value only
     * approximates.
     */
    static double nominalFrequency(GnssMeasurement m) {
        // GLONASS keeps its channel frequency, as each channel has its own carrier.
        if (m.getConstellationType() != GnssStatus.CONSTELLATION_GLONASS) {
            for (double nominal : new double[]{L1_HZ, L5_HZ, B1I_HZ}) {
                if (isNearFrequency(m, nominal)) {
                    return nominal;
                }
            }
        }
        // A carrier near none of the nominal frequencies keeps its own.
        return carrierFrequency(m);
    }

    /**
     * Carrier phase in cycles. With the bias options on, the receiver-clock bias change since the
     * phase of this svid and signal began (lockStarts holds the full bias then) is taken out, so
     * the phase follows a pseudorange that uses the updated bias.
     */
    public static double carrierPhaseCycles(GnssMeasurement m, HashMap<Integer, HashMap<Byte, Long>> lockStarts,
                                            long fullBias, double biasNanos, GnssSettings settings) {
        // lockStarts is keyed by the raw svid, not svidIndex.
        HashMap<Byte, Long> starts = lockStarts.get(m.getSvid());
        Long start = starts == null ? null : starts.get(signalKey(m, settings));
        double correctionNanos = 0;
        if (settings.getConsiderFullBNDifferenceInPhaseMeasurements() && start != null) {
            // The change of full bias in ns since the lock began. A change of 100 ns at L1 removes
            // 157.542 cycles.
            correctionNanos += fullBias - start;
        }
        if (settings.getConsiderFloatBNDifferenceInPhaseMeasurements()) {
            // The whole sub-ns bias is taken out, not a change of it.
            correctionNanos += biasNanos;
        }
        double frequency = carrierFrequency(m);
        // ADR × f / c: 1 m at L1 is about 5.255 cycles.
        return m.getAccumulatedDeltaRangeMeters() * frequency / SPEED_OF_LIGHT - correctionNanos * 1e-9 * frequency;
    }

    /**
     * Doppler in Hz, times factor; floatConvFix takes the band's nominal carrier frequency.
     */
    public static double dopplerShift(GnssMeasurement m, double factor, boolean floatConvFix) {
        double frequency = floatConvFix ? nominalFrequency(m) : carrierFrequency(m);
        // The sign is flipped, so a closing range gives positive Doppler. -100 m/s at L1 gives
        // about +525.5 Hz.
        return -m.getPseudorangeRateMetersPerSecond() * frequency / SPEED_OF_LIGHT * factor;
    }

    public static double legacyDoppler(GnssMeasurement m) {
        return dopplerShift(m, 1.0, false);
    }

    public static double getCn0(GnssMeasurement m) {
        return m.getCn0DbHz();
    }

    public static boolean isCarrierPhaseValid(GnssMeasurement m) {
        return BitUtils.hasFlags(m.getAccumulatedDeltaRangeState(), GnssMeasurement.ADR_STATE_VALID);
    }

    /**
     * 10/15 GPS L1/L5, 20 SBAS, 30 GLONASS L1, 40/45 QZSS L1/L5, 50/51/55 BeiDou B1I/B1C/B2a,
     * 60/61/65 Galileo E1B/E1C/E5a; -2 for a Galileo E1 code that cannot be told, -1 otherwise.
     */
    public static byte signalKey(GnssMeasurement m, GnssSettings settings) {
        switch (m.getConstellationType()) {
            case GnssStatus.CONSTELLATION_GPS:
                // L1 is tested before L5. A carrier near neither gives -1.
                return isNearFrequency(m, L1_HZ) ? (byte) 10 : GnssSignalFilter.isL5Band(m) ? (byte) 15 : (byte) -1;
            case GnssStatus.CONSTELLATION_SBAS:
                return isNearFrequency(m, L1_HZ) ? (byte) 20 : (byte) -1;
            case GnssStatus.CONSTELLATION_GLONASS:
                // A GLONASS measurement with no reported carrier counts as G1.
                return (!m.hasCarrierFrequencyHz() || GnssSignalFilter.isL1Carrier(m)) ? (byte) 30 : (byte) -1;
            case GnssStatus.CONSTELLATION_QZSS:
                return isNearFrequency(m, L1_HZ) ? (byte) 40 : GnssSignalFilter.isL5Band(m) ? (byte) 45 : (byte) -1;
            case GnssStatus.CONSTELLATION_BEIDOU:
                // B1I is tested before the L1 window, which B1C uses.
                return GnssSignalFilter.isBeidouB1(m) ? (byte) 50 : isNearFrequency(m, L1_HZ) ? (byte) 51
                        : GnssSignalFilter.isL5Band(m) ? (byte) 55 : (byte) -1;
            case GnssStatus.CONSTELLATION_GALILEO:
                // E5a is tested first. An E1 code that neither test settles gives -2, which
                // groupByConstellation drops.
                if (GnssSignalFilter.isL5Band(m)) {
                    return 65;
                }
                if (!isNearFrequency(m, L1_HZ)) {
                    return -1;
                }
                return GnssSignalFilter.isGalileoE1Usable(m, settings) ? (byte) 61
                        : GnssSignalFilter.isGalileoE1Excluded(m, settings) ? (byte) 60 : (byte) -2;
            default:
                return -1;
        }
    }

    /**
     * The number written after the system letter.
     */
    public static int svidIndex(GnssMeasurement m) {
        switch (m.getConstellationType()) {
            case GnssStatus.CONSTELLATION_QZSS:
                // QZSS svid 193 gives 1.
                return m.getSvid() - 192;
            case GnssStatus.CONSTELLATION_SBAS:
                // SBAS svid 120 gives 20.
                return m.getSvid() - 100;
            case GnssStatus.CONSTELLATION_GLONASS:
                return GnssSignalFilter.isGlonassHighSlot(m) ? GnssGlonassUtils.remapSvid(m.getSvid()) : m.getSvid();
            default:
                return m.getSvid();
        }
    }

    public static String constellationName(int type) {
        switch (type) {
            case GnssStatus.CONSTELLATION_GPS:
                return "GPS";
            case GnssStatus.CONSTELLATION_SBAS:
                return "SBAS";
            case GnssStatus.CONSTELLATION_GLONASS:
                return "GLONASS";
            case GnssStatus.CONSTELLATION_QZSS:
                return "QZSS";
            case GnssStatus.CONSTELLATION_BEIDOU:
                return "BDS";
            case GnssStatus.CONSTELLATION_GALILEO:
                return "GAL";
            case GnssStatus.CONSTELLATION_IRNSS:
                return "IRNSS";
            default:
                return "?";
        }
    }

    /**
     * Must match the keys signalKey returns. -1, -2 and unknown keys give "?".
     */
    public static String signalKeyName(byte key) {
        switch (key) {
            case 10:
            case 40:
                return "L1 C/A";
            case 15:
            case 45:
                return "L5";
            case 20:
                return "L1";
            case 30:
                return "G1";
            case 50:
                return "B1I";
            case 51:
                return "B1C";
            case 55:
                return "B2a";
            case 60:
                return "E1B";
            case 61:
                return "E1C";
            case 65:
                return "E5a";
            default:
                return "?";
        }
    }

    public static String frequencyLabel(GnssApiProfile.SignalRecord record) {
        return String.format(Locale.UK, "%.2f MHz", (record.carrierFrequency + record.doppler) / 2e6);
    }

    /**
     * Lower bound of the band the carrier lies in; all GLONASS channels share one band.
     */
    public static double bandFrequencyLow(GnssMeasurement m) {
        // Outside GLONASS the band is ±0.5 MHz around the carrier, e.g. 1574.92 to 1575.92 MHz for
        // L1.
        return m.getConstellationType() == GnssStatus.CONSTELLATION_GLONASS ? GLONASS_LOW_HZ : carrierFrequency(m) - 0.5e6;
    }

    public static double bandFrequencyHigh(GnssMeasurement m) {
        return m.getConstellationType() == GnssStatus.CONSTELLATION_GLONASS ? GLONASS_HIGH_HZ : carrierFrequency(m) + 0.5e6;
    }

    public static boolean isFrequencyWithin(GnssMeasurement m, double low, double high) {
        double carrier = carrierFrequency(m);
        // Both bounds are inclusive.
        return carrier >= low && carrier <= high;
    }

    /**
     * Whether the carrier (L1 when none is reported) lies within 5 MHz of hz.
     */
    public static boolean isNearFrequency(GnssMeasurement m, double hz) {
        // The bound is strict. With no reported carrier the signal counts as L1.
        return Math.abs(reportedFrequency(m) - hz) < 5e6;
    }

    /**
     * Code lock, a known or decoded time of week (time of day for GLONASS) and no millisecond
     * ambiguity.
     */
    public static boolean isUsable(GnssMeasurement m, GnssSettings settings) {
        int state = m.getState();
        // Galileo also accepts E1 B/C code lock.
        boolean codeLock = BitUtils.hasFlags(state, GnssMeasurement.STATE_CODE_LOCK)
                || (m.getConstellationType() == GnssStatus.CONSTELLATION_GALILEO && BitUtils.hasFlags(state, GnssMeasurement.STATE_GAL_E1BC_CODE_LOCK));
        // A millisecond ambiguity rules the measurement out even with code lock.
        return codeLock && hasFullTransmitTime(m) && !BitUtils.hasFlags(state, GnssMeasurement.STATE_MSEC_AMBIGUOUS);
    }

    /**
     * The BEST filter: the state is among the best-scoring states of the signal in the profile.
     */
    public static boolean matchesStateSet(GnssMeasurement m, GnssApiProfile profile, GnssSettings settings) {
        // The whole state word must equal a top state, not merely share its flags.
        return profile.collectTopStates(signalKey(m, settings)).contains(m.getState());
    }

    /**
     * The CUSTOM filter: a profile record of this signal is ticked in the measurements tab.
     */
    public static boolean matchesSignalFilter(GnssMeasurement m, GnssApiProfile profile, GnssSettings settings) {
        // One ticked, matching record is enough, and a profile with no records rejects everything.
        for (GnssApiProfile.SignalRecord record : profile.getRecords()) {
            if (record.flagged && GnssApiProfile.matchesSignal(m, record, settings)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True once the clock has a full bias, that is GPS time is known.
     */
    public static boolean hasFullBias(GnssClock clock) {
        return clock.hasFullBiasNanos();
    }

    /**
     * constellation -> svidIndex -> signal key -> measurement, leaving out negative keys.
     */
    public static HashMap<Integer, HashMap<Integer, HashMap<Byte, GnssMeasurement>>> groupByConstellation(
            Collection<GnssMeasurement> measurements, GnssSettings settings) {
        HashMap<Integer, HashMap<Integer, HashMap<Byte, GnssMeasurement>>> groups = new HashMap<>();
        for (GnssMeasurement m : measurements) {
            byte key = signalKey(m, settings);
            // Negative keys are dropped. A later measurement with the same constellation,
            // svidIndex and key replaces the earlier one.
            if (key >= 0) {
                groups.computeIfAbsent(m.getConstellationType(), c -> new HashMap<>())
                        .computeIfAbsent(svidIndex(m), s -> new HashMap<>()).put(key, m);
            }
        }
        return groups;
    }
}
