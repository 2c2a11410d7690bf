/*
 * Removes unwanted GnssMeasurement entries in place from the caller's collection, judging each one
 * with predicates from GnssSignalFilter and GnssMeasurementUtil or with clock and settings
 * thresholds. pruneMeasurements runs a fixed chain of removal passes and then one extra pass
 * picked by the settings' filtering mode. Each pass first gathers the entries to drop in a HashSet
 * and only then removes them, so the collection is never changed while it is being iterated. The
 * GLONASS pass reads the shared static SvidTimeCache.entries, so its outcome depends on what other
 * code has stored there.
 */
package gnss;

import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssStatus;
import android.os.SystemClock;

import app.gnss.measure.GnssApiProfile;
import app.gnss.time.GnssSettings;

import de.jalneria.android.rawgnss.services.GNAndroidRawGNSSService;

import java.util.Collection;
import java.util.HashSet;

public class MeasurementPruner {

    /**
     * Passes run in order on the same collection, so each one sees only what earlier passes left.
     * If clearIfBiasUncertain empties the collection, every later pass iterates nothing. Filtering
     * modes 1 to 6 add one extra pass; any other value, such as 0, leaves only the common passes.
     */
    public static void pruneMeasurements(Collection<GnssMeasurement> measurements,
                                         GnssSettings filterSettings,
                                         GNAndroidRawGNSSService service,
                                         GnssApiProfile profile,
                                         GnssClock clock) {
        removeAmbiguousSignals(measurements, filterSettings);
        removeHighDeltaRangeUncertainty(measurements, filterSettings);
        clearIfBiasUncertain(measurements, filterSettings, clock);
        if (filterSettings.getDiscardMultipathIndicatedMeasurements()) {
            removeMultipathed(measurements);
        }
        // With notifyService false, service is never dereferenced in removeStaleGlonass, so this
        // call cannot reach the service.
        removeStaleGlonass(measurements, false, service);
        switch (filterSettings.getFilteringMode()) {
            case 1:
                removeLegacyUnlocked(measurements);
                break;
            case 2:
                removeLegacyUnusable(measurements);
                break;
            case 3:
                removeInvalidTimeSv(measurements, clock, filterSettings);
                break;
            case 4:
                removeUnsupportedBeidou(measurements, profile, filterSettings);
                break;
            case 5:
                removeUnusableBeidou(measurements, filterSettings);
                break;
            case 6:
                removeUnselectedSignals(measurements, profile, filterSettings);
                break;
            default:
                break;
        }
    }

    /**
     * The comparison is strict, so a measurement whose ADR uncertainty equals the threshold is
     * kept.
     */
    private static void removeHighDeltaRangeUncertainty(Collection<GnssMeasurement> rawMeasurements, GnssSettings filterSettings) {
        HashSet<GnssMeasurement> unusableMeasurements = new HashSet<>();
        for (GnssMeasurement rawMeasurement : rawMeasurements) {
            if (rawMeasurement.getAccumulatedDeltaRangeUncertaintyMeters() > filterSettings.getAdrUncertaintyMetersThreshold()) {
                unusableMeasurements.add(rawMeasurement);
            }
        }
        for (GnssMeasurement rawMeasurement : unusableMeasurements) {
            rawMeasurements.remove(rawMeasurement);
        }
    }


    /**
     * Only QZSS and Beidou entries are collected. Their case falls through to the break and has no
     * further effect, so every other constellation stays.
     */
    public static void removeQzssAndBeidou(Collection<GnssMeasurement> rawMeasurements) {
        HashSet<GnssMeasurement> unusableMeasurements = new HashSet<>();
        for (GnssMeasurement rawMeasurement : rawMeasurements) {
            switch (rawMeasurement.getConstellationType()) {
                case GnssStatus.CONSTELLATION_QZSS:
                case GnssStatus.CONSTELLATION_BEIDOU:
                    unusableMeasurements.add(rawMeasurement);
                case GnssStatus.CONSTELLATION_GPS:
                case GnssStatus.CONSTELLATION_GLONASS:
                case GnssStatus.CONSTELLATION_GALILEO:
                case GnssStatus.CONSTELLATION_SBAS:
                default:
                    break;
            }
        }

        for (GnssMeasurement rawMeasurement : unusableMeasurements) {
            rawMeasurements.remove(rawMeasurement);
        }
    }


    /**
     * Keeps Beidou measurements that are not B1 and measurements that match the state set of the
     * profile; all others are removed.
     */
    private static void removeUnsupportedBeidou(Collection<GnssMeasurement> rawMeasurements, GnssApiProfile filterProfile, GnssSettings filterSettings) {
        HashSet<GnssMeasurement> unusableBeidous = new HashSet<>();
        for (GnssMeasurement rawMeasurement : rawMeasurements) {
            // && binds tighter than ||, so an entry is kept if it is Beidou but not B1, or if it
            // matches the profile's state set. For example, a GPS entry survives only by matching
            // the state set, while a non-B1 Beidou entry survives without being checked.
            if (rawMeasurement.getConstellationType() == GnssStatus.CONSTELLATION_BEIDOU && !GnssSignalFilter.isBeidouB1(rawMeasurement)
                    || GnssMeasurementUtil.matchesStateSet(rawMeasurement, filterProfile, filterSettings)) {
                continue;
            }
            unusableBeidous.add(rawMeasurement);
        }
        for (GnssMeasurement rawMeasurement : unusableBeidous) {
            rawMeasurements.remove(rawMeasurement);
        }
    }

    private static void removeUnselectedSignals(Collection<GnssMeasurement> rawMeasurements, GnssApiProfile filterProfile, GnssSettings filterSettings) {
        HashSet<GnssMeasurement> unusableMeasurements = new HashSet<>();
        for (GnssMeasurement rawMeasurement : rawMeasurements) {
            if (!GnssMeasurementUtil.matchesSignalFilter(rawMeasurement, filterProfile, filterSettings)) {
                unusableMeasurements.add(rawMeasurement);
            }
        }
        for (GnssMeasurement rawMeasurement : unusableMeasurements) {
            rawMeasurements.remove(rawMeasurement);
        }
    }

    private static void removeUnusableBeidou(Collection<GnssMeasurement> rawMeasurements, GnssSettings filterSettings) {
        HashSet<GnssMeasurement> unusableBeidous = new HashSet<>();
        for (GnssMeasurement rawMeasurement : rawMeasurements) {
            // This uses the same precedence as removeUnsupportedBeidou, but the second test is
            // GnssMeasurementUtil.isUsable instead of the profile state-set match.
            if (rawMeasurement.getConstellationType() == GnssStatus.CONSTELLATION_BEIDOU && !GnssSignalFilter.isBeidouB1(rawMeasurement)
                    || GnssMeasurementUtil.isUsable(rawMeasurement, filterSettings)) {
                continue;
            }
            unusableBeidous.add(rawMeasurement);
        }
        for (GnssMeasurement rawMeasurement : unusableBeidous) {
            rawMeasurements.remove(rawMeasurement);
        }
    }

    public static void removeMultipathed(Collection<GnssMeasurement> rawMeasurements) {
        HashSet<GnssMeasurement> multipathed = new HashSet<>();
        for (GnssMeasurement rawMeasurement : rawMeasurements) {
            // Only MULTIPATH_INDICATOR_DETECTED leads to removal. Entries with an unknown or
            // not-detected indicator are kept.
            if (rawMeasurement.getMultipathIndicator() == GnssMeasurement.MULTIPATH_INDICATOR_DETECTED) {
                multipathed.add(rawMeasurement);
            }
        }
        for (GnssMeasurement rawMeasurement : multipathed) {
            rawMeasurements.remove(rawMeasurement);
        }
    }

    /**
     * Remove measurements whose transmit time offset is above 1e8 ns or below 1e7 ns, or whose
     * received satellite time uncertainty exceeds 10 microseconds.
     */
    @Deprecated
    public static void removeInvalidTimeSv(Collection<GnssMeasurement> measurements, GnssClock clock, GnssSettings filterSettings) {
        HashSet<GnssMeasurement> invalid = new HashSet<>();
        for (GnssMeasurement rawMeasurement : measurements) {
            // The offset uses the clock's full bias and sub-nanosecond bias, so every measurement
            // in the call is judged against the same receiver time.
            double timeOffsetNanos = GnssMeasurementUtil.transmitTimeOffset(rawMeasurement, clock, clock.getFullBiasNanos(), clock.getBiasNanos(), filterSettings);

            // The accepted offset window is 1e7 to 1e8 ns, which is 10 ms to 100 ms, inclusive at
            // both ends. For example, an offset of 7e7 ns with 5000 ns uncertainty is kept, while
            // 5e6 ns, or any uncertainty of 10001 ns, is removed.
            if ((timeOffsetNanos > 1e8) || (timeOffsetNanos < 1e7) || (rawMeasurement.getReceivedSvTimeUncertaintyNanos() > 10000L)) {
                invalid.add(rawMeasurement);
            }
        }
        for (GnssMeasurement rawMeasurement : invalid) {
            measurements.remove(rawMeasurement);
        }
    }

    /**
     * Remove measurements that are not usable according to {@link GnssSignalFilter#isUsableLegacy(GnssMeasurement)}.
     */
    @Deprecated
    public static void removeLegacyUnusable(Collection<GnssMeasurement> measurements) {
        HashSet<GnssMeasurement> unusable = new HashSet<>();
        for (GnssMeasurement rawMeasurement : measurements) {
            if (!GnssSignalFilter.isUsableLegacy(rawMeasurement)) {
                unusable.add(rawMeasurement);
            }
        }
        for (GnssMeasurement rawMeasurement : unusable) {
            measurements.remove(rawMeasurement);
        }
    }

    /**
     * Remove L5 band measurements that are not time locked and other measurements that are not
     * fully time locked.
     */
    @Deprecated
    public static void removeLegacyUnlocked(Collection<GnssMeasurement> rawMeasurements) {
        HashSet<GnssMeasurement> unlockedMeasurements = new HashSet<>();
        for (GnssMeasurement rawMeasurement : rawMeasurements) {
            // L5 band entries only need to be time locked. All other entries must also not be
            // flagged millisecond ambiguous, which is what isFullyTimeLocked adds.
            if (GnssSignalFilter.isL5Band(rawMeasurement)) {
                if (!GnssSignalFilter.isTimeLocked(rawMeasurement)) {
                    unlockedMeasurements.add(rawMeasurement);
                }
            } else {
                if (!GnssSignalFilter.isFullyTimeLocked(rawMeasurement)) {
                    unlockedMeasurements.add(rawMeasurement);
                }
            }
        }
        for (GnssMeasurement rawMeasurement : unlockedMeasurements) {
            rawMeasurements.remove(rawMeasurement);
        }
    }

    public static void removeAmbiguousSignals(Collection<GnssMeasurement> rawMeasurements, GnssSettings filterSettings) {
        HashSet<GnssMeasurement> ambiguousMeasurements = new HashSet<>();
        for (GnssMeasurement rawMeasurement : rawMeasurements) {
            // signal keys -2 and -1 mark signals that could not be identified unambiguously
            if (GnssMeasurementUtil.signalKey(rawMeasurement, filterSettings) == -2 ||
                    GnssMeasurementUtil.signalKey(rawMeasurement, filterSettings) == -1) {
                ambiguousMeasurements.add(rawMeasurement);
            }
        }
        for (GnssMeasurement rawMeasurement : ambiguousMeasurements) {
            rawMeasurements.remove(rawMeasurement);
        }
    }

    private static void clearIfBiasUncertain(Collection<GnssMeasurement> rawMeasurements, GnssSettings filterSettings, GnssClock referenceClock) {
        // A single clock check discards the whole epoch rather than individual measurements. For
        // example, with a threshold of 100 ns, a bias uncertainty of 150 ns clears everything,
        // while exactly 100 ns keeps the collection.
        if (referenceClock.getBiasUncertaintyNanos() > filterSettings.getBiasUncertaintyNanosThreshold()) {
            rawMeasurements.clear();
        }
    }



    /**
     * Remove GLONASS measurements with an svid above 65 that have no entry in the svid cache or
     * whose entry was last seen more than ten minutes ago.
     */
    public static void removeStaleGlonass(Collection<GnssMeasurement> rawMeasurements,
                                          boolean notifyService,
                                          GNAndroidRawGNSSService service) {
        HashSet<GnssMeasurement> staleGlonass = new HashSet<>();
        for (GnssMeasurement rawMeasurement : rawMeasurements) {
            if (GnssSignalFilter.isGlonassHighSlot(rawMeasurement)) {
                // A high-slot svid with no cache entry counts as stale. The continue skips the
                // lastSeen lookup below, which would otherwise dereference a missing entry.
                if (!SvidTimeCache.entries.containsKey(rawMeasurement.getSvid())) {
                    staleGlonass.add(rawMeasurement);
                    // The service is notified once per stale measurement, so several stale entries
                    // in one call produce several notifications.
                    if (notifyService) {
                        service.onStaleGlonassMeasurement();
                    }
                    continue;
                }
                // elapsedRealtime is in milliseconds since boot, so lastSeen is compared in the
                // same unit. For example, with lastSeen at 1,000,000 and now at 1,700,000, the age
                // is 700,000 ms, which exceeds 600,000 ms (10 * 60 * 1000), so the entry is
                // removed.
                long dataStaleMillis = SystemClock.elapsedRealtime() - SvidTimeCache.entries.get(rawMeasurement.getSvid()).lastSeen;
                if (dataStaleMillis > 10 * 60 * 1000) {
                    staleGlonass.add(rawMeasurement);
                    if (notifyService) {
                        service.onStaleGlonassMeasurement();
                    }
                }
            }
        }
        for (GnssMeasurement rawMeasurement : staleGlonass) {
            rawMeasurements.remove(rawMeasurement);
        }
    }


}
