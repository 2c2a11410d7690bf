/*
 * Builds the text of a RINEX 3.04 mixed-constellation observation file from Android GNSS clock and
 * measurement data: the header, one block per epoch, optional marker or event records, and the
 * file name. observationEpoch groups one epoch's measurements by constellation and satellite into
 * SatelliteRecord objects. It then writes an epoch line through epochLine and one record line per
 * satellite, built from fixed-width slots that observationField produces. The phaseStarts and
 * phaseWritten maps belong to the caller and carry state across epochs: phaseStarts goes to the
 * carrier-phase computation, and observationField removes signal keys from phaseWritten, which
 * lockFlag hands to its lock-loss check. The observation-type counts in the header must agree with
 * how many slots each constellation's record line gets.
 */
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

/**
 * Holds only static methods; each returns a text fragment for the caller to assemble and write in
 * order.
 */
public class RinexWriter {
    public static LogFragment output;

    /**
     * Returns the full text of one epoch: its epoch line followed by one record line per satellite
     * seen. Versions 0 and 1 throw, version 2 builds the block, and any other version returns an
     * empty string. fullBias and biasNanos go to the pseudorange computation, while phaseFullBias
     * and phaseBiasNanos are passed separately to the carrier-phase computation, and dopplerFactor
     * goes only to the Doppler value.
     */
    @SuppressLint("NewApi")
    public static String observationEpoch(
            GnssClock clock, long fullBias, double biasNanos, Collection<GnssMeasurement> measurements, RinexSettings settings,
            HashMap<Integer, HashMap<Byte, Long>> phaseStarts, HashMap<Integer, HashSet<Byte>> phaseWritten,
            long phaseFullBias, double phaseBiasNanos, double dopplerFactor) {
        // Versions 0 and 1 are rejected in two separate checks with the leap-second step between
        // them, so version 1 still calls leapSecondAdjustment before it throws.
        if (settings.getRinexVersion() == 0) {
            throw new IllegalArgumentException("Rinex 2.11 is not supported anymore!");
        }
        // The leap-second adjustment is derived once per epoch and reused for every pseudorange
        // written below.
        long leap = GnssMeasurementUtil.leapSecondAdjustment(clock.getTimeNanos(), fullBias, settings.getSubSecondDecimalDigitToRoundEpochTimeTo(), settings);
        if (settings.getRinexVersion() == 1) {
            throw new IllegalArgumentException("Rinex 3.03 is not supported anymore!");
        }
        String epoch = "";
        if (settings.getRinexVersion() == 2) {
            // One map per constellation, keyed by svidIndex, so several measurements with the same
            // index are collected into one record instead of producing duplicate lines.
            HashMap<Integer, SatelliteRecord> gpsSats = new HashMap<>();
            HashMap<Integer, SatelliteRecord> glonassSats = new HashMap<>();
            HashMap<Integer, SatelliteRecord> galileoSats = new HashMap<>();
            HashMap<Integer, SatelliteRecord> qzssSats = new HashMap<>();
            HashMap<Integer, SatelliteRecord> beidouSats = new HashMap<>();
            // The switch has no default, so measurements from any constellation not listed here
            // are dropped and never reach the output.
            for (GnssMeasurement measurement : measurements) {
                switch (measurement.getConstellationType()) {
                    case GnssStatus.CONSTELLATION_BEIDOU:
                        // The first measurement for an index creates the constellation-specific
                        // record and later ones are added to it; SatelliteRecord.addMeasurement
                        // and the settings decide which slot each measurement fills.
                        if (beidouSats.containsKey(GnssMeasurementUtil.svidIndex(measurement))) {
                            beidouSats.get(GnssMeasurementUtil.svidIndex(measurement)).addMeasurement(measurement, settings);
                        } else {
                            SatelliteRecord.BeidouSatellite beidouSatellite = new SatelliteRecord.BeidouSatellite();
                            beidouSatellite.addMeasurement(measurement, settings);
                            beidouSats.put(GnssMeasurementUtil.svidIndex(measurement), beidouSatellite);
                        }
                        break;
                    case GnssStatus.CONSTELLATION_GALILEO:
                        if (galileoSats.containsKey(GnssMeasurementUtil.svidIndex(measurement))) {
                            galileoSats.get(GnssMeasurementUtil.svidIndex(measurement)).addMeasurement(measurement, settings);
                        } else {
                            SatelliteRecord.GalileoSatellite galileoSatellite = new SatelliteRecord.GalileoSatellite();
                            galileoSatellite.addMeasurement(measurement, settings);
                            galileoSats.put(GnssMeasurementUtil.svidIndex(measurement), galileoSatellite);
                        }
                        break;
                    case GnssStatus.CONSTELLATION_GLONASS:
                        if (glonassSats.containsKey(GnssMeasurementUtil.svidIndex(measurement))) {
                            glonassSats.get(GnssMeasurementUtil.svidIndex(measurement)).addMeasurement(measurement, settings);
                        } else {
                            SatelliteRecord.GlonassSatellite glonassSatellite = new SatelliteRecord.GlonassSatellite();
                            glonassSatellite.addMeasurement(measurement, settings);
                            glonassSats.put(GnssMeasurementUtil.svidIndex(measurement), glonassSatellite);
                        }
                        break;
                    case GnssStatus.CONSTELLATION_GPS:
                        if (gpsSats.containsKey(GnssMeasurementUtil.svidIndex(measurement))) {
                            gpsSats.get(GnssMeasurementUtil.svidIndex(measurement)).addMeasurement(measurement, settings);
                        } else {
                            SatelliteRecord.GpsSatellite gpsSatellite = new SatelliteRecord.GpsSatellite();
                            gpsSatellite.addMeasurement(measurement, settings);
                            gpsSats.put(GnssMeasurementUtil.svidIndex(measurement), gpsSatellite);
                        }
                        break;
                    case GnssStatus.CONSTELLATION_QZSS:
                        if (qzssSats.containsKey(GnssMeasurementUtil.svidIndex(measurement))) {
                            qzssSats.get(GnssMeasurementUtil.svidIndex(measurement)).addMeasurement(measurement, settings);
                        } else {
                            SatelliteRecord.QzssSatellite qzssSatellite = new SatelliteRecord.QzssSatellite();
                            qzssSatellite.addMeasurement(measurement, settings);
                            qzssSats.put(GnssMeasurementUtil.svidIndex(measurement), qzssSatellite);
                        }
                        break;
                }
            }
            // Epoch header line: the time, two spaces, the epoch flag (always 0),
            // then a three-wide count of satellites across all five maps. The count must match the
            // number of record lines written below, or readers will misparse the epoch.
            epoch = epochLine((byte) 2, clock.getTimeNanos(), fullBias, settings.getRoundEpochTime(), settings.getSubSecondDecimalDigitToRoundEpochTimeTo(), settings) + "  "
                    + epochFlag() + String.format(Locale.UK, "%3d", gpsSats.keySet().size() + galileoSats.keySet().size() + glonassSats.keySet().size() + qzssSats.keySet().size() + beidouSats.keySet().size())
                    + "\n";
            // Record lines go in the fixed constellation order G, E, C, R, J; within a
            // constellation they follow the HashMap's iteration order, not a sorted order of
            // indices.
            for (Integer svid : gpsSats.keySet()) {
                SatelliteRecord sat = gpsSats.get(svid);
                // %02d zero-pads the index, so index 5 gives G05.
                epoch += "G" + String.format(Locale.UK, "%02d", svid);
                // Each slot is four 16-character fields: pseudorange, phase, Doppler and C/N0. A
                // missing measurement is replaced by spaces so that later slots stay in the
                // columns the header's type list gives them.
                if (sat.getFirstMeasurement() != null) {
                    // biasNanos is passed twice, once as biasNanos and once as sameBiasNanos.
                    epoch += observationField(sat.getFirstMeasurement(), clock, fullBias, biasNanos, leap, biasNanos, phaseStarts, phaseWritten,
                            phaseFullBias, phaseBiasNanos, settings, dopplerFactor);
                } else {
                    epoch += "                                                                ";
                }
                // GPS records get two slots, matching the eight GPS types (two groups of four)
                // declared in observationTypes.
                if (sat.getSecondMeasurement() != null) {
                    epoch += observationField(sat.getSecondMeasurement(), clock, fullBias, biasNanos, leap, biasNanos, phaseStarts, phaseWritten,
                            phaseFullBias, phaseBiasNanos, settings, dopplerFactor);
                } else {
                    epoch += "                                                                ";
                }
                epoch += "\n";
            }
            // Galileo records get three slots, matching the twelve Galileo types declared in the
            // header.
            for (Integer svid : galileoSats.keySet()) {
                SatelliteRecord sat = galileoSats.get(svid);
                epoch += "E" + String.format(Locale.UK, "%02d", svid);
                if (sat.getFirstMeasurement() != null) {
                    epoch += observationField(sat.getFirstMeasurement(), clock, fullBias, biasNanos, leap, biasNanos,
                            phaseStarts, phaseWritten,
                            phaseFullBias, phaseBiasNanos, settings, dopplerFactor);
                } else {
                    epoch += "                                                                ";
                }
                if (sat.getSecondMeasurement() != null) {
                    epoch += observationField(sat.getSecondMeasurement(), clock, fullBias, biasNanos, leap, biasNanos,
                            phaseStarts, phaseWritten,
                            phaseFullBias, phaseBiasNanos, settings, dopplerFactor);
                } else {
                    epoch += "                                                                ";
                }
                if (sat.getThirdMeasurement() != null) {
                    epoch += observationField(sat.getThirdMeasurement(), clock, fullBias, biasNanos, leap, biasNanos,
                            phaseStarts, phaseWritten,
                            phaseFullBias, phaseBiasNanos, settings, dopplerFactor);
                } else {
                    epoch += "                                                                ";
                }
                epoch += "\n";
            }
            // BeiDou also gets three slots, which lines up with the twelve BeiDou types of
            // observationTypes format 2.
            for (Integer svid : beidouSats.keySet()) {
                SatelliteRecord sat = beidouSats.get(svid);
                epoch += "C" + String.format(Locale.UK, "%02d", svid);
                if (sat.getFirstMeasurement() != null) {
                    epoch += observationField(sat.getFirstMeasurement(), clock, fullBias, biasNanos, leap, biasNanos,
                            phaseStarts, phaseWritten,
                            phaseFullBias, phaseBiasNanos, settings, dopplerFactor);
                } else {
                    epoch += "                                                                ";
                }
                if (sat.getSecondMeasurement() != null) {
                    epoch += observationField(sat.getSecondMeasurement(), clock, fullBias, biasNanos, leap, biasNanos,
                            phaseStarts, phaseWritten,
                            phaseFullBias, phaseBiasNanos, settings, dopplerFactor);
                } else {
                    epoch += "                                                                ";
                }
                if (sat.getThirdMeasurement() != null) {
                    epoch += observationField(sat.getThirdMeasurement(), clock, fullBias, biasNanos, leap, biasNanos,
                            phaseStarts, phaseWritten,
                            phaseFullBias, phaseBiasNanos, settings, dopplerFactor);
                } else {
                    epoch += "                                                                ";
                }
                epoch += "\n";
            }
            // GLONASS gets a single slot, matching its four declared types; no second measurement
            // is read for it.
            for (Integer svid : glonassSats.keySet()) {
                SatelliteRecord sat = glonassSats.get(svid);
                epoch += "R" + String.format(Locale.UK, "%02d", svid);
                if (sat.getFirstMeasurement() != null) {
                    epoch += observationField(sat.getFirstMeasurement(), clock, fullBias, biasNanos, leap, biasNanos,
                            phaseStarts, phaseWritten,
                            phaseFullBias, phaseBiasNanos, settings, dopplerFactor);
                } else {
                    epoch += "                                                                ";
                }
                epoch += "\n";
            }
            // QZSS gets two slots, matching its eight declared types.
            for (Integer svid : qzssSats.keySet()) {
                SatelliteRecord sat = qzssSats.get(svid);
                epoch += "J" + String.format(Locale.UK, "%02d", svid);
                if (sat.getFirstMeasurement() != null) {
                    epoch += observationField(sat.getFirstMeasurement(), clock, fullBias, biasNanos, leap, biasNanos,
                            phaseStarts, phaseWritten,
                            phaseFullBias, phaseBiasNanos, settings, dopplerFactor);
                } else {
                    epoch += "                                                                ";
                }
                if (sat.getSecondMeasurement() != null) {
                    epoch += observationField(sat.getSecondMeasurement(), clock, fullBias, biasNanos, leap, biasNanos,
                            phaseStarts, phaseWritten,
                            phaseFullBias, phaseBiasNanos, settings, dopplerFactor);
                } else {
                    epoch += "                                                                ";
                }
                epoch += "\n";
            }
        }
        // Stays empty for any version other than 2 that passes both checks.
        return epoch;
    }

    /**
     * Formats an epoch line: '>' then year, month, day, hour and minute, and seconds with seven
     * fractional digits. Only format 0 throws; every other format value gets the same layout.
     */
    public static String epochLine(
            byte format, long timeNanos, long fullBias, boolean roundTime, int decimals, GnssSettings settings) {
        if (format == 0) {
            throw new IllegalArgumentException("RINEX 2.11 is not supported anymore");
        }
        // Each calendar field calls gpsCalendar afresh with identical inputs, so all fields
        // describe one instant, and Calendar.MONTH is zero-based, hence the +1. The fraction comes
        // from absoluteTimeSum, optionally passed through roundUpToPlace at place 10 - decimals.
        // Dividing by 100 drops the last two digits and % 10_000_000 keeps the next seven, so a
        // sum ending in 123456789 gives .1234567.
        return "> " + String.format(Locale.UK, "%4d", GnssMeasurementUtil.gpsCalendar(timeNanos, fullBias, roundTime, decimals, settings).get(Calendar.YEAR)) + " " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(timeNanos, fullBias, roundTime, decimals, settings).get(Calendar.MONTH) + 1) + " " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(timeNanos, fullBias, roundTime, decimals, settings).get(Calendar.DAY_OF_MONTH)) + " " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(timeNanos, fullBias, roundTime, decimals, settings).get(Calendar.HOUR_OF_DAY)) + " " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(timeNanos, fullBias, roundTime, decimals, settings).get(Calendar.MINUTE)) + " " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(timeNanos, fullBias, roundTime, decimals, settings).get(Calendar.SECOND)) + "." +
                String.format(Locale.UK, "%07d", ((roundTime ? NumberUtils.roundUpToPlace(GnssMeasurementUtil.absoluteTimeSum(timeNanos, fullBias), 10 - decimals, settings.getApplyCarrierFreqFloatConvBugfix())
                        : GnssMeasurementUtil.absoluteTimeSum(timeNanos, fullBias)) / 100L) % 10_000_000L);
    }

    /**
     * Builds the whole header up to END OF HEADER. Each labelled line has a 60-column value area
     * followed by its label, so the padding widths keep labels at column 61. The version line
     * always states 3.04 mixed observations whatever format is passed; format only selects the
     * observation-type block, and format 0 throws.
     */
    public static String header(
            byte format, GnssClock clock, long fullBias, String appVersion, RinexSettings rinexSettings, MockLocationSettings mockSettings,
            String androidVersionText, GnssSettings gnssSettings) {
        // The hardware comment line is included only when text is given. "Hardware: " is ten
        // characters and the value is right-aligned in 50, so a value of up to 50 characters ends
        // at column 60.
        String androidVersion = androidVersionText != null ? "Hardware: " + String.format(Locale.UK, "%50s", androidVersionText) + "COMMENT\n" : "";
        boolean roundTime = rinexSettings.getRoundEpochTime();
        int decimals = rinexSettings.getSubSecondDecimalDigitToRoundEpochTimeTo();
        // The approximate position comes from the mock-location settings' last known latitude,
        // longitude and altitude, converted by toEcef and printed as three %14.4f fields.
        GeoUtils.Xyz mockXYZ = GeoUtils.toEcef(mockSettings.getLatestKnownPosLat(), mockSettings.getLatestKnownPosLon(), mockSettings.getLatestKnownPosAlt());
        if (format == 0) {
            throw new IllegalArgumentException("RINEX 2.11 is not supported anymore");
        }
        // Filtering modes 4, 5 and 6 get a six-character label and any other value gets six
        // spaces, so the comment line keeps the same width either way.
        String filteringModeString = rinexSettings.getFilteringMode() == 4 ? "Filtering Mode: " + "BEST  " :
                rinexSettings.getFilteringMode() == 5 ? "Filtering Mode: " + "MORE  " :
                        rinexSettings.getFilteringMode() == 6 ? "Filtering Mode: " + "CUSTOM" :
                                "Filtering Mode: " + "      ";
        filteringModeString += "                                      COMMENT\n";
        // The date in the program line comes from clockCalendar on the clock object, while TIME OF
        // FIRST OBS uses gpsCalendar on timeNanos. The program name is cut to 20 characters by
        // %-20.20s, but the other %-20s fields are only padded, not cut.
        return "     3.04           OBSERVATION DATA    M: Mixed            RINEX VERSION / TYPE\n" +
                String.format(Locale.UK, "%-20.20s", rinexSettings.getProgramName()) + String.format(Locale.UK, "%-20s", rinexSettings.getAppAgencyName()) +
                String.format(Locale.UK, "%4d", GnssMeasurementUtil.clockCalendar(clock, fullBias, roundTime, decimals, gnssSettings).get(Calendar.YEAR)) +
                String.format(Locale.UK, "%02d", GnssMeasurementUtil.clockCalendar(clock, fullBias, roundTime, decimals, gnssSettings).get(Calendar.MONTH) + 1) +
                String.format(Locale.UK, "%02d", GnssMeasurementUtil.clockCalendar(clock, fullBias, roundTime, decimals, gnssSettings).get(Calendar.DAY_OF_MONTH)) + " " +
                String.format(Locale.UK, "%02d", GnssMeasurementUtil.clockCalendar(clock, fullBias, roundTime, decimals, gnssSettings).get(Calendar.HOUR_OF_DAY)) +
                String.format(Locale.UK, "%02d", GnssMeasurementUtil.clockCalendar(clock, fullBias, roundTime, decimals, gnssSettings).get(Calendar.MINUTE)) +
                String.format(Locale.UK, "%02d", GnssMeasurementUtil.clockCalendar(clock, fullBias, roundTime, decimals, gnssSettings).get(Calendar.SECOND)) +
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
                firstObsLine(clock.getTimeNanos(), fullBias, roundTime, decimals, gnssSettings) +
                GnssGlonassUtils.formatGlonassChannelTable() +
                phaseShiftRecords(rinexSettings) +
                GnssGlonassUtils.formatCodeBiasHeader() +
                "                                                            END OF HEADER\n";
    }


    /**
     * Returns the one-character loss-of-lock indicator written right after a phase value. When the
     * ADR state lacks the valid bit and the remove-LLI setting is on, the result is blank, and the
     * filter check is skipped. Otherwise the result is '1' when GnssSignalFilter judges the delta
     * range unusable given phaseWritten, and blank in every other case.
     */
    public static String lockFlag(GnssMeasurement measurement, HashMap phaseWritten, RinexSettings rinexSettings) {
        if (!BitUtils.hasFlags(measurement.getAccumulatedDeltaRangeState(), GnssMeasurement.ADR_STATE_VALID) && rinexSettings.getRemoveLLIwhenAdrInvalid()) {
            return " ";
        }
        if (GnssSignalFilter.isDeltaRangeUnusable(measurement, phaseWritten, rinexSettings)) {
            return "1";
        }
        return " ";
    }

    /**
     * The event record takes priority over the marker record.
     */
    public static String specialRecord(RinexSettings rinexSettings, long timeNanos, long fullBias, boolean roundTime, int decimals) {
        // Kinematic mode selects the event record and any other mode the marker record; both take
        // their format from the settings' version.
        if (rinexSettings.getKinematicMode()) {
            return eventRecord(rinexSettings.getRinexVersion(), timeNanos, fullBias, roundTime, decimals, rinexSettings);
        } else {
            return markerRecord(rinexSettings.getRinexVersion(), timeNanos, fullBias, roundTime, decimals, rinexSettings.getMarkerName(), rinexSettings);
        }
    }

    /**
     * Format 1 gives an epoch line with flag 3 and a count of one, followed by that one record:
     * the MARKER NAME line padded to 60 columns. Format 0 throws, and every other format,
     * including 2, yields an empty string.
     */
    public static String markerRecord(byte format, long timeNanos, long fullBias, boolean roundTime, int decimals, String markerName, GnssSettings settings) {
        if (format == 0) {
            throw new IllegalArgumentException("RINEX 2.11 is not supported anymore");
        } else if (format == 1) {
            return epochLine(format, timeNanos, fullBias, roundTime, decimals, settings) + "  3  1\n"
                    + String.format(Locale.UK, "%-60s", markerName) + "MARKER NAME" + "\n";
        } else if (format == 2) {
            return "";
        } else {
            return "";
        }
    }

    /**
     * Lists, for each constellation, the number of observation types and their codes; each count
     * must match the codes on its line and the slots that observationEpoch writes. Formats 1 and 2
     * differ only for BeiDou, with four types under 1 and twelve under 2; other formats return an
     * empty block.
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
     * Maps the hour to a letter by adding 65, the code of 'A', so hour 0 gives A, hour 1 gives B
     * and hour 23 gives X.
     */
    public static String hourLetter(long timeNanos, long fullBias, boolean roundTime, int decimals, GnssSettings settings) {
        int hour = GnssMeasurementUtil.gpsCalendar(timeNanos, fullBias, roundTime, decimals, settings).get(Calendar.HOUR_OF_DAY);
        return Character.toString((char) (hour + 65));
    }

    /**
     * Builds one slot of four 16-character fields, each holding a %14.3f value plus two trailing
     * characters. A NaN value leaves its field as 16 spaces.
     */
    private static String observationField(
            GnssMeasurement measurement, GnssClock clock, long fullBias, double biasNanos, long leap, double sameBiasNanos,
            HashMap<Integer, HashMap<Byte, Long>> phaseStarts, HashMap<Integer, HashSet<Byte>> phaseWritten, long phaseFullBias,
            double phaseBiasNanos, RinexSettings rinexSettings, double dopplerFactor) {
        String slot = "";
        Double pseudorange = GnssMeasurementUtil.pseudorangeMeters(measurement, clock, fullBias, biasNanos, leap, sameBiasNanos, rinexSettings);
        if (!pseudorange.isNaN()) {
            String pseudorangeText = String.format(Locale.UK, "%14.3f", pseudorange);
            // A pseudorange too large for 14 characters widens the formatted text; it is then
            // blanked rather than written, so it cannot shift later columns.
            if (pseudorangeText.length() <= 14) {
                slot += pseudorangeText + "  ";
            } else {
                slot += "                ";
            }
        } else {
            slot += "                ";
        }
        Double carrierPhase = GnssMeasurementUtil.carrierPhaseCycles(measurement, phaseStarts, phaseFullBias, phaseBiasNanos, rinexSettings);
        if (!carrierPhase.isNaN()) {
            String carrierPhaseText = String.format(Locale.UK, "%14.3f", carrierPhase);
            // Phase must be exactly 14 characters or it is blanked. Of its two trailing
            // characters, the first is the lock flag and the second a space.
            if (carrierPhaseText.length() == 14) {
                // Phase is written when the ADR state has the valid bit, or for any state when the
                // print-invalid setting is on.
                if (BitUtils.hasFlags(measurement.getAccumulatedDeltaRangeState(), GnssMeasurement.ADR_STATE_VALID) || rinexSettings.getPrintInvalidADR()) {
                    slot += carrierPhaseText + lockFlag(measurement, phaseWritten, rinexSettings) + " ";
                } else {
                    // When no phase is written, this signal's key is removed from the satellite's
                    // set in phaseWritten. This changes the state later lock-loss checks see.
                    slot += "                ";
                    // The removal is keyed by getSvid, and a satellite with no entry in
                    // phaseWritten is left alone.
                    if (phaseWritten.containsKey(measurement.getSvid())) {
                        phaseWritten.get(measurement.getSvid()).remove(GnssMeasurementUtil.signalKey(measurement, rinexSettings));
                    }
                }
            } else {
                // An over-wide phase is handled like an unwritten one: the field is blanked and
                // the signal key removed.
                slot += "                ";
                if (phaseWritten.containsKey(measurement.getSvid())) {
                    phaseWritten.get(measurement.getSvid()).remove(GnssMeasurementUtil.signalKey(measurement, rinexSettings));
                }
            }
        } else {
            // A NaN phase takes the same path, blank field and key removal.
            slot += "                ";
            if (phaseWritten.containsKey(measurement.getSvid())) {
                phaseWritten.get(measurement.getSvid()).remove(GnssMeasurementUtil.signalKey(measurement, rinexSettings));
            }
        }
        // The Doppler value is scaled by dopplerFactor, and the bugfix flag is passed through
        // to dopplerShift.
        Double doppler = GnssMeasurementUtil.dopplerShift(measurement, dopplerFactor, rinexSettings.getApplyCarrierFreqFloatConvBugfix());
        // Doppler and C/N0 are written whenever they are not NaN, with no width check.
        if (!doppler.isNaN()) {
            slot += String.format(Locale.UK, "%14.3f", doppler) + "  ";
        } else {
            slot += "                ";
        }
        Double cn0 = GnssMeasurementUtil.getCn0(measurement);
        if (!cn0.isNaN()) {
            slot += String.format(Locale.UK, "%14.3f", cn0) + "  ";
        } else {
            slot += "                ";
        }
        return slot;
    }

    /**
     * Format 1 gives an epoch line with flag 2 and a count of zero, so no records follow it.
     * Format 0 throws, and other formats return an empty string.
     */
    public static String eventRecord(byte format, long timeNanos, long fullBias, boolean roundTime, int decimals, GnssSettings settings) {
        if (format == 0) {
            throw new IllegalArgumentException("RINEX 2.11 is not supported anymore");
        } else if (format == 1) {
            return epochLine(format, timeNanos, fullBias, roundTime, decimals, settings) + "  2  0\n";
        } else if (format == 2) {
            return "";
        } else {
            return "";
        }
    }

    /**
     * Writes TIME OF FIRST OBS from the same gpsCalendar fields and seven-digit fraction rule as
     * epochLine, with wider spacing and the GPS time-system label; it takes no format argument.
     */
    public static String firstObsLine(long timeNanos, long fullBias, boolean roundTime, int decimals, GnssSettings settings) {
        return "  " + String.format(Locale.UK, "%4d", GnssMeasurementUtil.gpsCalendar(timeNanos, fullBias, roundTime, decimals, settings).get(Calendar.YEAR)) + "    " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(timeNanos, fullBias, roundTime, decimals, settings).get(Calendar.MONTH) + 1) + "    " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(timeNanos, fullBias, roundTime, decimals, settings).get(Calendar.DAY_OF_MONTH)) + "    " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(timeNanos, fullBias, roundTime, decimals, settings).get(Calendar.HOUR_OF_DAY)) + "    " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(timeNanos, fullBias, roundTime, decimals, settings).get(Calendar.MINUTE)) + "   " +
                String.format(Locale.UK, "%2d", GnssMeasurementUtil.gpsCalendar(timeNanos, fullBias, roundTime, decimals, settings).get(Calendar.SECOND)) + "." +
                String.format(Locale.UK, "%07d", ((roundTime ? NumberUtils.roundUpToPlace(GnssMeasurementUtil.absoluteTimeSum(timeNanos, fullBias), 10 - decimals, settings.getApplyCarrierFreqFloatConvBugfix())
                        : GnssMeasurementUtil.absoluteTimeSum(timeNanos, fullBias)) / 100L) % 10_000_000L) + "     GPS         " + "TIME OF FIRST OBS" + "\n";
    }

    /**
     * Observation epochs are always written with flag 0; the event and marker records write their
     * own flags, 2 and 3, inline.
     */
    public static int epochFlag() {
        return 0;
    }

    public static String observationSuffix(long timeNanos, long fullBias, boolean roundTime, int decimals, GnssSettings settings) {
        // Takes characters three and four of the year, so a year ending in 07 gives .07o; the year
        // needs at least four digits, or substring throws.
        return "." + Integer.toString(GnssMeasurementUtil.gpsYear(timeNanos, fullBias, roundTime, decimals, settings)).substring(2, 4) + "o";
    }

    /**
     * Builds a file name: station id + day of year padded to three digits + hour letter + ".YYo".
     * For example, day 5 at hour 1 gives the station id + "005B" + the suffix.
     */
    public static String observationFileName(long timeNanos, long fullBias, String stationId, boolean roundTime, int decimals, GnssSettings settings) {
        // dayOfYear is zero-padded to three digits but never cut. The hour letter and suffix get
        // the same time and rounding inputs, so all parts of the name describe one instant.
        return stationId + String.format(Locale.UK, "%03d", GnssMeasurementUtil.dayOfYear(timeNanos, fullBias, roundTime, decimals, settings))
                + hourLetter(timeNanos, fullBias, roundTime, decimals, settings)
                + observationSuffix(timeNanos, fullBias, roundTime, decimals, settings);
    }

    /**
     * Writes one SYS / PHASE SHIFT line for each of nine carrier-phase codes. With the setting on,
     * L5Q for GPS, Galileo and QZSS carries -0.25 and Galileo L1C carries +0.50. With it off,
     * every line has a blank correction, and the same nine signals are listed either way.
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
