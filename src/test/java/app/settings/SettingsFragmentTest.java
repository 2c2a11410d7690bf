/*
 * Exercises the settings screen through its editor dialogs, checkboxes, marker type spinner and
 * restore button, and reads back what each change stored. Every change must reach all three site
 * preference files, which assertStored checks key by key. The edit helper clicks an editor button,
 * gathers the dialog's EditTexts in view-tree order, fills them in that order and presses OK. It
 * settles the main looper after both the click and the OK.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import app.gnss.time.RinexSettings;
import de.jalneria.rinexlogger.R;
import stubs.StartHost;
import testing.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * The preference file names every change is expected to reach. assertStored checks each of
     * them.
     */
    private static final String[] SITES = {"RINEX_STREAMER_BEST_OBS", "RINEX_STREAMER_MORE_OBS", "RINEX_STREAMER_CUSTOM_OBS"};

    /**
     * Assigned by each test from App.start, and read by every helper.
     */
    private App app;

    /**
     * Opens the editor behind a button, types into its fields and presses OK.
     */
    private void edit(int button, String... inputs) {
        app.activity.findViewById(button).performClick();
        // The looper is settled first so that the dialog is shown before it is fetched.
        StartHost.settle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        // Inputs fill fields in collect order. Fewer inputs than fields leave the rest as they
        // are, while more inputs than fields throw IndexOutOfBoundsException.
        for (int i = 0; i < inputs.length; i++) {
            fields.get(i).setText(inputs[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartHost.settle(0);
    }

    /**
     * Depth-first walk that adds each EditText in child order.
     */
    private static void collect(View view, ArrayList<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    private void assertStored(String key, Object expected) {
        for (String site : SITES) {
            // The site name serves as the failure message. getAll returns the boxed stored value,
            // so the expected type must match exactly, for example 12.3456f as a Float and false
            // as a Boolean.
            assertEquals(site, expected, app.activity.getSharedPreferences(site, Context.MODE_PRIVATE).getAll().get(key));
        }
    }

    @Test
    public void editorsCutTheirInputAndWriteEverySite() throws Exception {
        app = App.start();
        edit(R.id.editStationIdentifier, "AB-CD");
        // Input with a hyphen leaves the identifier empty, and ABCDE is cut to its first four
        // characters.
        assertEquals("", app.text(R.id.stationIdentifier));
        edit(R.id.editStationIdentifier, "ABCDE");
        assertEquals("ABCD", app.text(R.id.stationIdentifier));
        assertStored("stationIdName", "ABCD");

        // Text fields are cut to fixed lengths: 70 characters down to 60, 45 down to 40 and 25
        // down to 20.
        edit(R.id.editMarkerName, "M".repeat(70));
        assertStored("markerName", "M".repeat(60));
        edit(R.id.editObserverAgencyName, "A".repeat(45));
        assertStored("observerAgencyName", "A".repeat(40));
        edit(R.id.editReceiverType, "R".repeat(25));
        assertEquals("R".repeat(20), app.text(R.id.receiverType));

        // The two fields are joined with a point. 12 and 34567 give 12.34567, which is cut rather
        // than rounded to four decimals, giving 12.3456 (rounding would give 12.3457).
        edit(R.id.editAntennaEccentricityEast, "12", "34567");
        assertEquals("12.3456", app.text(R.id.antennaEccentricityEast));
        assertStored("antennaEccentricityEastMeters", 12.3456f);
        // An integer part of 1x with a fraction of 5 ends up stored as 0.5000.
        edit(R.id.editAntennaHeight, "1x", "5");
        assertEquals("0.5000", app.text(R.id.antennaHeight));
        // Two empty fields produce ".", which is rejected with a toast, and the previous 0.5000
        // stays.
        edit(R.id.editAntennaHeight, "", "");
        assertEquals("0.5000", app.text(R.id.antennaHeight));
        assertEquals("Not a number: '.'. The value is unchanged.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMarkerTypeAndRestoreDefaults() throws Exception {
        app = App.start();
        ((CheckBox) app.activity.findViewById(R.id.hourlyFilesCB)).setChecked(false);
        // Checkbox changes are stored at once, with no settle needed.
        assertStored("generateHourlyFiles", false);
        ((CheckBox) app.activity.findViewById(R.id.keepScreenOnCheckbox)).setChecked(true);
        // keepScreenOn lives in the general options file, not in the site files.
        SharedPreferences options = app.activity.getSharedPreferences(app.activity.getString(R.string.general_options_sp_name), Context.MODE_PRIVATE);
        assertTrue(options.getBoolean("keepScreenOn", false));
        Spinner markerTypes = app.activity.findViewById(R.id.markerTypesSpinner);
        markerTypes.setSelection(5);
        // Spinner selections are stored only after the looper settles. Position 5 stores WATER
        // CRAFT and position 0 stores GEODETIC.
        StartHost.settle(0);
        assertStored("markerType", "WATER CRAFT");
        markerTypes.setSelection(0);
        StartHost.settle(0);
        assertStored("markerType", "GEODETIC");
        markerTypes.setSelection(5);
        StartHost.settle(0);
        // the stored type shows again on the next start
        app.controller.pause().stop().destroy();
        app = App.start();
        assertEquals(5, ((Spinner) app.activity.findViewById(R.id.markerTypesSpinner)).getSelectedItemPosition());
        assertStored("markerType", "WATER CRAFT");
        // A non-default observer name is set so the restore below has a value to reset.
        edit(R.id.editObserverName, "Someone");

        app.activity.findViewById(R.id.restoreDefaults).performClick();
        // The restore resets text fields and checkboxes and shows its toast after the looper
        // settles.
        StartHost.settle(0);
        assertEquals("Settings restored to defaults.", ShadowToast.getTextOfLatestToast());
        assertEquals("ExampleCorp", app.text(R.id.observerName));
        assertEquals("EXMP", app.text(R.id.stationIdentifier));
        assertTrue(((CheckBox) app.activity.findViewById(R.id.hourlyFilesCB)).isChecked());
        // The sites field is private, so it is read by reflection. Each site keeps its own
        // filtering mode, and together the modes must be exactly 4, 5 and 6.
        Field sites = SettingsFragment.class.getDeclaredField("sites");
        sites.setAccessible(true);
        HashSet<Byte> modes = new HashSet<>();
        for (RinexSettings site : (HashSet<RinexSettings>) sites.get(app.fragment(SettingsFragment.class))) modes.add(site.getFilteringMode());
        assertEquals(new HashSet<>(Arrays.asList((byte) 4, (byte) 5, (byte) 6)), modes);
    }
}
