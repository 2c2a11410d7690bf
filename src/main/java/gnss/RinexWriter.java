package gnss;

import android.annotation.SuppressLint;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssStatus;

import app.gnss.time.GnssSettings;
import app.gnss.time.MockLocationSettings;
import app.gnss.time.RinexSettings;
import app.logs.LogFragment;
import app.util.BitUtils;
import app.util.GeoUtils;
import app.util.NumberUtils;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class RinexWriter {
    public static LogFragment output;

    @SuppressLint("NewApi")
    public static String observationEpoch(
            GnssClock clocks, long bootTime, double timeCorrection, Collection<GnssMeasurement> clockEvents, RinexSettings settings,
            HashMap<Integer, HashMap<Byte, Long>> deltaRangeUnknown, HashMap<Integer, HashSet<Byte>> unusualRangeEvents,
            long timeCorrectionGps, double driftPerSecWithoutCorrection, double timeCorrectionFactor) {
        // Version 0 is rejected before the leap adjustment is computed. Version 1 is rejected just
        // after it. Only version 2 builds any output; any other value falls through and returns an
        // empty string.
        if (settings.getRinexVersion() == 0) {
            throw new IllegalArgumentException("Rinex 2.11 is not supported anymore!");
        }
        // The leap adjustment is computed once per epoch and passed to every observation field, so
        // all satellites in the epoch share the same value.
        long leap = GnssMeasurementUtil.leapSecondAdjustment(clocks.getTimeNanos(), bootTime, settings.getSubSecondDecimalDigitToRoundEpochTimeTo(), settings);
        if (settings.getRinexVersion() == 1) {
            throw new IllegalArgumentException("Rinex 3.03 is not supported anymore!");
        }
        String epochStart = "";
        // Measurements are grouped per constellation and keyed by svidIndex. Several signals from
        // the same satellite land in one SatelliteRecord, so each satellite gets one record line
        // and is counted once in the epoch header.
        if (settings.getRinexVersion() == 2) {
            HashMap<Integer, SatelliteRecord> gpsSats = new HashMap<>();
            HashMap<Integer, SatelliteRecord> glonassSats = new HashMap<>();
            HashMap<Integer, SatelliteRecord> galileoSats = new HashMap<>();
            HashMap<Integer, SatelliteRecord> qzssSats = new HashMap<>();
            HashMap<Integer, SatelliteRecord> beidouSats = new HashMap<>();
            // Measurements of a constellation with no case here are dropped silently. They appear
            // neither in the satellite count nor in the body.
            for (GnssMeasurement clockEvent : clockEvents) {
                switch (clockEvent.getConstellationType()) {
                    case GnssStatus.CONSTELLATION_BEIDOU:
                        if (beidouSats.containsKey(GnssMeasurementUtil.svidIndex(clockEvent))) {
                            beidouSats.get(GnssMeasurementUtil.svidIndex(clockEvent)).addMeasurement(clockEvent, settings);
                        } else {
                            SatelliteRecord.BeidouSatellite beidouSatellite = new SatelliteRecord.BeidouSatellite();
                            beidouSatellite.addMeasurement(clockEvent, settings);
                            beidouSats.put(GnssMeasurementUtil.svidIndex(clockEvent), beidouSatellite);
                        }
                        break;
                    case GnssStatus.CONSTELLATION_GALILEO:
                        if (galileoSats.containsKey(GnssMeasurementUtil.svidIndex(clockEvent))) {
                            galileoSats.get(GnssMeasurementUtil.svidIndex(clockEvent)).addMeasurement(clockEvent, settings);
                        } else {
                            SatelliteRecord.GalileoSatellite galileoSatellite = new SatelliteRecord.GalileoSatellite();
                            galileoSatellite.addMeasurement(clockEvent, settings);
                            galileoSats.put(GnssMeasurementUtil.svidIndex(clockEvent), galileoSatellite);
                        }
                        break;
                    case GnssStatus.CONSTELLATION_GLONASS:
                        if (glonassSats.containsKey(GnssMeasurementUtil.svidIndex(clockEvent))) {
                            glonassSats.get(GnssMeasurementUtil.svidIndex(clockEvent)).addMeasurement(clockEvent, settings);
                        } else {
                            SatelliteRecord.GlonassSatellite glonassSatellite = new SatelliteRecord.GlonassSatellite();
                            glonassSatellite.addMeasurement(clockEvent, settings);
                            glonassSats.put(GnssMeasurementUtil.svidIndex(clockEvent), glonassSatellite);
                        }
                        break;
                    case GnssStatus.CONSTELLATION_GPS:
                        if (gpsSats.containsKey(GnssMeasurementUtil.svidIndex(clockEvent))) {
                            gpsSats.get(GnssMeasurementUtil.svidIndex(clockEvent)).addMeasurement(clockEvent, settings);
                        } else {
                            SatelliteRecord.GpsSatellite gpsSatellite = new SatelliteRecord.GpsSatellite();
                            gpsSatellite.addMeasurement(clockEvent, settings);
                            gpsSats.put(GnssMeasurementUtil.svidIndex(clockEvent), gpsSatellite);
                        }
                        break;
                    case GnssStatus.CONSTELLATION_QZSS:
                        if (qzssSats.containsKey(GnssMeasurementUtil.svidIndex(clockEvent))) {
                            qzssSats.get(GnssMeasurementUtil.svidIndex(clockEvent)).addMeasurement(clockEvent, settings);
                        } else {
                            SatelliteRecord.QzssSatellite qzssSatellite = new SatelliteRecord.QzssSatellite();
                            qzssSatellite.addMeasurement(clockEvent, settings);
                            qzssSats.put(GnssMeasurementUtil.svidIndex(clockEvent), qzssSatellite);
                        }
                        break;
                }
            }
            // Epoch header line: the time, two spaces, the epoch flag from blankCount (always 0),
            // then a three-wide count of satellites across all five maps. The count must match the
            // number of record lines written below, or readers will misparse the epoch.
            epochStart = epochLine((byte) 2, clocks.getTimeNanos(), bootTime, settings.getRoundEpochTime(), settings.getSubSecondDecimalDigitToRoundEpochTimeTo(), settings) + "  "
                    + blankCount() + String.format(Locale.UK, "%3d", gpsSats.keySet().size() + galileoSats.keySet().size() + glonassSats.keySet().size() + qzssSats.keySet().size() + beidouSats.keySet().size())
                    + "\n";
            // System blocks are written in the order G, E, C, R, J. Within a system, the order
            // follows HashMap iteration over the svid keys, not ascending svid.
            for (Integer svid : gpsSats.keySet()) {
                SatelliteRecord.GpsSatellite sat = (SatelliteRecord.GpsSatellite) gpsSats.get(svid);
                // The svid is zero-padded to two digits, giving "G05". An svid of 100 or more
                // would widen the prefix and shift every column after it.
                epochStart += "G" + String.format(Locale.UK, "%02d", svid);
                if (sat.getFirstMeasurement() != null) {
                    // timeCorrection is passed twice, once into the timeCorrection parameter and
                    // once into the driftPerSec parameter. deltaRangeUnknown, unusualRangeEvents
                    // and timeCorrectionGps arrive in observationField as offsetCorrectionTime,
                    // satStatusCount and timeCorrectionGlonass.
                    epochStart += observationField(sat.getFirstMeasurement(), clocks, bootTime, timeCorrection, leap, timeCorrection, deltaRangeUnknown, unusualRangeEvents,
                            timeCorrectionGps, driftPerSecWithoutCorrection, settings, timeCorrectionFactor);
                } else {
                    // 64 spaces is one empty slot: four fields of 16 characters each. It keeps
                    // later slots in their columns when a signal is missing. Each slot lines up
                    // with four of the "SYS / # / OBS TYPES" entries for format 2.
                    epochStart += "                                                                ";
                }
                if (sat.getSecondMeasurement() != null) {
                    epochStart += observationField(sat.getSecondMeasurement(), clocks, bootTime, timeCorrection, leap, timeCorrection, deltaRangeUnknown, unusualRangeEvents,
                            timeCorrectionGps, driftPerSecWithoutCorrection, settings, timeCorrectionFactor);
                } else {
                    epochStart += "                                                                ";
                }
                epochStart += "\n";
            }
            // Galileo writes three slots, 12 fields in all, matching the 12 E observation types in
            // the header.
            for (Integer svid : galileoSats.keySet()) {
                SatelliteRecord.GalileoSatellite sat = (SatelliteRecord.GalileoSatellite) galileoSats.get(svid);
                epochStart += "E" + String.format(Locale.UK, "%02d", svid);
                if (sat.getFirstMeasurement() != null) {
                    epochStart += observationField(sat.getFirstMeasurement(), clocks, bootTime, timeCorrection, leap, timeCorrection,
                            deltaRangeUnknown, unusualRangeEvents,
                            timeCorrectionGps, driftPerSecWithoutCorrection, settings, timeCorrectionFactor);
                } else {
                    epochStart += "                                                                ";
                }
                if (sat.getSecondMeasurement() != null) {
                    epochStart += observationField(sat.getSecondMeasurement(), clocks, bootTime, timeCorrection, leap, timeCorrection,
                            deltaRangeUnknown, unusualRangeEvents,
                            timeCorrectionGps, driftPerSecWithoutCorrection, settings, timeCorrectionFactor);
                } else {
                    epochStart += "                                                                ";
                }
                if (sat.getThirdMeasurement() != null) {
                    epochStart += observationField(sat.getThirdMeasurement(), clocks, bootTime, timeCorrection, leap, timeCorrection,
                            deltaRangeUnknown, unusualRangeEvents,
                            timeCorrectionGps, driftPerSecWithoutCorrection, settings, timeCorrectionFactor);
                } else {
                    epochStart += "                                                                ";
                }
                epochStart += "\n";
            }
            // BeiDou writes three slots, matching the 12 C types listed for format 2. Format 1
            // lists only 4, so this body layout fits the format 2 header only.
            for (Integer svid : beidouSats.keySet()) {
                SatelliteRecord.BeidouSatellite sat = (SatelliteRecord.BeidouSatellite) beidouSats.get(svid);
                epochStart += "C" + String.format(Locale.UK, "%02d", svid);
                if (sat.getFirstMeasurement() != null) {
                    epochStart += observationField(sat.getFirstMeasurement(), clocks, bootTime, timeCorrection, leap, timeCorrection,
                            deltaRangeUnknown, unusualRangeEvents,
                            timeCorrectionGps, driftPerSecWithoutCorrection, settings, timeCorrectionFactor);
                } else {
                    epochStart += "                                                                ";
                }
                if (sat.getSecondMeasurement() != null) {
                    epochStart += observationField(sat.getSecondMeasurement(), clocks, bootTime, timeCorrection, leap, timeCorrection,
                            deltaRangeUnknown, unusualRangeEvents,
                            timeCorrectionGps, driftPerSecWithoutCorrection, settings, timeCorrectionFactor);
                } else {
                    epochStart += "                                                                ";
                }
                if (sat.getThirdMeasurement() != null) {
                    epochStart += observationField(sat.getThirdMeasurement(), clocks, bootTime, timeCorrection, leap, timeCorrection,
                            deltaRangeUnknown, unusualRangeEvents,
                            timeCorrectionGps, driftPerSecWithoutCorrection, settings, timeCorrectionFactor);
                } else {
                    epochStart += "                                                                ";
                }
                epochStart += "\n";
            }
            // GLONASS writes a single slot, matching its 4 observation types.
            for (Integer svid : glonassSats.keySet()) {
                SatelliteRecord.GlonassSatellite sat = (SatelliteRecord.GlonassSatellite) glonassSats.get(svid);
                epochStart += "R" + String.format(Locale.UK, "%02d", svid);
                if (sat.getFirstMeasurement() != null) {
                    epochStart += observationField(sat.getFirstMeasurement(), clocks, bootTime, timeCorrection, leap, timeCorrection,
                            deltaRangeUnknown, unusualRangeEvents,
                            timeCorrectionGps, driftPerSecWithoutCorrection, settings, timeCorrectionFactor);
                } else {
                    epochStart += "                                                                ";
                }
                epochStart += "\n";
            }
            // QZSS writes two slots, matching its 8 observation types.
            for (Integer svid : qzssSats.keySet()) {
                SatelliteRecord.QzssSatellite sat = (SatelliteRecord.QzssSatellite) qzssSats.get(svid);
                epochStart += "J" + String.format(Locale.UK, "%02d", svid);
                if (sat.getFirstMeasurement() != null) {
                    epochStart += observationField(sat.getFirstMeasurement(), clocks, bootTime, timeCorrection, leap, timeCorrection,
                            deltaRangeUnknown, unusualRangeEvents,
                            timeCorrectionGps, driftPerSecWithoutCorrection, settings, timeCorrectionFactor);
                } else {
                    epochStart += "                                                                ";
                }
                if (sat.getSecondMeasurement() != null) {
                    epochStart += observationField(sat.getSecondMeasurement(), clocks, bootTime, timeCorrection, leap, timeCorrection,
                            deltaRangeUnknown, unusualRangeEvents,
                            timeCorrectionGps, driftPerSecWithoutCorrection, settings, timeCorrectionFactor);
                } else {
                    epochStart += "                                                                ";
                }
                epochStart += "\n";
            }
        }
        return epochStart;
    }

    /**
     * Builds the RINEX 3 epoch line: "> YYYY MM DD HH MM SS.fffffff". Format 0 is rejected. Every
     * other value produces the same line.
     */
    public static String epochLine(
            byte format, long currBootTime, long timeCorrectionGoogle, boolean roundTime, int decimals, GnssSettings settings) {
        if (format == 0) {
            throw new IllegalArgumentException("RINEX 2.11 is not supported anymore");
        }
        // gpsCalendar is evaluated again for each field. The fields stay consistent only while it
        // returns the same instant for the same arguments.
        return "> " + String.format(Locale.UK, "%4d", GnssMeasurementUtil.gpsCalendar(currBootTime, timeCorrectionGoogle, roundTime, decimals, settings).get(Calendar.YEAR)) + " " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(currBootTime, timeCorrectionGoogle, roundTime, decimals, settings).get(Calendar.MONTH) + 1) + " " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(currBootTime, timeCorrectionGoogle, roundTime, decimals, settings).get(Calendar.DAY_OF_MONTH)) + " " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(currBootTime, timeCorrectionGoogle, roundTime, decimals, settings).get(Calendar.HOUR_OF_DAY)) + " " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(currBootTime, timeCorrectionGoogle, roundTime, decimals, settings).get(Calendar.MINUTE)) + " " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(currBootTime, timeCorrectionGoogle, roundTime, decimals, settings).get(Calendar.SECOND)) + "." +
                String.format(Locale.UK, "%07d", ((roundTime ? NumberUtils.roundUpToPlace(GnssMeasurementUtil.absoluteTimeSum(currBootTime, timeCorrectionGoogle), 10 - decimals, settings.getApplyCarrierFreqFloatConvBugfix())
                        : GnssMeasurementUtil.absoluteTimeSum(currBootTime, timeCorrectionGoogle)) / 100L) % 10_000_000L);
    }

    /**
     * Builds the full RINEX 3.04 header. Every label starts at column 61, so each value part must
     * be padded to exactly 60 characters.
     */
    public static String header(
            byte format, GnssClock clock, long bootTime, String appVersion, RinexSettings rinexSettings, MockLocationSettings mockSettings,
            String androidVersionText, GnssSettings gnssSettings) {
        // The hardware comment line is left out entirely when no Android version text is given.
        // "Hardware: " is 10 characters and the value is padded to 50, which fills the
        // 60-character data area.
        String androidVersion = androidVersionText != null ? "Hardware: " + String.format(Locale.UK, "%50s", androidVersionText) + "COMMENT\n" : "";
        boolean roundTime = rinexSettings.getRoundEpochTime();
        int decimals = rinexSettings.getSubSecondDecimalDigitToRoundEpochTimeTo();
        // The approximate position comes from the last known mock location, converted to ECEF
        // metres. It is written with four decimals in 14-wide fields.
        GeoUtils.Xyz mockXYZ = GeoUtils.toEcef(mockSettings.getLatestKnownPosLat(), mockSettings.getLatestKnownPosLon(), mockSettings.getLatestKnownPosAlt());
        if (format == 0) {
            throw new IllegalArgumentException("RINEX 2.11 is not supported anymore");
        }
        // Only filtering modes 4, 5 and 6 are named. Any other mode leaves six blanks so the line
        // keeps its width.
        String filteringModeString = rinexSettings.getFilteringMode() == 4 ? "Filtering Mode: " + "BEST  " :
                rinexSettings.getFilteringMode() == 5 ? "Filtering Mode: " + "MORE  " :
                        rinexSettings.getFilteringMode() == 6 ? "Filtering Mode: " + "CUSTOM" :
                                "Filtering Mode: " + "      ";
        filteringModeString += "                                      COMMENT\n";
        return "     3.04           OBSERVATION DATA    M: Mixed            RINEX VERSION / TYPE\n" +
                String.format(Locale.UK, "%-20.20s", rinexSettings.getProgramName()) + String.format(Locale.UK, "%-20s", rinexSettings.getAppAgencyName()) +
                String.format(Locale.UK, "%4d", GnssMeasurementUtil.clockCalendar(clock, bootTime, roundTime, decimals, gnssSettings).get(Calendar.YEAR)) +
                String.format(Locale.UK, "%02d", GnssMeasurementUtil.clockCalendar(clock, bootTime, roundTime, decimals, gnssSettings).get(Calendar.MONTH) + 1) +
                String.format(Locale.UK, "%02d", GnssMeasurementUtil.clockCalendar(clock, bootTime, roundTime, decimals, gnssSettings).get(Calendar.DAY_OF_MONTH)) + " " +
                String.format(Locale.UK, "%02d", GnssMeasurementUtil.clockCalendar(clock, bootTime, roundTime, decimals, gnssSettings).get(Calendar.HOUR_OF_DAY)) +
                String.format(Locale.UK, "%02d", GnssMeasurementUtil.clockCalendar(clock, bootTime, roundTime, decimals, gnssSettings).get(Calendar.MINUTE)) +
                String.format(Locale.UK, "%02d", GnssMeasurementUtil.clockCalendar(clock, bootTime, roundTime, decimals, gnssSettings).get(Calendar.SECOND)) +
                " UTC PGM / RUN BY / DATE\n" +
                "************************************************************COMMENT\n" +
                "This file was generated by the Terra RINEX Logger App       COMMENT\n" +
                "for Android devices (Version " + appVersion + "). If you encounter       COMMENT\n" +
                "any issues, please send an email to help@app.example        COMMENT\n" +
                filteringModeString +
                "************************************************************COMMENT\n" +
                androidVersion +
                String.format(Locale.UK, "%-60s", rinexSettings.getMarkerName()) + "MARKER NAME\n" +
                String.format(Locale.UK, "%-20s", rinexSettings.getMarkerType()) + "                                        MARKER TYPE\n" +
                String.format(Locale.UK, "%-20s", rinexSettings.getObserverName()) + String.format(Locale.UK, "%-40s", rinexSettings.getObserverAgencyName()) + "OBSERVER / AGENCY\n" +
                String.format(Locale.UK, "%-20s", rinexSettings.getReceiverNumber()) +
                String.format(Locale.UK, "%-20s", rinexSettings.getReceiverType()) + String.format(Locale.UK, "%-20s", rinexSettings.getReceiverVersion()) + "REC # / TYPE / VERS\n" +
                String.format(Locale.UK, "%-20s", rinexSettings.getAntennaNumber()) + String.format(Locale.UK, "%-20s", rinexSettings.getAntennaType()) + "                    ANT # / TYPE\n" +
                String.format(Locale.UK, "%14.4f", mockXYZ.x) + String.format(Locale.UK, "%14.4f", mockXYZ.y) +
                String.format(Locale.UK, "%14.4f", mockXYZ.z) + "                  APPROX POSITION XYZ\n" +
                String.format(Locale.UK, "%14.4f", rinexSettings.getAntennaHeightMeters()) + String.format(Locale.UK, "%14.4f", rinexSettings.getAntennaEccentricityEastMeters()) +
                String.format(Locale.UK, "%14.4f", rinexSettings.getAntennaEccentricityNorthMeters()) + "                  ANTENNA: DELTA H/E/N\n" +
                // TYPES OF OBS
                observationTypes(format) +
                // TIME OF FIRST OBS
                firstObsLine(clock.getTimeNanos(), bootTime, roundTime, decimals, gnssSettings) +
                GnssGlonassUtils.formatGlonassChannelTable() +
                phaseShiftRecords(rinexSettings) +
                GnssGlonassUtils.formatCodeBiasHeader() +
                "                                                            END OF HEADER\n";
    }


    /**
     * Returns the one-character loss-of-lock indicator that follows a carrier phase value: "1"
     * flags a lost lock, and a blank means no flag. When ADR is not valid and the setting requests
     * it, the flag is suppressed before the loss check runs.
     */
    public static String lockFlag(GnssMeasurement svData, HashMap satStatusCount, RinexSettings rinexSettings) {
        if (!BitUtils.hasFlags(svData.getAccumulatedDeltaRangeState(), GnssMeasurement.ADR_STATE_VALID) && rinexSettings.getRemoveLLIwhenAdrInvalid()) {
            return " ";
        }
        if (GnssSignalFilter.isDeltaRangeUnusable(svData, satStatusCount, rinexSettings)) {
            return "1";
        }
        return " ";
    }

    /**
     * The event record takes priority over the marker record. The long format argument is passed
     * on in the timeCorrectionGoogle position and eventTime in the currBootTime position.
     */
    public static String specialRecord(RinexSettings rinexSettings, long eventTime, long format, boolean roundTime, int decimals) {
        if (rinexSettings.getKinematicMode()) {
            return eventRecord(rinexSettings.getRinexVersion(), eventTime, format, roundTime, decimals, rinexSettings);
        } else {
            return markerRecord(rinexSettings.getRinexVersion(), eventTime, format, roundTime, decimals, rinexSettings.getMarkerName(), rinexSettings);
        }
    }

    /**
     * Format 1 writes an epoch line with flag 3 and one following record: the marker name padded
     * to 60 characters. Format 2 and any other value return an empty string.
     */
    public static String markerRecord(byte format, long currBootTime, long timeCorrectionGoogle, boolean roundTime, int decimals, String markerName, GnssSettings settings) {
        if (format == 0) {
            throw new IllegalArgumentException("RINEX 2.11 is not supported anymore");
        } else if (format == 1) {
            return epochLine(format, currBootTime, timeCorrectionGoogle, roundTime, decimals, settings) + "  3  1\n"
                    + String.format(Locale.UK, "%-60s", markerName) + "MARKER NAME" + "\n";
        } else if (format == 2) {
            return "";
        } else {
            return "";
        }
    }

    /**
     * Format 1 and format 2 differ only in the C line. Format 1 lists 4 BeiDou types, format 2
     * lists 12. The counts here must match the number of slots that observationEpoch writes per
     * system.
     */
    public static String observationTypes(byte format) {
        if (format == 0) {
            throw new IllegalArgumentException("RINEX 2.11 is not supported anymore");
        } else if (format == 1) {
            return "G    8 C1C L1C D1C S1C C5Q L5Q D5Q S5Q                      SYS / # / OBS TYPES\n" +
                    "R    4 C1C L1C D1C S1C                                      SYS / # / OBS TYPES\n" +
                    "E   12 C1B L1B D1B S1B C1C L1C D1C S1C C5Q L5Q D5Q S5Q      SYS / # / OBS TYPES\n" +
                    "C    4 C2I L2I D2I S2I                                      SYS / # / OBS TYPES\n" +
                    "J    8 C1C L1C D1C S1C C5Q L5Q D5Q S5Q                      SYS / # / OBS TYPES\n";
        } else if (format == 2) {
            return "G    8 C1C L1C D1C S1C C5Q L5Q D5Q S5Q                      SYS / # / OBS TYPES\n" +
                    "R    4 C1C L1C D1C S1C                                      SYS / # / OBS TYPES\n" +
                    "E   12 C1B L1B D1B S1B C1C L1C D1C S1C C5Q L5Q D5Q S5Q      SYS / # / OBS TYPES\n" +
                    "C   12 C2I L2I D2I S2I C1D L1D D1D S1D C5P L5P D5P S5P      SYS / # / OBS TYPES\n" +
                    "J    8 C1C L1C D1C S1C C5Q L5Q D5Q S5Q                      SYS / # / OBS TYPES\n";
        } else {
            return "";
        }
    }

    /**
     * Hour-of-day letter, where 65 is 'A': hour 0 gives "A" and hour 23 gives "X".
     */
    public static String flagChar(long currBootTime, long timeCorrectionGoogle, boolean roundTime, int decimals, GnssSettings settings) {
        int hour = GnssMeasurementUtil.gpsCalendar(currBootTime, timeCorrectionGoogle, roundTime, decimals, settings).get(Calendar.HOUR_OF_DAY);
        return Character.toString((char) (hour + 65));
    }

    /**
     * Produces one 64-character slot: pseudorange, carrier phase with its loss-of-lock flag,
     * Doppler and C/N0. Each field is 14 characters plus 2 separator characters, and blanks of 16
     * spaces stand in for any value that is unavailable.
     */
    private static String observationField(
            GnssMeasurement svData, GnssClock clocks, long bootTime, double timeCorrection, long leap, double driftPerSec,
            HashMap<Integer, HashMap<Byte, Long>> offsetCorrectionTime, HashMap<Integer, HashSet<Byte>> satStatusCount, long timeCorrectionGlonass,
            double relativeDriftPerSecGlonass, RinexSettings rinexSettings, double offsetTimeFactor) {
        String commentString = "";
        Double newTimeNanos = GnssMeasurementUtil.pseudorangeMeters(svData, clocks, bootTime, timeCorrection, leap, driftPerSec, rinexSettings);
        if (!newTimeNanos.isNaN()) {
            String presentTime = String.format(Locale.UK, "%14.3f", newTimeNanos);
            // A value wider than 14 characters would push every later column out of place, so it
            // is written as blanks.
            if (presentTime.length() <= 14) {
                commentString += presentTime + "  ";
            } else {
                commentString += "                ";
            }
        } else {
            commentString += "                ";
        }
        Double offsetTime = GnssMeasurementUtil.adjustedPseudorange(svData, offsetCorrectionTime, timeCorrectionGlonass, relativeDriftPerSecGlonass, rinexSettings);
        if (!offsetTime.isNaN()) {
            String presentCorrectedTimeNanos = String.format(Locale.UK, "%14.3f", offsetTime);
            // A phase value is written only if it formats to exactly 14 characters and ADR is
            // valid, or printing of invalid ADR is enabled. The lock flag is written in the first
            // separator column.
            if (presentCorrectedTimeNanos.length() == 14) {
                if (BitUtils.hasFlags(svData.getAccumulatedDeltaRangeState(), GnssMeasurement.ADR_STATE_VALID) || rinexSettings.getPrintInvalidADR()) {
                    commentString += presentCorrectedTimeNanos + lockFlag(svData, satStatusCount, rinexSettings) + " ";
                } else {
                    // When no phase is written, this signal's key is removed from the satellite's
                    // set in satStatusCount. This changes the state later lock-loss checks see.
                    commentString += "                ";
                    if (satStatusCount.containsKey(svData.getSvid())) {
                        satStatusCount.get(svData.getSvid()).remove(GnssMeasurementUtil.signalKey(svData, rinexSettings));
                    }
                }
            } else {
                commentString += "                ";
                if (satStatusCount.containsKey(svData.getSvid())) {
                    satStatusCount.get(svData.getSvid()).remove(GnssMeasurementUtil.signalKey(svData, rinexSettings));
                }
            }
        } else {
            commentString += "                ";
            if (satStatusCount.containsKey(svData.getSvid())) {
                satStatusCount.get(svData.getSvid()).remove(GnssMeasurementUtil.signalKey(svData, rinexSettings));
            }
        }
        // The Doppler value is scaled by offsetTimeFactor, and the bugfix flag is passed through
        // to dopplerShift.
        Double derivedFreqHertz = GnssMeasurementUtil.dopplerShift(svData, offsetTimeFactor, rinexSettings.getApplyCarrierFreqFloatConvBugfix());
        if (!derivedFreqHertz.isNaN()) {
            commentString += String.format(Locale.UK, "%14.3f", derivedFreqHertz) + "  ";
        } else {
            commentString += "                ";
        }
        Double strength = GnssMeasurementUtil.getCn0(svData);
        if (!strength.isNaN()) {
            commentString += String.format(Locale.UK, "%14.3f", strength) + "  ";
        } else {
            commentString += "                ";
        }
        return commentString;
    }

    /**
     * Format 1 writes an epoch line with flag 2 and zero following records. Format 2 and any other
     * value return an empty string.
     */
    public static String eventRecord(byte format, long currBootTime, long timeCorrectionGoogle, boolean roundTime, int decimals, GnssSettings settings) {
        if (format == 0) {
            throw new IllegalArgumentException("RINEX 2.11 is not supported anymore");
        } else if (format == 1) {
            return epochLine(format, currBootTime, timeCorrectionGoogle, roundTime, decimals, settings) + "  2  0\n";
        } else if (format == 2) {
            return "";
        } else {
            return "";
        }
    }

    /**
     * TIME OF FIRST OBS line, using the same seven-digit sub-second arithmetic as epochLine, with
     * the time system fixed to GPS.
     */
    public static String firstObsLine(long currBootTime, long timeCorrectionGoogle, boolean roundTime, int decimals, GnssSettings settings) {
        return "  " + String.format(Locale.UK, "%4d", GnssMeasurementUtil.gpsCalendar(currBootTime, timeCorrectionGoogle, roundTime, decimals, settings).get(Calendar.YEAR)) + "    " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(currBootTime, timeCorrectionGoogle, roundTime, decimals, settings).get(Calendar.MONTH) + 1) + "    " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(currBootTime, timeCorrectionGoogle, roundTime, decimals, settings).get(Calendar.DAY_OF_MONTH)) + "    " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(currBootTime, timeCorrectionGoogle, roundTime, decimals, settings).get(Calendar.HOUR_OF_DAY)) + "    " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(currBootTime, timeCorrectionGoogle, roundTime, decimals, settings).get(Calendar.MINUTE)) + "   " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(currBootTime, timeCorrectionGoogle, roundTime, decimals, settings).get(Calendar.SECOND)) + "." +
                String.format(Locale.UK, "%07d", ((roundTime ? NumberUtils.roundUpToPlace(GnssMeasurementUtil.absoluteTimeSum(currBootTime, timeCorrectionGoogle), 10 - decimals, settings.getApplyCarrierFreqFloatConvBugfix())
                        : GnssMeasurementUtil.absoluteTimeSum(currBootTime, timeCorrectionGoogle)) / 100L) % 10_000_000L) + "     GPS         " + "TIME OF FIRST OBS" + "\n";
    }

    /**
     * Written as the epoch flag in observationEpoch, so every epoch it builds carries flag 0.
     */
    public static int blankCount() {
        return 0;
    }

    public static String observationSuffix(long currBootTime, long columns, boolean roundTime, int decimals, GnssSettings settings) {
        // Takes the last two digits of the year to build the ".YYo" suffix. It needs a year of at
        // least four digits, or substring throws.
        return "." + Integer.toString(GnssMeasurementUtil.gpsYear(currBootTime, columns, roundTime, decimals, settings)).substring(2, 4) + "o";
    }

    /**
     * Builds a file name: tag + day of year padded to three digits + hour letter + ".YYo". For
     * example, day 5 at hour 1 gives tag + "005B" + the suffix.
     */
    public static String satelliteCode(long currBootTime, long columns, String secondPartTag, boolean roundTime, int decimals, GnssSettings settings) {
        String firstPartTag = secondPartTag;
        return firstPartTag + String.format(Locale.UK, "%03d", GnssMeasurementUtil.dayOfYear(currBootTime, columns, roundTime, decimals, settings))
                + flagChar(currBootTime, columns, roundTime, decimals, settings)
                + observationSuffix(currBootTime, columns, roundTime, decimals, settings);
    }

    /**
     * Both variants list the same nine signals so the header shape stays the same. Only the
     * quarter-cycle and half-cycle correction values differ.
     */
    public static String phaseShiftRecords(RinexSettings rinexSettings) {
        if (rinexSettings.getApplyRinex3xxPhaseShifting()) {
            return
                    "G L1C                                                       SYS / PHASE SHIFT\n" +
                            "G L5Q -0.25000                                              SYS / PHASE SHIFT\n" +
                            "R L1C                                                       SYS / PHASE SHIFT\n" +
                            "E L1B                                                       SYS / PHASE SHIFT\n" +
                            "E L1C +0.50000                                              SYS / PHASE SHIFT\n" +
                            "E L5Q -0.25000                                              SYS / PHASE SHIFT\n" +
                            "C L2I                                                       SYS / PHASE SHIFT\n" +
                            "J L1C                                                       SYS / PHASE SHIFT\n" +
                            "J L5Q -0.25000                                              SYS / PHASE SHIFT\n";
        } else {
            return
                    "G L1C                                                       SYS / PHASE SHIFT\n" +
                            "G L5Q                                                       SYS / PHASE SHIFT\n" +
                            "R L1C                                                       SYS / PHASE SHIFT\n" +
                            "E L1B                                                       SYS / PHASE SHIFT\n" +
                            "E L1C                                                       SYS / PHASE SHIFT\n" +
                            "E L5Q                                                       SYS / PHASE SHIFT\n" +
                            "C L2I                                                       SYS / PHASE SHIFT\n" +
                            "J L1C                                                       SYS / PHASE SHIFT\n" +
                            "J L5Q                                                       SYS / PHASE SHIFT\n";
        }
    }
}
