/*
 * Converts one epoch of Android raw GNSS measurements into one MSM data package per constellation.
 * parse groups the measurements as constellation → satellite id → signal code → measurement,
 * chooses which package gets multiple message bit 0, and calls
 * fillGNJalneriaRtcmMsmEssentialDataPackage for each non-empty constellation. fill derives the
 * satellite, signal and cell masks, then builds satellite and signal entries in the order the cell
 * mask uses: satellites by ascending id, signals in getSignals order. getSignals,
 * getRtcmMsmSignalMask, getRtcmMsmCellMask and getCellMaskSv must agree on which mask bit belongs
 * to which signal code, so a new signal must be added to all four. The lock-time and phase-start
 * maps are only read here.
 */
package de.jalneria.android.rawgnss.rtcm;

import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssStatus;

import app.logs.LogFragment;
import app.gnss.time.GnssSettings;
import app.util.BitUtils;

import gnss.GnssGlonassUtils;
import gnss.GnssMeasurementUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

public class GNAndroidRawGnssEpoch2JalneriaRtcmMsms {

    /**
     * Codes that fill writes to the package's system field and that getSystemString maps back to
     * names; fill has no case that sets GNSS_SYSTEM_IRNSS.
     */
    public static final byte GNSS_SYSTEM_GPS = 0x00;
    public static final byte GNSS_SYSTEM_GLONASS = 0x01;
    public static final byte GNSS_SYSTEM_GALILEO = 0x02;
    public static final byte GNSS_SYSTEM_SBAS = 0x03;
    public static final byte GNSS_SYSTEM_QZSS = 0x04;
    public static final byte GNSS_SYSTEM_BDS = 0x05;
    public static final byte GNSS_SYSTEM_IRNSS = 0x06;

    public static LogFragment rtcmDebugLogFragment;

    /**
     * Chooses the time-of-week routine by constellation: GLONASS passes the whole clock to
     * secondsOfWeekAtClock, while every other constellation passes only clock.getTimeNanos() to
     * secondsOfWeek. Both get the same bias, rounding flag, decimal count and settings.
     */
    public static double getEpochTimeStampGpsTOWSeconds(int constellation,GnssClock clock, long fullBias, boolean roundEpochTime, int decimals, GnssSettings settings) {
        if (constellation == GnssStatus.CONSTELLATION_GLONASS) {
            return GnssMeasurementUtil.secondsOfWeekAtClock(clock, fullBias, roundEpochTime, decimals, settings);
        } else {
            return GnssMeasurementUtil.secondsOfWeek(clock.getTimeNanos(), fullBias, roundEpochTime, decimals, settings);
        }
    }

    public static ArrayList<GNJalneriaRtcmMsmEssentialDataPackage> parse(GnssClock gnssClock,
                                                                      Collection<GnssMeasurement> cmeasurements,
                                                                      long clockOffset,
                                                                      double clockOffsetSubNanos,
                                                                      HashMap<Integer, HashMap<Byte, Long>> carrierLockInSystemNs,
                                                                      final GnssSettings settings,
                                                                      HashMap<Integer, HashMap<Byte, Long>> phaseStarts,
                                                                      long phaseFullBias,
                                                                      double phaseBiasNanos) throws Exception {

        //numberOfCellFields = number of sats * number of sigs
        ArrayList<GNJalneriaRtcmMsmEssentialDataPackage> dataPackages = new ArrayList<>();

        // Yields constellation → satellite id → signal code → measurement; the rest of the method
        // only reads this map.
        HashMap<Integer, HashMap<Integer, HashMap<Byte, GnssMeasurement>>> constellationMeasurements = GnssMeasurementUtil.groupByConstellation(cmeasurements, settings);

        // the constellation added last gets multiple message bit 0, all others 1
        int primary = -1;
        // The checks run in the same order as the adds below, so the last constellation present
        // overwrites primary. Example: with GPS and Galileo present, primary ends as Galileo, so
        // the GPS package gets bit 1 and the Galileo package, added last, gets 0. With none of the
        // six present, primary stays -1 and no package is built.
        if(constellationMeasurements.containsKey(GnssStatus.CONSTELLATION_GPS) && constellationMeasurements.get(GnssStatus.CONSTELLATION_GPS).size()>0) primary = GnssStatus.CONSTELLATION_GPS;
        if(constellationMeasurements.containsKey(GnssStatus.CONSTELLATION_QZSS) && constellationMeasurements.get(GnssStatus.CONSTELLATION_QZSS).size()>0) primary = GnssStatus.CONSTELLATION_QZSS;
        if(constellationMeasurements.containsKey(GnssStatus.CONSTELLATION_GALILEO) && constellationMeasurements.get(GnssStatus.CONSTELLATION_GALILEO).size()>0) primary = GnssStatus.CONSTELLATION_GALILEO;
        if(constellationMeasurements.containsKey(GnssStatus.CONSTELLATION_GLONASS) && constellationMeasurements.get(GnssStatus.CONSTELLATION_GLONASS).size()>0) primary = GnssStatus.CONSTELLATION_GLONASS;
        if(constellationMeasurements.containsKey(GnssStatus.CONSTELLATION_BEIDOU) && constellationMeasurements.get(GnssStatus.CONSTELLATION_BEIDOU).size()>0) primary = GnssStatus.CONSTELLATION_BEIDOU;
        if(constellationMeasurements.containsKey(GnssStatus.CONSTELLATION_SBAS) && constellationMeasurements.get(GnssStatus.CONSTELLATION_SBAS).size()>0) primary = GnssStatus.CONSTELLATION_SBAS;

        // Packages are appended in a fixed order: GPS, QZSS, Galileo, GLONASS, BeiDou, SBAS. A
        // constellation with an empty satellite map is skipped, and any constellation outside
        // these six is dropped.
        if(constellationMeasurements.containsKey(GnssStatus.CONSTELLATION_GPS) && constellationMeasurements.get(GnssStatus.CONSTELLATION_GPS).size()>0) {
            dataPackages.add(fillGNJalneriaRtcmMsmEssentialDataPackage(constellationMeasurements, GnssStatus.CONSTELLATION_GPS, clockOffset, clockOffsetSubNanos, gnssClock, primary==GnssStatus.CONSTELLATION_GPS ? (byte) 0 : (byte) 1, carrierLockInSystemNs, phaseStarts, phaseFullBias, phaseBiasNanos,settings));
        }
        if(constellationMeasurements.containsKey(GnssStatus.CONSTELLATION_QZSS) && constellationMeasurements.get(GnssStatus.CONSTELLATION_QZSS).size()>0) {
            dataPackages.add(fillGNJalneriaRtcmMsmEssentialDataPackage(constellationMeasurements, GnssStatus.CONSTELLATION_QZSS, clockOffset, clockOffsetSubNanos, gnssClock, primary==GnssStatus.CONSTELLATION_QZSS ? (byte) 0 : (byte) 1, carrierLockInSystemNs, phaseStarts, phaseFullBias, phaseBiasNanos,settings));
        }
        if(constellationMeasurements.containsKey(GnssStatus.CONSTELLATION_GALILEO) && constellationMeasurements.get(GnssStatus.CONSTELLATION_GALILEO).size()>0) {
            dataPackages.add(fillGNJalneriaRtcmMsmEssentialDataPackage(constellationMeasurements, GnssStatus.CONSTELLATION_GALILEO, clockOffset, clockOffsetSubNanos, gnssClock, primary==GnssStatus.CONSTELLATION_GALILEO ? (byte) 0 : (byte) 1, carrierLockInSystemNs, phaseStarts, phaseFullBias, phaseBiasNanos,settings));
        }
        if(constellationMeasurements.containsKey(GnssStatus.CONSTELLATION_GLONASS) && constellationMeasurements.get(GnssStatus.CONSTELLATION_GLONASS).size()>0) {
            dataPackages.add(fillGNJalneriaRtcmMsmEssentialDataPackage(constellationMeasurements, GnssStatus.CONSTELLATION_GLONASS, clockOffset, clockOffsetSubNanos, gnssClock, primary==GnssStatus.CONSTELLATION_GLONASS ? (byte) 0 : (byte) 1, carrierLockInSystemNs, phaseStarts, phaseFullBias, phaseBiasNanos,settings));
        }
        if(constellationMeasurements.containsKey(GnssStatus.CONSTELLATION_BEIDOU) && constellationMeasurements.get(GnssStatus.CONSTELLATION_BEIDOU).size()>0) {
            dataPackages.add(fillGNJalneriaRtcmMsmEssentialDataPackage(constellationMeasurements, GnssStatus.CONSTELLATION_BEIDOU, clockOffset, clockOffsetSubNanos, gnssClock, primary==GnssStatus.CONSTELLATION_BEIDOU ? (byte) 0 : (byte) 1, carrierLockInSystemNs, phaseStarts, phaseFullBias, phaseBiasNanos,settings));
        }
        if(constellationMeasurements.containsKey(GnssStatus.CONSTELLATION_SBAS) && constellationMeasurements.get(GnssStatus.CONSTELLATION_SBAS).size()>0) {
            dataPackages.add(fillGNJalneriaRtcmMsmEssentialDataPackage(constellationMeasurements, GnssStatus.CONSTELLATION_SBAS, clockOffset, clockOffsetSubNanos, gnssClock, primary==GnssStatus.CONSTELLATION_SBAS ? (byte) 0 : (byte) 1, carrierLockInSystemNs, phaseStarts, phaseFullBias, phaseBiasNanos,settings));
        }

        // Empty when the grouped map holds none of the six constellations with satellites.
        return dataPackages;
    }

    /**
     * Number of set bits, which is the number of mask signals this satellite has; example:
     * 0xC0000000 gives 2.
     */
    public static int getNumObs(int cellMask) {
        return Integer.bitCount(cellMask);
    }

    /**
     * Uses whichever signal the HashMap iterator returns first, which is not tied to the signal
     * code. The cast to long drops the fraction toward zero, e.g. -123.7 becomes -123.0. An empty
     * map makes next() throw NoSuchElementException.
     */
    public static double getRoughDoppler(HashMap<Byte, GnssMeasurement> satelliteMeasurement) throws Exception{
        return (long) GnssMeasurementUtil.legacyDoppler(satelliteMeasurement.values().iterator().next());
    }

    /**
     * Builds the satellite's own signal mask from the top bit down: the i-th signal of getSignals
     * goes to bit 31-i when the satellite has it. Example: Galileo signalMask 0x40000200 gives
     * signals [61, 65]; a satellite with both yields 0xC0000000, and one with only 65 yields
     * 0x40000000. Bit 31 is the int's sign bit, so the (int) 1L<<31 term adds a negative value to
     * the long, but after the final cast the bit pattern is still right.
     */
    public static int getCellMaskSv(HashMap<Byte, GnssMeasurement> satelliteMeasurement, int signalMask) {
        //get number of signals
        String intAsBinaryString = Integer.toBinaryString(signalMask);
        // Same count as Integer.bitCount(signalMask), found by removing the '1' characters from
        // the binary string.
        int numOfSignals = intAsBinaryString.length() - intAsBinaryString.replace("1", "").length();
        ArrayList<Byte> signals = getSignals(signalMask, satelliteMeasurement.values().iterator().next().getConstellationType());

        long mask = 0;
        //set a bit for every signal of the mask this satellite has
        for(int i = 0; i < numOfSignals; i++){
            if(satelliteMeasurement.containsKey(signals.get(i)))
                mask += (int) (1L << (31-i));
        }
        return (int) mask;
    }

    /**
     * Rounds the pseudorange of the first signal in HashMap order to the nearest multiple of
     * rangeFactor1. Example: 20,000,000 m / 292.766072265625 ≈ 68313.93, which rounds to 68314 and
     * gives about 20,000,021.46 m. The result always lies within about 146.4 m, half a step, of
     * the input.
     */
    public static double getRoughRangeMeters(HashMap<Byte, GnssMeasurement> gnssMeasurements, GnssClock gnssClock, long timeOffsetNanos, double subNanos, long leapNanos, double sameBiasNanos, GnssSettings settings) {
        // distance light travels in 1 ms, scaled by 2^-10
        double rangeFactor1 = 292.766072265625;

        GnssMeasurement gnssMeasurement = gnssMeasurements.values().iterator().next();

        return Math.round(GnssMeasurementUtil.pseudorangeMeters(gnssMeasurement, gnssClock, timeOffsetNanos, subNanos, leapNanos, sameBiasNanos, settings) / rangeFactor1) * rangeFactor1;
    }

    /**
     * Returns the signal codes whose bits are set in signalMask, in a fixed per-constellation
     * order that is the cell order of the masks. Bits not listed for the constellation are
     * ignored, and an unknown constellation gives an empty list. Example: Galileo with 0x50000200
     * yields [61, 60, 65].
     */
    public static ArrayList<Byte> getSignals(int signalMask, int constellation){
        ArrayList<Byte> signals = new ArrayList<>();

        switch (constellation){
            case GnssStatus.CONSTELLATION_GPS:
                if((signalMask & 0x40000000) == 0x40000000) signals.add((byte) 10);
                if((signalMask & 0x200) == 0x200) signals.add((byte) 15);
                break;
            case GnssStatus.CONSTELLATION_SBAS:
                if((signalMask & 0x40000000) == 0x40000000) signals.add((byte)  20);
                break;
            case GnssStatus.CONSTELLATION_GLONASS:
                if((signalMask & 0x40000000) == 0x40000000) signals.add((byte)  30);
                break;
            case GnssStatus.CONSTELLATION_QZSS:
                if((signalMask & 0x40000000) == 0x40000000) signals.add((byte)  40);
                if((signalMask & 0x200) == 0x200) signals.add((byte)  45);
                break;
            case GnssStatus.CONSTELLATION_BEIDOU:
                if((signalMask & 0x40000000) == 0x40000000) signals.add((byte) 50);
                break;
            case GnssStatus.CONSTELLATION_GALILEO:
                if((signalMask & 0x40000000) == 0x40000000) signals.add((byte)  61);
                if((signalMask & 0x10000000) == 0x10000000) signals.add((byte)  60);
                if((signalMask & 0x200) == 0x200) signals.add((byte)  65);
                break;
        }
        return signals;
    }

    /**
     * Packs one bit per satellite/signal cell into the low satellites×signals bits,
     * satellite-major. For satellite index s and signal index j the bit is satellites×signals - 1
     * - j - s×signals, so the first satellite's first signal is the highest bit. Example: two GPS
     * satellites with signals [10, 15], the first having both and the second only 10, set bits 3,
     * 2 and 1, giving 0b1110 = 14. Java reduces long shift distances modulo 64, so positions stay
     * distinct only while satellites×signals is at most 64.
     */
    public static long getRtcmMsmCellMask(HashMap<Integer, HashMap<Byte, GnssMeasurement>> gnssMeasurements, int signalMask){
        long result = 0;
        Object[] satList = gnssMeasurements.keySet().toArray();
        // Satellite ids are Integer keys, so this sorts in ascending numeric order, the same order
        // fill uses for svDataList.
        Arrays.sort(satList);
        int totalSatNum = satList.length;
        // The constellation is read from the first measurement found, since fill passes a single
        // constellation's map. An empty map, or a first satellite with no signals, makes next()
        // throw.
        int constellation = gnssMeasurements.values().iterator().next().values().iterator().next().getConstellationType();;

        ArrayList<Byte> signals = getSignals(signalMask, constellation);
        int totalSigNum = signals.size();
        for (int svIndex = 0; svIndex < totalSatNum; svIndex++) {
            HashMap<Byte, GnssMeasurement> satelliteMeasurement = gnssMeasurements.get(satList[svIndex]);
            // bit offset of the next signal: every signal of the mask before it takes a cell,
            // whether this satellite has it or not
            int sigOffset = 0;
            switch (constellation){
                case GnssStatus.CONSTELLATION_GPS:
                    if(signals.contains((byte)10)){
                        byte csig1 = 10;
                        if(satelliteMeasurement.containsKey(csig1)) {
                            // Signal index 0, the first signal in getSignals order.
                            result |= 1L << (totalSatNum * totalSigNum - 1 - 0 - svIndex * totalSigNum);
                        }
                        sigOffset++;
                    }

                    if(signals.contains((byte)15)){
                        byte csig2 = 15;
                        if(satelliteMeasurement.containsKey(csig2)) {
                            result |= 1L << (totalSatNum * totalSigNum - 1 - sigOffset - svIndex * totalSigNum);
                        }
                    }

                    break;

                case GnssStatus.CONSTELLATION_SBAS:
                    if(signals.contains((byte)20)){
                        byte csig1 = 20;
                        if(satelliteMeasurement.containsKey(csig1)) {
                            result |= 1L << (totalSatNum * totalSigNum - 1 - 0 - svIndex * totalSigNum);
                        }
                    }
                    break;

                case GnssStatus.CONSTELLATION_GLONASS:
                    if(signals.contains((byte)30)){
                        byte csig1 = 30;
                        if(satelliteMeasurement.containsKey(csig1)) {
                            result |= 1L << (totalSatNum * totalSigNum - 1 - 0 - svIndex * totalSigNum);
                        }
                    }
                    break;

                case GnssStatus.CONSTELLATION_QZSS:
                    if(signals.contains((byte)40)){
                        byte csig1 = 40;
                        if(satelliteMeasurement.containsKey(csig1)) {
                            result |= 1L << (totalSatNum * totalSigNum - 1 -0 - svIndex * totalSigNum);
                        }
                        sigOffset++;
                    }
                    if(signals.contains((byte)45)){
                        byte csig2 = 45;
                        if(satelliteMeasurement.containsKey(csig2)) {
                            result |= 1L << (totalSatNum * totalSigNum - 1 - sigOffset - svIndex * totalSigNum);
                        }
                    }
                    break;

                case GnssStatus.CONSTELLATION_BEIDOU:
                    if(signals.contains((byte)50)){
                        byte csig1 = 50;
                        if(satelliteMeasurement.containsKey(csig1)) {
                            result |= 1L << (totalSatNum * totalSigNum - 1 - 0 - svIndex * totalSigNum);
                        }
                    }
                    break;

                case GnssStatus.CONSTELLATION_GALILEO:
                    if(signals.contains((byte)61)){
                        byte csig1 = 61;
                        if(satelliteMeasurement.containsKey(csig1)) {
                            result |= 1L << (totalSatNum * totalSigNum - 1 - 0 - svIndex * totalSigNum);
                        }
                        sigOffset++;
                    }
                    if(signals.contains((byte)60)){
                        byte csig2 = 60;
                        if(satelliteMeasurement.containsKey(csig2)) {
                            result |= 1L << (totalSatNum * totalSigNum - 1 - sigOffset - svIndex * totalSigNum);
                        }
                        // Second increment: 65 sits after 61 and 60, at index 2 when all three are
                        // in the mask and lower when either is absent from the mask.
                        sigOffset++;
                    }
                    if(signals.contains((byte)65)){
                        byte csig3 = 65;
                        if(satelliteMeasurement.containsKey(csig3)) {
                            result |= 1L << (totalSatNum * totalSigNum - 1 - sigOffset - svIndex * totalSigNum);
                        }
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * ORs in one bit per signal code found on any satellite, so the mask is the union over the
     * constellation. Example: Galileo satellites holding 61 and 65 between them give 0x40000200.
     * Every bit set here must be mapped back to its code by getSignals; an unlisted constellation
     * leaves the mask at 0.
     */
    public static int getRtcmMsmSignalMask(HashMap<Integer, HashMap<Byte, GnssMeasurement>> gnssMeasurements){
        int constellation = gnssMeasurements.values().iterator().next().values().iterator().next().getConstellationType();
        int signalMask = 0x00000000;

        for (HashMap<Byte, GnssMeasurement> satelliteMeasurement : gnssMeasurements.values()) {
            switch (constellation){
                case GnssStatus.CONSTELLATION_GPS:
                    if(satelliteMeasurement.containsKey((byte)10)) signalMask = signalMask | 0x40000000;
                    if(satelliteMeasurement.containsKey((byte)15)) signalMask = signalMask | 0x200;
                    break;
                case GnssStatus.CONSTELLATION_SBAS:
                    if(satelliteMeasurement.containsKey((byte)20)) signalMask = signalMask | 0x40000000;
                    break;
                case GnssStatus.CONSTELLATION_GLONASS:
                    if(satelliteMeasurement.containsKey((byte)30)) signalMask = signalMask | 0x40000000;
                    break;
                case GnssStatus.CONSTELLATION_BEIDOU:
                    if(satelliteMeasurement.containsKey((byte)50)) signalMask = signalMask | 0x40000000;
                    break;
                case GnssStatus.CONSTELLATION_QZSS:
                    if(satelliteMeasurement.containsKey((byte)40)) signalMask = signalMask | 0x40000000;
                    if(satelliteMeasurement.containsKey((byte)45)) signalMask = signalMask | 0x200;
                    break;
                case GnssStatus.CONSTELLATION_GALILEO:
                    if(satelliteMeasurement.containsKey((byte)61)) signalMask = signalMask | 0x40000000;
                    if(satelliteMeasurement.containsKey((byte)60)) signalMask = signalMask | 0x10000000;
                    if(satelliteMeasurement.containsKey((byte)65)) signalMask = signalMask | 0x200;
                    break;
            }
        }

        return signalMask;
    }

    /**
     * Sets bit 64 - svidIndex for each satellite, so index 1 is bit 63, the highest. Example:
     * indices 1 and 3 give 0xA000000000000000. Satellites with the same index set the same bit
     * only once.
     */
    public static long getRtcmMsmSatelliteMask(HashMap<Integer, HashMap<Byte, GnssMeasurement>> gnssMeasurements){
        long mask = 0;
        for (Integer prn : gnssMeasurements.keySet()) {
            mask |= 1L << (64-GnssMeasurementUtil.svidIndex(gnssMeasurements.get(prn).values().iterator().next()));
        }
        return mask;
    }

    /**
     * Milliseconds since the carrier-lock start stored for this satellite and signal, or 0 when
     * none is stored. It subtracts the stored nanoseconds from absoluteTimeSum(timeNanos,
     * fullBias) and divides by 1,000,000 with integer truncation. Example: 5,000,000,000 -
     * 2,000,000,000 ns gives 3000, and a difference of 999,999 ns gives 0.
     */
    public static long getLockTime(long timeNanos, long fullBias, int satelliteId, byte signal, HashMap<Integer, HashMap<Byte, Long>> carrierLockInSystemNs) {
        if(!carrierLockInSystemNs.containsKey(satelliteId)) return 0;
        if(!carrierLockInSystemNs.get(satelliteId).containsKey(signal)) return 0;

        return (GnssMeasurementUtil.absoluteTimeSum(timeNanos, fullBias) - carrierLockInSystemNs.get(satelliteId).get(signal))/1000000L;
    }

    /**
     * 1 when the measurement passes isCarrierPhaseValid, else 0.
     */
    private static char getHalfCycleAmbiguityIndicator(GnssMeasurement gnssMeasurement) {
        return GnssMeasurementUtil.isCarrierPhaseValid(gnssMeasurement) ? (char) 1 : (char) 0;
    }

    /**
     * Builds one constellation's package. Header fields come first, then masks, then one satellite
     * entry per satellite in ascending id order, each holding its signal entries. The cell mask,
     * per-satellite masks and signal lists all use getSignals order, so they line up. Throws if
     * the constellation has no entry in the map.
     */
    public static GNJalneriaRtcmMsmEssentialDataPackage fillGNJalneriaRtcmMsmEssentialDataPackage(HashMap<Integer, HashMap<Integer, HashMap<Byte, GnssMeasurement>>> constellationMeasurements,
                                                                                             int constellation,
                                                                                             long clockOffset,
                                                                                             double clockOffsetSubNanos,
                                                                                             GnssClock gnssClock,
                                                                                             byte multipleMessageBit,
                                                                                             HashMap<Integer, HashMap<Byte, Long>> carrierLockInSystemNs,
                                                                                             HashMap<Integer, HashMap<Byte, Long>> phaseStarts,
                                                                                             long phaseFullBias,
                                                                                             double phaseBiasNanos,
                                                                                             GnssSettings settings) throws Exception {
        GNJalneriaRtcmMsmEssentialDataPackage dataPackage = new GNJalneriaRtcmMsmEssentialDataPackage();
        // Computed once and reused for every rough range and pseudorange in this package.
        long leapNanos = GnssMeasurementUtil.leapSecondAdjustment(gnssClock.getTimeNanos(), clockOffset, settings.getSubSecondDecimalDigitToRoundEpochTimeTo(), settings);
        dataPackage.epochTimeTowInSeconds = getEpochTimeStampGpsTOWSeconds(constellation,gnssClock, clockOffset, settings.getRoundEpochTime(), settings.getSubSecondDecimalDigitToRoundEpochTimeTo(),settings);

        // parse passes only these six constellations; any other value would leave system at its
        // default 0, the GPS code.
        switch(constellation){
            case GnssStatus.CONSTELLATION_GPS:
                dataPackage.system = GNSS_SYSTEM_GPS;
                break;
            case GnssStatus.CONSTELLATION_BEIDOU:
                dataPackage.system = GNSS_SYSTEM_BDS;
                break;
            case GnssStatus.CONSTELLATION_GALILEO:
                dataPackage.system = GNSS_SYSTEM_GALILEO;
                break;
            case GnssStatus.CONSTELLATION_GLONASS:
                dataPackage.system = GNSS_SYSTEM_GLONASS;
                break;
            case GnssStatus.CONSTELLATION_SBAS:
                dataPackage.system = GNSS_SYSTEM_SBAS;
                break;
            case GnssStatus.CONSTELLATION_QZSS:
                dataPackage.system = GNSS_SYSTEM_QZSS;
                break;
        }
        // Count of satellites in this constellation's map; parse calls fill only when it is at
        // least one.
        dataPackage.numberOfSatellites = constellationMeasurements.get(constellation).size();
        dataPackage.multipleMessageBit = multipleMessageBit;

        dataPackage.satelliteMask = getRtcmMsmSatelliteMask(constellationMeasurements.get(constellation));
        dataPackage.signalMask = getRtcmMsmSignalMask(constellationMeasurements.get(constellation));
        // Counted from getSignals rather than from the raw mask, so it matches the cell order.
        // Example: Galileo mask 0x40000200 gives 2.
        dataPackage.numberOfSignals = getSignals(dataPackage.signalMask, constellation).size();
        // Counts bit positions in cellMask, not set bits: 5 satellites × 2 signals give 10 cells
        // even if some of them are empty.
        dataPackage.numberOfCellFields = dataPackage.numberOfSatellites * dataPackage.numberOfSignals;

        dataPackage.cellMask = getRtcmMsmCellMask(constellationMeasurements.get(constellation),dataPackage.signalMask);

        //satellite data
        Object[] satList = constellationMeasurements.get(constellation).keySet().toArray();
        // Same ascending order as getRtcmMsmCellMask, so the n-th svDataList entry matches the
        // n-th group of cells.
        Arrays.sort(satList);
        ArrayList<Byte> maskSignals = getSignals(dataPackage.signalMask, constellation);
        for(int svIndex = 0; svIndex<satList.length; svIndex++){
            GNJalneriaRtcmMsmEssentialDataPackageSvData svDataContent = new GNJalneriaRtcmMsmEssentialDataPackageSvData();

            //PRN value of satellite
            svDataContent.prn = (char) GnssMeasurementUtil.svidIndex(constellationMeasurements.get(constellation).get(satList[svIndex]).values().iterator().next());

            //frequency channel, glonass only
            if(constellation==GnssStatus.CONSTELLATION_GLONASS){
                // Other constellations keep the constructor's freqNumber of 0.
                svDataContent.freqNumber = (short) GnssGlonassUtils.getChannelOfMeasurement(constellationMeasurements.get(constellation).get(satList[svIndex]).values().iterator().next());
            }


            HashMap<Byte, GnssMeasurement> satelliteMeasurement = constellationMeasurements.get(constellation).get(satList[svIndex]);

            // clockOffsetSubNanos is passed twice, as the bias and as sameBiasNanos.
            svDataContent.roughRange = getRoughRangeMeters(satelliteMeasurement, gnssClock, clockOffset, clockOffsetSubNanos, leapNanos, clockOffsetSubNanos, settings);
            svDataContent.roughDoppler = getRoughDoppler(satelliteMeasurement);
            svDataContent.cellMaskSv = getCellMaskSv(satelliteMeasurement, dataPackage.signalMask);
            // The count of mask signals this satellite has, which bounds the signal loop below.
            svDataContent.numObs = getNumObs(svDataContent.cellMaskSv);

            Object[] sigList = constellationMeasurements.get(constellation).get(satList[svIndex]).keySet().toArray();
            // Signals are taken in getSignals order, the order of the cell mask: for Galileo, 61
            // comes before 60.
            Arrays.sort(sigList, Comparator.comparingInt(signal -> maskSignals.indexOf(signal)));
            // Each pass adds one signal entry, so signalObs holds numObs entries in the order of
            // the sorted sigList.
            for (int sigIndex = 0; sigIndex < svDataContent.numObs; sigIndex++) {

                GNJalneriaRtcmMsmEssentialDataPackageSignalData signalDataContent = new GNJalneriaRtcmMsmEssentialDataPackageSignalData();

                GnssMeasurement satSignal = constellationMeasurements.get(constellation).get(satList[svIndex]).get(sigList[sigIndex]);

                // Only the phase flag depends on the measurement: ADR_STATE_VALID set gives 0x0F,
                // and unset gives 0x0D.
                signalDataContent.valid = getSignalValidityMask(true, BitUtils.hasFlags(satSignal.getAccumulatedDeltaRangeState(), GnssMeasurement.ADR_STATE_VALID),true, true);
                signalDataContent.pseudoRange = GnssMeasurementUtil.pseudorangeMeters(satSignal, gnssClock, clockOffset, clockOffsetSubNanos, leapNanos, clockOffsetSubNanos, settings);
                signalDataContent.phaseRange = GnssMeasurementUtil.carrierPhaseCycles(satSignal, phaseStarts, phaseFullBias, phaseBiasNanos, settings);
                signalDataContent.cnr = GnssMeasurementUtil.getCn0(satSignal);
                signalDataContent.doppler = GnssMeasurementUtil.legacyDoppler(satSignal);
                // The satellite id key unboxes to int and the signal key to byte, the same keys
                // the lock-start map is read with.
                signalDataContent.lockTime = getLockTime(gnssClock.getTimeNanos(), clockOffset, (int) satList[svIndex], (byte) sigList[sigIndex], carrierLockInSystemNs);
                signalDataContent.halfCycleAmbiguityIndicator = getHalfCycleAmbiguityIndicator(satSignal);

                svDataContent.signalObs.add(signalDataContent);
            }

            dataPackage.svDataList.add(svDataContent);
        }

        return dataPackage;
    }

    /**
     * Bit 0 is pseudorange, bit 1 phase, bit 2 CNR and bit 3 Doppler; all true gives 0x0F, the
     * signal data's constructor default.
     */
    public static byte getSignalValidityMask(boolean pseudorangeValid, boolean phaseValid, boolean cnrValid, boolean dopplerValid) {
        byte data = (byte) (pseudorangeValid ? 0x01 : 0x00);
        data |= (phaseValid ? 0x02 : 0x00);
        data |= (cnrValid ? 0x04 : 0x00);
        data |= (dopplerValid ? 0x08 : 0x00);
        return data;
    }

}
