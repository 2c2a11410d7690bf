package gnss;

import android.annotation.SuppressLint;
import android.location.GnssMeasurement;
import android.location.GnssStatus;
import android.os.Build;

import app.gnss.time.GnssSettings;
import app.util.BitUtils;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Contains static methods to compute if a measurement is usable for computing position / time. See
 * <ul>
 * <li>{@link #isTimeLocked(GnssMeasurement)}</li>
 * <li>{@link #isUsableLegacy(GnssMeasurement)}</li>
 * <li>{@link #isDeltaRangeUnusable(GnssMeasurement, HashMap, GnssSettings)}</li>
 * </ul>
 */
public class GnssSignalFilter {

    /**
     * Determines if the accumulated delta range of a measurement should not be used.
     * <p>
     * This is the case when the signal key of the measurement has not been seen for its svid
     * (if a map of seen keys is given), when the ADR state indicates a reset and the settings ask
     * to treat this as a cycle slip, or when the ADR state indicates a cycle slip that is not to be
     * ignored.
     *
     * @return true if the accumulated delta range is not usable
     */
    public static boolean isDeltaRangeUnusable(GnssMeasurement rawMeasurement,
                                               HashMap<Integer, HashSet<Byte>> phaseWritten, GnssSettings filterSettings) {
        if (phaseWritten != null) {
            boolean entryMissing = !phaseWritten.containsKey(rawMeasurement.getSvid());
            // A svid that is present but lacks this signal key counts as missing, so a new signal
            // on a known satellite is rejected until its key is recorded.
            boolean signalMissing = entryMissing || !phaseWritten.get(rawMeasurement.getSvid()).contains(GnssMeasurementUtil.signalKey(rawMeasurement, filterSettings));
            if (signalMissing) {
                return true;
            }
        }
        boolean resetIndicated = BitUtils.hasFlags(rawMeasurement.getAccumulatedDeltaRangeState(), GnssMeasurement.ADR_STATE_RESET);
        // A reset only makes the range unusable when the settings ask for it; otherwise the reset
        // bit alone is accepted.
        if (resetIndicated && filterSettings.getIndicateCycleSlipWhenADRSReset()) {
            return true;
        }
        // The cycle slip check runs after the reset check, so a reset that is also flagged as a
        // slip is rejected by either rule.
        if (BitUtils.hasFlags(rawMeasurement.getAccumulatedDeltaRangeState(), GnssMeasurement.ADR_STATE_CYCLE_SLIP) &&
                !filterSettings.getIgnoreADRSCycleSlip()) {
            return true;
        }
        return false;
    }

    /**
     * Return true if the received satellite time has an uncertainty of at most 10 microseconds and
     * the state indicates a known or decoded time of week / time of day.
     *
     * @param rawMeasurement the measurement to be checked
     * @return true if the measurement is time locked
     * @see #isUsableLegacy(GnssMeasurement)
     */
    @Deprecated
    @SuppressWarnings("WeakerAccess")
    public static boolean isTimeLocked(GnssMeasurement rawMeasurement) {
        // 10000 ns is the 10 microsecond limit; a larger uncertainty rejects the measurement
        // before any state bit is examined.
        if (rawMeasurement.getReceivedSvTimeUncertaintyNanos() > 10000L) return false;
        return BitUtils.hasFlags(rawMeasurement.getState(), GnssMeasurement.STATE_TOW_KNOWN)
                || BitUtils.hasFlags(rawMeasurement.getState(), GnssMeasurement.STATE_TOW_DECODED)
                || BitUtils.hasFlags(rawMeasurement.getState(), GnssMeasurement.STATE_GLO_TOD_DECODED)
                || BitUtils.hasFlags(rawMeasurement.getState(), GnssMeasurement.STATE_GLO_TOD_KNOWN);
    }

    /**
     * Check if the measurement is a GPS, QZSS, Beidou or Galileo measurement near 1176.45 MHz.
     */
    @SuppressLint("NewApi")
    public static boolean isL5Band(GnssMeasurement rawMeasurement) {
        switch (rawMeasurement.getConstellationType()) {
            case GnssStatus.CONSTELLATION_GPS:
            case GnssStatus.CONSTELLATION_QZSS:
            case GnssStatus.CONSTELLATION_BEIDOU:
            case GnssStatus.CONSTELLATION_GALILEO:
                // 1.17645e9 Hz is 1176.45 MHz; GLONASS and other constellations never count as L5
                // here even on a nearby frequency.
                return GnssMeasurementUtil.isNearFrequency(rawMeasurement, GnssMeasurementUtil.L5_HZ);
            default:
                return false;
        }
    }

    /**
     * Whether the carrier frequency of a measurement lies between 1579.99 MHz and 1615.01 MHz.
     */
    public static boolean isL1Carrier(GnssMeasurement rawMeasurement) {
        double carrierHz = rawMeasurement.getCarrierFrequencyHz();

        // Both bounds are exclusive, so exactly 1579.99 MHz or 1615.01 MHz is not treated as L1.
        if ((carrierHz < 1.61501e9) && (carrierHz > 1.57999e9)) {
            return true;
        }
        return false;
    }

    @Deprecated
    public static boolean isFullyTimeLocked(GnssMeasurement rawMeasurement) {
        boolean timeLocked = isTimeLocked(rawMeasurement);
        // True only when the millisecond ambiguity bit is clear; it is combined with the time lock
        // check so both must hold.
        boolean notMsecAmbiguous = (rawMeasurement.getState() & GnssMeasurement.STATE_MSEC_AMBIGUOUS) != GnssMeasurement.STATE_MSEC_AMBIGUOUS;
        return timeLocked & notMsecAmbiguous;
    }

    public static boolean isGalileoE1Excluded(GnssMeasurement rawMeasurement, GnssSettings filterSettings) {
        // Forcing E1C means no Galileo E1 measurement is ever excluded, whatever its code type or
        // state.
        if (filterSettings.getForceE1c()) return false;

        if (rawMeasurement.getConstellationType() != GnssStatus.CONSTELLATION_GALILEO) return false;

        if (!GnssMeasurementUtil.isNearFrequency(rawMeasurement, GnssMeasurementUtil.L1_HZ)) return false;

        // From API level Q the reported code type decides; only code "B" is excluded and other
        // codes are kept.
        if (filterSettings.getApiLevel() >= Build.VERSION_CODES.Q && rawMeasurement.hasCodeType()) {
            return rawMeasurement.getCodeType().equals("B");
        } else //noinspection deprecation,SimplifiableIfStatement
            if ((rawMeasurement.getState() & GnssMeasurement.STATE_GAL_E1B_PAGE_SYNC) == GnssMeasurement.STATE_GAL_E1B_PAGE_SYNC) {
                return true;
            }

        return false;
    }

    public static boolean isGalileoE1Usable(GnssMeasurement rawMeasurement, GnssSettings filterSettings) {
        if (rawMeasurement.getConstellationType() != GnssStatus.CONSTELLATION_GALILEO) return false;

        if (!GnssMeasurementUtil.isNearFrequency(rawMeasurement, GnssMeasurementUtil.L1_HZ)) return false;

        // The constellation and frequency checks come first, so forcing E1C still only accepts
        // Galileo near 1575.42 MHz.
        if (filterSettings.getForceE1c()) return true;

        if (filterSettings.getApiLevel() >= Build.VERSION_CODES.Q) {
            // From API level Q a measurement without a code type is not usable, unlike the older
            // path, which relies on the state bits only.
            if (rawMeasurement.hasCodeType() && rawMeasurement.getCodeType().equals("C")) {
                return true;
            }
        } else //noinspection deprecation
            if ((rawMeasurement.getState() & GnssMeasurement.STATE_GAL_E1B_PAGE_SYNC) != GnssMeasurement.STATE_GAL_E1B_PAGE_SYNC) {
                return true;
            }

        return false;
    }

    /**
     * @param rawMeasurement the measurement to be checked
     * @return true for a beidou B1 signal
     */
    public static boolean isBeidouB1(GnssMeasurement rawMeasurement) {
        if (rawMeasurement.getConstellationType() == GnssStatus.CONSTELLATION_BEIDOU) {
            return GnssMeasurementUtil.isNearFrequency(rawMeasurement, GnssMeasurementUtil.B1I_HZ);
        }
        return false;
    }

    /**
     * Return true if the tracking state of the measurement has one of the state bit combinations
     * accepted for its constellation. L5 band measurements of GPS, QZSS and Galileo must be time locked.
     */
    @Deprecated
    public static boolean isUsableLegacy(GnssMeasurement rawMeasurement) {

        switch (rawMeasurement.getConstellationType()) {
            case GnssStatus.CONSTELLATION_GLONASS: {
                // GLONASS falls through to the break below when neither bit combination matches,
                // and then returns false.
                if ((rawMeasurement.getState() & 0xc3) == 0xc3) return true;

                if ((rawMeasurement.getState() & 0x8043) == 0x8043) return true;
            }
            break;
            case GnssStatus.CONSTELLATION_GPS: {
                // L5 measurements return the time lock result directly and skip the state bit
                // combinations below.
                if (isL5Band(rawMeasurement)) {
                    return isTimeLocked(rawMeasurement);
                }
                if ((rawMeasurement.getState() & 0x9) == 0x9) return true;

                if ((rawMeasurement.getState() & 0x4001) == 0x4001) return true;
            }
            break;
            case GnssStatus.CONSTELLATION_QZSS: {
                if (isL5Band(rawMeasurement)) {
                    return isTimeLocked(rawMeasurement);
                }
                if ((rawMeasurement.getState() & 0x9) == 0x9) return true;

                if ((rawMeasurement.getState() & 0x4001) == 0x4001) return true;
            }
            break;
            // Beidou has no L5 shortcut here, so all of its bands are judged by the state bit
            // combinations.
            case GnssStatus.CONSTELLATION_BEIDOU: {
                if ((rawMeasurement.getState() & 0x9) == 0x9) return true;

                if ((rawMeasurement.getState() & 0x4001) == 0x4001) return true;

                if ((rawMeasurement.getState() & 0x209) == 0x209) return true;

                if ((rawMeasurement.getState() & 0x4201) == 0x4201) return true;
            }
            break;
            case GnssStatus.CONSTELLATION_GALILEO: {
                if (isL5Band(rawMeasurement)) {
                    return isTimeLocked(rawMeasurement);
                }
                // Galileo accepts four combinations; none of them is required to share one common
                // bit with the others.
                if ((rawMeasurement.getState() & 0x1408) == 0x1408) return true;

                if ((rawMeasurement.getState() & 0xc08) == 0xc08) return true;

                if ((rawMeasurement.getState() & 0x5400) == 0x5400) return true;

                if ((rawMeasurement.getState() & 0x4c00) == 0x4c00) return true;
            }
            break;
            default:
                return false;
        }
        return false;
    }

    /**
     * @param rawMeasurement the measurement to be checked
     * @return true for a GLONASS measurement with an svid above 65
     */
    public static boolean isGlonassHighSlot(GnssMeasurement rawMeasurement) {
        // Only GLONASS svids above 65 qualify; 65 itself does not.
        return rawMeasurement.getConstellationType() == GnssStatus.CONSTELLATION_GLONASS && rawMeasurement.getSvid() > 65;
    }
}
