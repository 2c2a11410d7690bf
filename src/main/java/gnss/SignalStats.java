/*
 * Tallies measurement sets into per-signal and per-band-group counters, which callers read back
 * through fixed accessors. For each measurement, update gets a signal key, finds that key's row in
 * SIGNALS and its group in the two group tables, and raises the all, green and blue columns of
 * each row it finds; groups also sum C/N0. Counts carry over between calls unless clear is set, so
 * a caller that wants one epoch's figures must clear on each call.
 */
package gnss;

import android.location.GnssMeasurement;

import app.gnss.measure.GnssApiProfile;
import app.gnss.time.GnssSettings;

import java.util.Arrays;
import java.util.Collection;

/**
 * Per-signal counts for the sky view: all measurements of a signal, those with a usable
 * pseudorange (green) and those with a valid carrier phase (blue), plus the L1 and L5 band groups.
 */
public class SignalStats {

    /**
     * Row order of signalCounts. Keys 51 and 55 appear only in the group tables, so they add to a
     * group but have no per-signal row or accessor.
     */
    private static final byte[] SIGNALS = {30, 50, 60, 61, 65, 10, 15, 40, 45};
    private static final byte[] FIRST_GROUP = {10, 40, 30, 60, 61, 50, 51};
    private static final byte[] SECOND_GROUP = {15, 45, 65, 55};
    /**
     * Column indices into every counter row; each row is {all, green, blue}.
     */
    private static final int ALL = 0, GREEN = 1, BLUE = 2;

    private final int[][] signalCounts = new int[SIGNALS.length][3];
    private final int[][] groupCounts = new int[2][3];
    /**
     * Sum of C/N0 over every measurement of each group, whether usable or not.
     */
    private final double[] groupSnrSums = new double[2];

    /**
     * clear drops the counts of earlier calls first. The three further flags and the profile have
     * no effect on the counts.
     */
    public void update(Collection<GnssMeasurement> measurements, boolean clear, boolean secondFlag, boolean thirdFlag,
                       boolean fourthFlag, GnssApiProfile profile, GnssSettings settings) {
        // Zeroes every table in place; the arrays are final and read by the accessors, so they are
        // filled rather than replaced.
        if (clear) {
            for (int[] counts : signalCounts) {
                Arrays.fill(counts, 0);
            }
            for (int[] counts : groupCounts) {
                Arrays.fill(counts, 0);
            }
            Arrays.fill(groupSnrSums, 0);
        }
        for (GnssMeasurement m : measurements) {
            byte key = GnssMeasurementUtil.signalKey(m, settings);
            boolean usable = GnssMeasurementUtil.isUsable(m, settings);
            boolean phaseValid = GnssMeasurementUtil.isCarrierPhaseValid(m);
            // A key absent from SIGNALS gives -1 and is skipped here, but it may still count
            // toward a group below.
            int signal = indexOf(SIGNALS, key);
            if (signal >= 0) {
                count(signalCounts[signal], usable, phaseValid);
            }
            // Example: key 61 is in FIRST_GROUP, giving 0; key 55 is only in SECOND_GROUP, giving
            // 1; a key in neither gives -1 and adds nothing, not even to the C/N0 sum.
            int group = indexOf(FIRST_GROUP, key) >= 0 ? 0 : indexOf(SECOND_GROUP, key) >= 0 ? 1 : -1;
            if (group >= 0) {
                count(groupCounts[group], usable, phaseValid);
                groupSnrSums[group] += GnssMeasurementUtil.getCn0(m);
            }
        }
    }

    /**
     * Every call counts the measurement once in ALL, while green and blue are set independently: a
     * measurement with a valid phase but an unusable pseudorange turns {0,0,0} into {1,0,1}.
     */
    private static void count(int[] counts, boolean usable, boolean phaseValid) {
        counts[ALL]++;
        counts[GREEN] += usable ? 1 : 0;
        counts[BLUE] += phaseValid ? 1 : 0;
    }

    /**
     * Linear search that returns the first match or -1; the tables hold at most nine keys.
     */
    private static int indexOf(byte[] keys, byte key) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Expects a key listed in SIGNALS. Every accessor below passes one; any other key would index
     * row -1 and throw.
     */
    private int signal(int key, int kind) {
        return signalCounts[indexOf(SIGNALS, (byte) key)][kind];
    }

    public int glonassCount() {
        return signal(30, ALL);
    }

    public int glonassGreenCount() {
        return signal(30, GREEN);
    }

    public int glonassBlueCount() {
        return signal(30, BLUE);
    }

    public int beidouCount() {
        return signal(50, ALL);
    }

    public int beidouGreenCount() {
        return signal(50, GREEN);
    }

    public int beidouBlueCount() {
        return signal(50, BLUE);
    }

    public int galileoE1bCount() {
        return signal(60, ALL);
    }

    public int galileoE1bGreenCount() {
        return signal(60, GREEN);
    }

    public int galileoE1bBlueCount() {
        return signal(60, BLUE);
    }

    public int galileoE1cCount() {
        return signal(61, ALL);
    }

    public int galileoE1cGreenCount() {
        return signal(61, GREEN);
    }

    public int galileoE1cBlueCount() {
        return signal(61, BLUE);
    }

    public int galileoE5aCount() {
        return signal(65, ALL);
    }

    public int galileoE5aGreenCount() {
        return signal(65, GREEN);
    }

    public int galileoE5aBlueCount() {
        return signal(65, BLUE);
    }

    public int gpsL1Count() {
        return signal(10, ALL);
    }

    public int gpsL1GreenCount() {
        return signal(10, GREEN);
    }

    public int gpsL1BlueCount() {
        return signal(10, BLUE);
    }

    public int gpsL5Count() {
        return signal(15, ALL);
    }

    public int gpsL5GreenCount() {
        return signal(15, GREEN);
    }

    public int gpsL5BlueCount() {
        return signal(15, BLUE);
    }

    public int qzssL1Count() {
        return signal(40, ALL);
    }

    public int qzssL1GreenCount() {
        return signal(40, GREEN);
    }

    public int qzssL1BlueCount() {
        return signal(40, BLUE);
    }

    public int qzssL5Count() {
        return signal(45, ALL);
    }

    public int qzssL5GreenCount() {
        return signal(45, GREEN);
    }

    public int qzssL5BlueCount() {
        return signal(45, BLUE);
    }


    /**
     * Primary reads the green column and secondary the blue one, and the first group counts keys
     * 10, 40, 30, 60, 61, 50 and 51 together.
     */
    public int firstGroupSize() {
        return groupCounts[0][ALL];
    }

    public int firstGroupPrimaryCount() {
        return groupCounts[0][GREEN];
    }

    public int firstGroupSecondaryCount() {
        return groupCounts[0][BLUE];
    }

    public double firstGroupSnrSum() {
        return groupSnrSums[0];
    }

    public int secondGroupSize() {
        return groupCounts[1][ALL];
    }

    public int secondGroupPrimaryCount() {
        return groupCounts[1][GREEN];
    }

    public int secondGroupSecondaryCount() {
        return groupCounts[1][BLUE];
    }

    public double secondGroupSnrSum() {
        return groupSnrSums[1];
    }
}
