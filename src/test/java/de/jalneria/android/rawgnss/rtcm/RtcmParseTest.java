/*
 * Feeds hand-built raw measurement lines through the epoch-to-MSM parser and checks the packages
 * it returns: one per constellation present, with GPS first. For each package it checks the epoch
 * time, the satellite, signal and cell masks, and per-satellite and per-signal data. The
 * lockStarts map, keyed by satellite and then by a byte, supplies the start of phase lock used for
 * the lock time. The second test fixes the order of cells and signal entries against the signal
 * mask.
 */
package de.jalneria.android.rawgnss.rtcm;

import android.location.GnssMeasurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import testing.Logs;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RtcmParseTest {

    /**
     * GPS 5 and 9 and GLONASS slot 3, each 20,000 km away; GPS 5's phase began 5 s ago.
     */
    @Test
    public void parsePacksOneEpochIntoAPackagePerSystem() throws Exception {
        List<GnssMeasurement> measurements = Logs.measurements(
                "Raw,5,1,16399,0.03963,32403933287181,10,40,-100,0.05,1,19029.367279836,0.005,1575420000,0,C",
                "Raw,9,1,16399,0.03963,32403933287181,10,30,0,0.05,0,0,0.005,1575420000,0,C",
                "Raw,3,3,32967,0.03963,43185933287181,10,35,0,0.05,1,0,0.005,,0,C");
        HashMap<Integer, HashMap<Byte, Long>> lockStarts = new HashMap<>();
        lockStarts.put(5, new HashMap<>());
        // Satellite 5's lock starts 5,000,000,000 ns, that is 5000 ms, before Logs.GPS_NANOS,
        // which is why lockTime reads 5000 below.
        lockStarts.get(5).put((byte) 10, Logs.GPS_NANOS - 5_000_000_000L);

        ArrayList<GNJalneriaRtcmMsmEssentialDataPackage> packages = GNAndroidRawGnssEpoch2JalneriaRtcmMsms.parse(Logs.clock(),
                measurements, Logs.FULL_BIAS, 0.0, lockStarts, Logs.settings(), new HashMap<>(), Logs.FULL_BIAS, 0.0);

        // Three measurements from two constellations give two packages.
        assertEquals(2, packages.size());
        GNJalneriaRtcmMsmEssentialDataPackage gps = packages.get(0);
        assertEquals("GPS", gps.getSystemString());
        // GPS is followed by another package in the same epoch and carries 1, while GLONASS, the
        // last package, carries 0.
        assertEquals(1, gps.multipleMessageBit);
        assertEquals(32404.0, gps.epochTimeTowInSeconds, 1e-9);
        assertEquals(2, gps.numberOfSatellites);
        // Satellite n sets bit 64 − n, so PRN 5 gives bit 59 and PRN 9 gives bit 55.
        assertEquals((1L << 59) | (1L << 55), gps.satelliteMask);
        // Only one signal is present, so the mask has a single bit.
        assertEquals(0x40000000, gps.signalMask);
        // Two satellites with one signal each give two cells, and both are set.
        assertEquals(0b11L, gps.cellMask);
        GNJalneriaRtcmMsmEssentialDataPackageSvData sv5 = gps.svDataList.get(0);
        assertEquals(5, sv5.prn);
        // 292.766072265625 m is the distance light travels in 2^-10 ms. The 20,000,000 m range is
        // 68314.3 such units, kept as the whole number 68314.
        assertEquals(68314 * 292.766072265625, sv5.roughRange, 1e-6);
        assertEquals(525.0, sv5.roughDoppler, 0.0);
        GNJalneriaRtcmMsmEssentialDataPackageSignalData l1 = sv5.signalObs.get(0);
        assertEquals(20_000_000.0, l1.pseudoRange, 0.001);
        assertEquals(100000.002031, l1.phaseRange, 1e-5);
        assertEquals(5000, l1.lockTime);
        assertEquals(0x0F, l1.valid);
        assertEquals(1, l1.halfCycleAmbiguityIndicator);
        // The second satellite's flags differ from the first's only in bit 0x02.
        assertEquals(0x0D, gps.svDataList.get(1).signalObs.get(0).valid);

        GNJalneriaRtcmMsmEssentialDataPackage glonass = packages.get(1);
        assertEquals("GLO", glonass.getSystemString());
        assertEquals(0, glonass.multipleMessageBit);
        assertEquals(43186.0, glonass.epochTimeTowInSeconds, 1e-9);
        // GLONASS entries also carry a frequency number, read here for slot 3.
        assertEquals(5, glonass.svDataList.get(0).freqNumber);
        assertEquals(20_000_000.0, glonass.svDataList.get(0).signalObs.get(0).pseudoRange, 0.001);
    }

    /**
     * GPS 5 on L1 and L5, GPS 9 on L5 only; Galileo 1 on E1C (40 dB-Hz), E1B (30) and E5a, Galileo
     * 2 on E5a only. Each satellite has one cell per signal of the mask, in getSignals order.
     */
    @Test
    public void cellsAndSignalDataFollowTheSignalMaskOrder() throws Exception {
        List<GnssMeasurement> measurements = Logs.measurements(
                "Raw,5,1,16399,0,32403933287181,10,40,0,0.05,1,0,0.005,1575420000,0,C",
                "Raw,5,1,16399,0,32403933287181,10,40,0,0.05,1,0,0.005,1176450000,0,Q",
                "Raw,9,1,16399,0,32403933287181,10,40,0,0.05,1,0,0.005,1176450000,0,Q",
                "Raw,1,6,16399,0,32403933287181,10,40,0,0.05,1,0,0.005,1575420000,0,C",
                "Raw,1,6,16399,0,32403933287181,10,30,0,0.05,1,0,0.005,1575420000,0,B",
                "Raw,1,6,16399,0,32403933287181,10,35,0,0.05,1,0,0.005,1176450000,0,Q",
                "Raw,2,6,16399,0,32403933287181,10,35,0,0.05,1,0,0.005,1176450000,0,Q");
        ArrayList<GNJalneriaRtcmMsmEssentialDataPackage> packages = GNAndroidRawGnssEpoch2JalneriaRtcmMsms.parse(Logs.clock(),
                measurements, Logs.FULL_BIAS, 0.0, new HashMap<>(), Logs.settings(), new HashMap<>(), Logs.FULL_BIAS, 0.0);

        GNJalneriaRtcmMsmEssentialDataPackage gps = packages.get(0);
        // The L1 and L5 bits are both set because satellite 5 reports both signals.
        assertEquals(0x40000200, gps.signalMask);
        // Two satellites times two signals give four cells, with satellite 5 first: 11 for its two
        // signals, then 01 for satellite 9, which has L5 only.
        assertEquals(0b11_01L, gps.cellMask);
        GNJalneriaRtcmMsmEssentialDataPackage galileo = packages.get(1);
        assertEquals("GAL", galileo.getSystemString());
        // Three signal bits give three cells for each of the two satellites.
        assertEquals(0x50000200, galileo.signalMask);
        // Satellite 1 fills all three cells (111), and satellite 2 only its E5a cell (001).
        assertEquals(0b111_001L, galileo.cellMask);
        // The index 0 entry is E1C at 40 dB-Hz and the index 1 entry is E1B at 30, so signal
        // entries follow the mask order.
        assertEquals(40.0, galileo.svDataList.get(0).signalObs.get(0).cnr, 0.0);
        assertEquals(30.0, galileo.svDataList.get(0).signalObs.get(1).cnr, 0.0);
    }
}
