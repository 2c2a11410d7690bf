/*
 * Checks that RinexSettings stores each setter's value under its settings name, so a second
 * instance with the same name reads the values back, and that loadDefaults restores the defaults.
 */
package app.gnss.time;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RinexSettingsTest {

    @Test
    public void storedSettingsLoadBackAndDefaultsRestore() {
        Context context = RuntimeEnvironment.getApplication();
        RinexSettings stored = new RinexSettings(context, "ROUND_TRIP", 35, false);
        stored.setStationIdName("ABCD");
        stored.setMarkerType("WATER CRAFT");
        stored.setAntennaHeightMeters(1.5);
        stored.setGenerateHourlyFiles(false);
        stored.setUpdateFullBiasNanosMode(false);
        stored.setFilteringMode((byte) 6);
        stored.setKinematicMode(false);

        // A fresh instance built with the same name and arguments sees the stored values, so the
        // setters store them at once without any save call.
        RinexSettings loaded = new RinexSettings(context, "ROUND_TRIP", 35, false);
        assertEquals("ABCD", loaded.getStationIdName());
        assertEquals("WATER CRAFT", loaded.getMarkerType());
        assertEquals(1.5, loaded.getAntennaHeightMeters(), 0.0);
        assertFalse(loaded.getGenerateHourlyFiles());
        assertFalse(loaded.getUpdateFullBiasNanosMode());
        // This mode is never set above, so the check shows its default is true.
        assertTrue(loaded.getUpdateFloatBiasNanosMode());
        assertEquals(6, loaded.getFilteringMode());
        assertFalse(loaded.getKinematicMode());
        // Both instances were built with 35, and getApiLevel returns that value.
        assertEquals(35, loaded.getApiLevel());

        loaded.loadDefaults();
        assertEquals("EXMP", loaded.getStationIdName());
        assertEquals("GEODETIC", loaded.getMarkerType());
        assertTrue(loaded.getGenerateHourlyFiles());
    }
}
