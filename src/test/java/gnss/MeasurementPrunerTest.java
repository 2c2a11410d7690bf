/*
 * Checks pruneMeasurements, which removes measurements from a list in place according to the
 * filtering mode in the settings and, for some modes, a GnssApiProfile. kept builds fresh settings
 * for each call and prunes the rows against the shared clock. It returns the survivors as
 * constellation name plus svid, in list order. The constants give three GPS rows with different
 * state and time fields, one Galileo row and one BeiDou row at 1176.45 MHz.
 */
package gnss;

import android.content.Context;
import android.location.GnssMeasurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.gnss.measure.GnssApiProfile;
import app.gnss.time.RinexSettings;
import testing.Logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MeasurementPrunerTest {

    static final String GPS_BEST = "Raw,5,1,16399,0,32403933287181,10,40,0,0.05,1,0,0.005,1575420000,0,C";
    static final String GPS_SYMBOL_SYNC = "Raw,6,1,16431,0,32403933287181,10,40,0,0.05,1,0,0.005,1575420000,0,C";
    static final String GPS_CODE_ONLY = "Raw,7,1,1,0,933287181,10,40,0,0.05,1,0,0.005,1575420000,0,C";
    static final String GALILEO = "Raw,1,6,19464,0,32403933287181,10,40,0,0.05,1,0,0.005,1575420000,0,C";
    static final String BEIDOU_B2A = "Raw,30,5,1,0,1,10,40,0,0.05,1,0,0.005,1176450000,0,P";

    /**
     * Every call here passes null as the third argument.
     */
    private List<String> kept(byte mode, GnssApiProfile profile, String... raws) throws Exception {
        RinexSettings settings = Logs.settings();
        settings.setFilteringMode(mode);
        ArrayList<GnssMeasurement> measurements = new ArrayList<>(Logs.measurements(raws));
        MeasurementPruner.pruneMeasurements(measurements, settings, null, profile, Logs.clock());
        ArrayList<String> names = new ArrayList<>();
        for (GnssMeasurement m : measurements) {
            names.add(GnssMeasurementUtil.constellationName(m.getConstellationType()) + m.getSvid());
        }
        return names;
    }

    /**
     * The profile learns its signal records from one event holding the shared clock line followed
     * by the rows, so only signals listed here appear in it.
     */
    private GnssApiProfile profileOf(String... raws) throws Exception {
        GnssApiProfile profile = new GnssApiProfile("1.0");
        ArrayList<String> lines = new ArrayList<>();
        lines.add(Logs.CLOCK);
        for (String raw : raws) {
            lines.add(raw);
        }
        profile.update(Logs.event(lines.toArray(new String[0])), Logs.settings());
        return profile;
    }

    @Test
    public void bestKeepsTheTopStatesOfEachSignal() throws Exception {
        GnssApiProfile profile = profileOf(GPS_SYMBOL_SYNC, GPS_BEST, GPS_CODE_ONLY, GALILEO);
        // GPS5 and GPS7 share the L1 signal with GPS6, whose state 16431 is the one kept. BeiDou
        // B2a stays even though the profile never saw it.
        assertEquals(List.of("GPS6", "GAL1", "BDS30"), kept((byte) 4, profile, GPS_SYMBOL_SYNC, GPS_BEST, GPS_CODE_ONLY, GALILEO, BEIDOU_B2A));
    }

    @Test
    public void moreKeepsUsablePseudoranges() throws Exception {
        // Without a profile, mode 5 keeps both full-time GPS rows and drops only GPS7, whose state
        // 1 and short receive field give no usable pseudorange.
        assertEquals(List.of("GPS6", "GPS5", "GAL1", "BDS30"), kept((byte) 5, null, GPS_SYMBOL_SYNC, GPS_BEST, GPS_CODE_ONLY, GALILEO, BEIDOU_B2A));
    }

    @Test
    public void customKeepsTheSignalsTickedInTheProfile() throws Exception {
        GnssApiProfile profile = profileOf(GPS_BEST, GALILEO);
        // A fresh profile flags no record, so custom mode keeps nothing until the Galileo records
        // are flagged.
        assertEquals(List.of(), kept((byte) 6, profile, GPS_BEST, GALILEO));
        for (GnssApiProfile.SignalRecord record : profile.getRecords()) {
            record.flagged = record.constellation == 6;
        }
        assertEquals(List.of("GAL1"), kept((byte) 6, profile, GPS_BEST, GALILEO));
    }

    /**
     * Mode 3 keeps transmit time offsets of 10 to 100 ms with at most 10 us uncertainty: GPS 5 is
     * 66.7 ms away, GPS 6 5 ms, GPS 7 is 66.7 ms away but 20 us uncertain.
     */
    @Test
    public void invalidTimeModeKeepsTenToHundredMillisecondOffsets() throws Exception {
        // 32404 s - 32403.995 s = 5 ms, which is below the 10 ms floor. GPS7's uncertainty field
        // of 20000 ns is 20 us.
        assertEquals(List.of("GPS5"), kept((byte) 3, null, GPS_BEST,
                "Raw,6,1,16399,0,32403995000000,10,40,0,0.05,1,0,0.005,1575420000,0,C",
                "Raw,7,1,16399,0,32403933287181,20000,40,0,0.05,1,0,0.005,1575420000,0,C"));
    }

    @Test
    public void commonStepsDropAmbiguousMultipathUncertainAndStaleGlonass() throws Exception {
        String ambiguousGalileo = "Raw,2,6,19464,0,1,10,40,0,0.05,1,0,0.005,1575420000,0,X";
        String multipath = "Raw,8,1,16399,0,1,10,40,0,0.05,1,0,0.005,1575420000,1,C";
        String glonassByChannel = "Raw,93,3,32967,0,1,10,40,0,0.05,1,0,0.005,1599062500,0,C";
        // Mode 0 applies only the common steps. The X-code Galileo row, the row whose multipath
        // field is 1 and the GLONASS row with svid 93 all go.
        assertEquals(List.of("GPS5"), kept((byte) 0, null, GPS_BEST, ambiguousGalileo, multipath, glonassByChannel));

        Context context = RuntimeEnvironment.getApplication();
        // Stores bounds of 0.01 m ADR uncertainty and 5 ns bias uncertainty, which the
        // RinexSettings built on the BOUNDED name reads.
        context.getSharedPreferences("BOUNDED", Context.MODE_PRIVATE).edit()
                .putFloat("adrUncertaintyMetersThreshold", 0.01f).putFloat("biasUncertaintyNanosThreshold", 5f).commit();
        RinexSettings bounded = new RinexSettings(context, "BOUNDED", 35, true);
        bounded.setFilteringMode((byte) 0);
        ArrayList<GnssMeasurement> measurements = new ArrayList<>(Logs.measurements(GPS_BEST,
                "Raw,9,1,16399,0,1,10,40,0,0.05,1,0,0.5,1575420000,0,C"));
        // This clock's bias field is 5.0, not above the 5 ns bound. Only the row with 0.5 m ADR
        // uncertainty, above 0.01 m, is dropped.
        MeasurementPruner.pruneMeasurements(measurements, bounded, null, null, Logs.event(
                "Clock,1000000000000," + Logs.FULL_BIAS + ",0.0,5.0,0.0,0,18").getClock());
        assertEquals(1, measurements.size());
        // the clock of every measurement has a bias uncertainty above the bound
        MeasurementPruner.pruneMeasurements(measurements, bounded, null, null, Logs.clock());
        assertTrue(measurements.isEmpty());
    }
}
