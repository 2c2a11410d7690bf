/*
 * Drives the sky-view screen through its three status stages by sending a simulated GNSS
 * measurement event to the shadowed location manager twice. It then checks the per-signal count
 * rows, the pseudorange ratio rows and first progress bar, the signal strength text and the GPS
 * time line. The first event only moves the message from searching to waiting for GPS time. The
 * counts are read after the second event and a 300 ms settle.
 */
package app.gnss.ui;

import android.content.Context;
import android.location.LocationManager;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalneria.rinexlogger.R;
import stubs.StartHost;
import testing.App;
import testing.Logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SkyViewFragmentTest {

    /**
     * GPS L1 (usable, ADR valid, 40 dB-Hz), GPS L5 (usable, 30), Galileo E1B (usable, ADR valid,
     * 35), GLONASS (code lock only, ADR valid, 20), QZSS L1 (usable, 45).
     */
    static final String[] EVENT = {Logs.CLOCK,
            "Raw,5,1,16399,0,1,10,40,0,0.05,1,0,0.005,1575420000,0,C",
            "Raw,5,1,16399,0,1,10,30,0,0.05,0,0,0.005,1176450000,0,Q",
            "Raw,1,6,19464,0,1,10,35,0,0.05,1,0,0.005,1575420000,0,B",
            "Raw,3,3,1,0,1,10,20,0,0.05,1,0,0.005,,0,C",
            "Raw,193,4,16399,0,1,10,45,0,0.05,0,0,0.005,1575420000,0,C"};

    @Test
    public void searchingThenPendingThenFixedWithTheCountsOfTheEvent() throws Exception {
        // Page 0 of the view pager is selected before the first settle, which holds the message
        // and count rows read below.
        App app = App.start();
        ((ViewPager) app.activity.findViewById(R.id.viewPagerContainer)).setCurrentItem(0);
        StartHost.settle(0);
        assertEquals("Searching for satellites", app.text(R.id.MESSAGE_ROW));
        LocationManager locationManager = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        // The event is built from the five lines of EVENT after the clock line, so every count
        // below comes from those five measurements.
        shadowOf(locationManager).simulateGnssMeasurementsEvent(Logs.event(EVENT));
        StartHost.settle(0);
        assertEquals("Measurements received, waiting for GPS time", app.text(R.id.MESSAGE_ROW));
        // The identical event is sent a second time, and the rows are only checked after this
        // delivery and a 300 ms settle.
        shadowOf(locationManager).simulateGnssMeasurementsEvent(Logs.event(EVENT));
        StartHost.settle(300);

        // Each band row is the label padded with spaces, a newline, then one or two counts, each
        // on its own line.
        assertEquals(" L1 \n1\n1", app.text(R.id.GPS_L1_ROW));
        assertEquals(" L5 \n1\n0", app.text(R.id.GPS_L5_ROW));
        assertEquals(" L1 \n1\n1", app.text(R.id.GPS_L1_GREEN_ROW));
        assertEquals(" L1 \n1\n0", app.text(R.id.GPS_L1_BLUE_ROW));
        assertEquals(" L5 \n0\n0", app.text(R.id.GPS_L5_BLUE_ROW));
        assertEquals(" L1 \n1\n0", app.text(R.id.GLO_L1_ROW));
        assertEquals(" L1 \n0\n0", app.text(R.id.GLO_L1_GREEN_ROW));
        assertEquals(" L1 \n1\n0", app.text(R.id.GLO_L1_BLUE_ROW));
        assertEquals("E1B\n1", app.text(R.id.GAL_E1B_ROW));
        assertEquals("E1C\n0", app.text(R.id.GAL_E1C_ROW));
        assertEquals("E1B\n1", app.text(R.id.GAL_E1B_BLUE_ROW));
        // Three of four gives 75%, right-aligned in a fixed width. The same 3 and 4 come back
        // below as the progress and maximum of the first progress bar.
        assertEquals(" 3/4   75%", app.text(R.id.PDR1_ROW));
        assertEquals(" 3/4   75%", app.text(R.id.PDR2_ROW));
        assertEquals(" 1/1  100%", app.text(R.id.PDR3_ROW));
        assertEquals(" 0/1    0%", app.text(R.id.PDR4_ROW));
        ProgressBar firstGroupPseudoranges = app.activity.findViewById(R.id.PDRPROG1_ROW);
        assertEquals(4, firstGroupPseudoranges.getMax());
        assertEquals(3, firstGroupPseudoranges.getProgress());
        assertEquals("35.00dB\n\n30.00dB", app.text(R.id.SIGNAL_STRENGTH_ROW));
        // The full text is passed as the failure message, so a mismatch in the time line shows
        // what was actually displayed.
        assertTrue(app.text(R.id.ACCURACY2_ROW), app.text(R.id.ACCURACY2_ROW).startsWith("GPS time\n\n 9:00:04  2026/12/13 (Sun)"));
        app.awaitReady();
    }
}
