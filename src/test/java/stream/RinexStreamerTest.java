/*
 * Runs the streamer end to end with a service built by Robolectric and checks which RINEX files
 * two epochs one hour apart produce. The two sessions use different cache folders, one per hourly
 * setting, so they don't see each other's files.
 */
package stream;

import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import app.gnss.time.MockLocationSettings;
import app.gnss.time.RinexSettings;
import de.jalneria.android.rawgnss.services.GNAndroidRawGNSSService;
import testing.Logs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RinexStreamerTest {

    private static final String RAW = "Raw,5,1,16399,0.03963,32403933287181,10,40,0,0.05,1,0,0.005,1575420000,0,C";

    /**
     * Two epochs an hour apart: hourly files split them, otherwise one file holds both.
     */
    @Test
    public void hourlyFilesStartANewFileEachHour() throws Exception {
        assertArrayEquals(new String[]{"EXMP347J.26o", "EXMP347K.26o"}, session(true));
        assertArrayEquals(new String[]{"EXMP347J.26o"}, session(false));
    }

    private String[] session(boolean hourly) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getCacheDir(), "hourly" + hourly);
        RinexSettings settings = Logs.settings();
        // Mode 5 keeps the GPS row, whose pseudorange is usable, as MeasurementPrunerTest shows.
        settings.setFilteringMode((byte) 5);
        settings.setGenerateHourlyFiles(hourly);
        GNAndroidRawGNSSService service = Robolectric.buildService(GNAndroidRawGNSSService.class).create().get();
        service.initialize(null, null, (LocationManager) context.getSystemService(Context.LOCATION_SERVICE), dir, "1.0.0", null, settings);
        RinexStreamer streamer = new RinexStreamer(context, settings, null, null, dir, service, new MockLocationSettings(null, null), "device", "hardware", "1.0.0");
        streamer.start();
        for (long hour = 0; hour < 2; hour++) {
            // The clock and the row move forward by the same hour, so the transmit time still
            // trails the receive time by the 20 000 km travel time.
            String clock = "Clock," + (Logs.TIME_NANOS + hour * 3600_000_000_000L) + "," + Logs.FULL_BIAS + ",0.0,10.0,0.0,0,18";
            String raw = RAW.replace("32403933287181", Long.toString(32403933287181L + hour * 3600_000_000_000L));
            // Two events are parsed from the same two lines, one for the measurement set and one
            // passed as the event.
            streamer.onMeasurements(new HashSet<>(Logs.event(clock, raw).getMeasurements()), Logs.event(clock, raw));
        }
        streamer.stop();
        // All output lands in one session folder under TEST. File.list guarantees no order, so the
        // names are sorted before comparing.
        File[] sessions = new File(dir, "TEST").listFiles();
        assertEquals(1, sessions.length);
        String[] names = sessions[0].list();
        Arrays.sort(names);
        return names;
    }
}
