/*
 * Builds a per-signal capability profile from a stream of GNSS measurement events. update walks
 * each event's measurements and folds each one into the first SignalRecord that matchesSignal
 * accepts, or appends a new record and re-sorts the list. It then re-marks which record per key is
 * selected by highest qualityScore. Each SignalRecord keeps counters, a quality score fixed at
 * creation and bounded histories of the most recent uncertainty and signal-strength values. The
 * records list is shared mutable state handed out by getRecords, and the whole profile, inner
 * records included, is Serializable.
 */
package app.gnss.measure;

import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.os.Build;
import android.util.Log;

import app.gnss.time.GnssSettings;
import app.util.BitUtils;
import gnss.GnssMeasurementUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Capability profile derived from GnssMeasurementsEvent stream
 */
public class GnssApiProfile implements Serializable{

    private static final long serialVersionUID = -7081795492661046071L;

    String version;
    ArrayList<SignalRecord> records = new ArrayList<>();
    Date createdDate;
    /**
     * createdDate is set by the constructor; lastUpdate stays null until update first adds a
     * record.
     */
    Date lastUpdate;

    public GnssApiProfile(String version) {
        this.version = version;
        this.createdDate = Calendar.getInstance().getTime();
    }

    /**
     * Sums the values, then divides by the size: [1.0, 2.0, 4.0] gives 7.0 / 3 = 2.333…; an empty
     * list gives 0.0 / 0, which is NaN.
     */
    public static double averageDouble(LinkedList<Double> container) {
        double accumulator = 0.;
        for (double value : container) {
            accumulator += value;
        }
        return accumulator / container.size();
    }

    /**
     * Integer mean, so the division truncates: [3, 4] gives 7 / 2 = 3; an empty list throws
     * ArithmeticException from the division by zero.
     */
    public static long averageLong(LinkedList<Long> container) {
        long accumulator = 0;
        for (long value : container) {
            accumulator += value;
        }
        return accumulator / container.size();
    }

    /**
     * A measurement matches only if constellation, signalKey result, the full state bitmask and
     * the isFrequencyWithin test against the record's stored frequency pair all agree; on API 29
     * (Q) and later the code type strings must also be equal, since getCodeType exists only from
     * that level.
     */
    public static boolean matchesSignal(GnssMeasurement m, SignalRecord r, GnssSettings settings) {
        int constellation = m.getConstellationType();
        if (constellation != r.constellation) {
            return false;
        }
        byte svid = GnssMeasurementUtil.signalKey(m, settings);
        if (svid != r.svid) {
            return false;
        }
        // The state is compared exactly, so a signal whose sync bits change starts a separate
        // record instead of updating the old one.
        if (m.getState() != r.state) {
            return false;
        }
        if (!GnssMeasurementUtil.isFrequencyWithin(m, r.carrierFrequency, r.doppler)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return m.getCodeType().equals(r.codeType);
        } else {
            return true;
        }
    }

    /**
     * Returns the states of records with this key whose qualityScore equals the highest score
     * among the valid ones, matching by key alone across constellations. With valid scores 11, 13
     * and 13 the target is 13 and both 13-scored states are returned; with no valid record the
     * target stays Integer.MIN_VALUE, no score (all are at least 0) equals it, and the set is
     * empty.
     */
    public HashSet<Integer> collectTopStates(byte svid) {

        int targetScore = Integer.MIN_VALUE;
        for (SignalRecord r : records) {
            if (r.svid == svid && r.valid) {
                if (targetScore == Integer.MIN_VALUE) {
                    targetScore = r.qualityScore;
                } else if (targetScore < r.qualityScore) {
                    targetScore = r.qualityScore;
                }
            }
        }
        HashSet<Integer> s = new HashSet<>();
        for (SignalRecord r : records) {
            if (r.svid == svid && r.qualityScore == targetScore) {
                s.add(r.state);
            }
        }
        return s;

    }

    public void update(GnssMeasurementsEvent event, GnssSettings settings) {

        // Update the matching record or add a new one
        for (GnssMeasurement m : event.getMeasurements()) {
            Log.i("mtTest", "state= " + m.getState());
            boolean found = false;
            // The scan stops at the first match, so the sorted order decides which record a
            // measurement feeds.
            for (SignalRecord r : records) {
                if (matchesSignal(m, r, settings)) {
                    found = true;
                    r.update(m);
                    break;
                }
            }
            if (!found) {
                records.add(new SignalRecord(m, settings));
                // Re-sorting after each insertion keeps records grouped by constellation, then
                // key, then state from high to low, which sets the tie-breaking order for the
                // selection pass below.
                Collections.sort(records, new SignalRecordComparator());
                // Only an insertion moves lastUpdate; new observations of existing records do not.
                lastUpdate = Calendar.getInstance().getTime();
            }
        }

        // The map is keyed by key alone, so records sharing a key in different constellations
        // compete; with the strict less-than, a tie keeps the earlier record in sorted order.
        HashMap<Byte, SignalRecord> top = new HashMap<>();
        for (SignalRecord r : records) {
            // Every flag is cleared first so a record that lost its lead does not stay selected.
            r.selected = false;
            if (!top.containsKey(r.svid)) {
                top.put(r.svid, r);
            } else {
                if (top.get(r.svid).qualityScore < r.qualityScore) {
                    top.remove(r.svid);
                    top.put(r.svid, r);
                }
            }
        }

        // A winner that is not valid leaves its key with nothing selected, even when a
        // lower-scoring valid record shares that key.
        for (Byte svid : top.keySet()) {
            if (top.get(svid).valid) {
                top.get(svid).selected = true;
            }
        }

    }

    /**
     * Returns the live list, so callers see later additions and re-sorts.
     */
    public ArrayList<SignalRecord> getRecords() {
        return records;
    }

    /**
     * Records equal in constellation, key and state compare as 0, so the stable sort keeps them in
     * the order they arrived in.
     */
    class SignalRecordComparator implements Comparator<SignalRecord> {
        /**
         * Example: two records with the same constellation and key and states 15 and 7 sort as 15,
         * then 7.
         */
        @Override
        public int compare(SignalRecord a, SignalRecord b) {
            if (a.constellation != b.constellation) {
                return (a.constellation < b.constellation) ? -1 : 1;
            }
            if (a.svid != b.svid) {
                return (a.svid < b.svid) ? -1 : 1;
            }
            // higher states first
            return Integer.compare(b.state, a.state);
        }
    }

    /**
     * Holds at most maxSize (10) elements: the eleventh add removes the head, the oldest element,
     * before appending. Only add(E) is overridden, so other insertion methods are not bounded
     * here; as a non-static inner class each instance refers to its enclosing profile.
     */
    public class BoundedSignalList<E> extends LinkedList<E> {
        private final int maxSize;

        BoundedSignalList() {
            maxSize = 10;
        }

        @Override
        public boolean add(E object) {
            if (this.size() >= maxSize) {
                this.removeFirst();
            }
            return super.add(object);
        }
    }

    /**
     * Non-static inner class, so each record refers to its enclosing GnssApiProfile and
     * serializing a record writes that profile too.
     */
    public class SignalRecord implements Serializable {

        private static final long serialVersionUID = 5197782349151651824L;

        public byte svid;
        public int constellation;
        public int state;
        public double carrierFrequency;
        public double doppler;
        public long observationCount;
        public Date lastSeen;
        public boolean hasAmbiguity;
        public byte maxTimeLevel;
        public int qualityScore = 0;
        public boolean usedInFix = false;
        public boolean selected = false;
        public boolean flagged = false;
        public String codeType = "Unsupported";
        public boolean valid;

        /**
         * Each history keeps only the latest ten values, dropping the oldest first.
         */
        public BoundedSignalList<Double> cn0History = new BoundedSignalList<>();
        public BoundedSignalList<Double> basebandCn0History = new BoundedSignalList<>();
        public BoundedSignalList<Double> pseudorangeRateUncertainties = new BoundedSignalList<>();
        public BoundedSignalList<Double> carrierPhaseUncertainties = new BoundedSignalList<>();
        public BoundedSignalList<Double> interSignalBiasUncertainties = new BoundedSignalList<>();
        public BoundedSignalList<Long> svTimeUncertainties = new BoundedSignalList<>();

        private SignalRecord(GnssMeasurement measurement, GnssSettings settings) {

            svid = GnssMeasurementUtil.signalKey(measurement, settings);
            constellation = measurement.getConstellationType();
            state = measurement.getState();
            // This frequency pair, stored under the names carrierFrequency and doppler, is what
            // matchesSignal later passes to isFrequencyWithin.
            carrierFrequency = GnssMeasurementUtil.bandFrequencyLow(measurement);
            doppler = GnssMeasurementUtil.bandFrequencyHigh(measurement);
            observationCount = 1;
            lastSeen = Calendar.getInstance().getTime();
            hasAmbiguity = false;
            // maxTimeLevel starts from countNonZeroBytes of the received SV time and can only rise
            // in update.
            maxTimeLevel = BitUtils.countNonZeroBytes(measurement.getReceivedSvTimeNanos());
            usedInFix = GnssMeasurementUtil.isUsable(measurement, settings);

            // Below API 29 codeType keeps its "Unsupported" default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                codeType = measurement.getCodeType();
            }

            cn0History.add(measurement.getCn0DbHz());

            // Below API 30 (R) the baseband CN0 and inter-signal bias histories stay empty, which
            // is the empty case of averageDouble.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                basebandCn0History.add(measurement.getBasebandCn0DbHz());
            }

            pseudorangeRateUncertainties.add(measurement.getPseudorangeRateUncertaintyMetersPerSecond());
            carrierPhaseUncertainties.add(measurement.getAccumulatedDeltaRangeUncertaintyMeters());
            svTimeUncertainties.add(measurement.getReceivedSvTimeUncertaintyNanos());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                interSignalBiasUncertainties.add(measurement.getFullInterSignalBiasUncertaintyNanos());
            }

            // valid and usedInFix both come from isUsable here, and update never recomputes them.
            valid = GnssMeasurementUtil.isUsable(measurement, settings);

            // Each passing sync test adds 1, constellation-specific tests count only for their own
            // constellation, and no millisecond ambiguity adds 10: a GPS signal passing bit,
            // symbol and subframe sync without ambiguity scores 3 + 10 = 13, while a BeiDou one
            // can reach 5 + 10 = 15.
            int ogState = measurement.getState();
            if (BitUtils.hasFlags(ogState, GnssMeasurement.STATE_BIT_SYNC)) {
                qualityScore += 1;
            }
            if (BitUtils.hasFlags(ogState, GnssMeasurement.STATE_SYMBOL_SYNC)) {
                qualityScore += 1;
            }
            if (BitUtils.hasFlags(ogState, GnssMeasurement.STATE_SUBFRAME_SYNC)) {
                qualityScore += 1;
            }
            if (measurement.getConstellationType() == GnssStatus.CONSTELLATION_GALILEO && BitUtils.hasFlags(ogState, GnssMeasurement.STATE_GAL_E1C_2ND_CODE_LOCK)) {
                qualityScore += 1;
            }
            if (measurement.getConstellationType() == GnssStatus.CONSTELLATION_BEIDOU && BitUtils.hasFlags(ogState, GnssMeasurement.STATE_BDS_D2_BIT_SYNC)) {
                qualityScore += 1;
            }
            if (measurement.getConstellationType() == GnssStatus.CONSTELLATION_BEIDOU && BitUtils.hasFlags(ogState, GnssMeasurement.STATE_BDS_D2_SUBFRAME_SYNC)) {
                qualityScore += 1;
            }
            if (measurement.getConstellationType() == GnssStatus.CONSTELLATION_GLONASS && BitUtils.hasFlags(ogState, GnssMeasurement.STATE_GLO_STRING_SYNC)) {
                qualityScore += 1;
            }
            if (measurement.getConstellationType() == GnssStatus.CONSTELLATION_SBAS && BitUtils.hasFlags(ogState, GnssMeasurement.STATE_SBAS_SYNC)) {
                qualityScore += 1;
            }

            // no millisecond ambiguity
            if (!BitUtils.hasFlags(ogState, GnssMeasurement.STATE_MSEC_AMBIGUOUS)) {
                qualityScore += 10;
            }
        }

        /**
         * Only counters, lastSeen, maxTimeLevel and histories change; since matchesSignal already
         * required the same state and constellation, the score, which depends only on those two,
         * still holds.
         */
        private void update(GnssMeasurement measurement) {

            constellation = measurement.getConstellationType();
            observationCount += 1;
            lastSeen = Calendar.getInstance().getTime();

            // Keeps the running maximum: levels 3, then 5, then 4 leave 5.
            byte timeLevel = BitUtils.countNonZeroBytes(measurement.getReceivedSvTimeNanos());
            if (maxTimeLevel < timeLevel) {
                maxTimeLevel = timeLevel;
            }
            cn0History.add(measurement.getCn0DbHz());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                basebandCn0History.add(measurement.getBasebandCn0DbHz());
            }
            pseudorangeRateUncertainties.add(measurement.getPseudorangeRateUncertaintyMetersPerSecond());
            carrierPhaseUncertainties.add(measurement.getAccumulatedDeltaRangeUncertaintyMeters());
            svTimeUncertainties.add(measurement.getReceivedSvTimeUncertaintyNanos());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                interSignalBiasUncertainties.add(measurement.getFullInterSignalBiasUncertaintyNanos());
            }

        }

    }

}
