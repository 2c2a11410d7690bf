/*
 * Starts the whole app through App.start and checks the main activity end to end: the first screen
 * and service binding, start without shared storage, rotation and recreation, and start-up
 * dialogs. It also covers how measurement events move the state to Ready, logging into three RINEX
 * folders, the mode button, the position in the RINEX header, the rating prompt and the saved API
 * profile. App.deliver(from, to) sends recorded events from from up to but not including to. A
 * listener that sees (0, 2) and then (2, 3) counts three sets. Some tests stop and start again to
 * check what persists in preferences or files.
 */
package de.jalneria.android.rinexlogger;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.LocationManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.gnss.measure.GnssApiProfileStore;
import app.gnss.time.GnssSettings;
import app.util.GeoUtils;
import de.jalneria.android.rawgnss.services.GNAndroidRawGNSSService;
import de.jalneria.rinexlogger.R;
import gnss.LocationCache;
import stream.GnssListener;
import stubs.StartHost;
import testing.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both fields are set by start(), and every test calls it before touching them.
     */
    private App app;
    private MainActivity activity;

    private void start() throws Exception {
        app = App.start();
        activity = app.activity;
    }

    /**
     * Covers every dialog shown so far in the test, including dialogs already dismissed or shown
     * before a restart.
     */
    private List<String> dialogTitles() {
        ArrayList<String> titles = new ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
        }
        return titles;
    }

    /**
     * The application context, usable before start() creates the activity, for setting preferences
     * and providers ahead of launch.
     */
    private Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void startShowsTheScreenOnTheFilesTabAndBindsTheService() throws Exception {
        start();
        assertNotNull(activity.getSupportActionBar());
        assertEquals("Initializing", app.text(R.id.stateTV));
        assertFalse(activity.findViewById(R.id.startStopButton).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startStopButtonProgBar).getVisibility());
        assertEquals("Mode:\nKinematic", app.text(R.id.staticKinematicButton));
        // Five tabs. The pager opens on item 2, and the info button moves it to item 4.
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        ViewPager pager = activity.findViewById(R.id.viewPagerContainer);
        assertEquals(2, pager.getCurrentItem());
        activity.findViewById(R.id.infoFragmentButton).performClick();
        assertEquals(4, pager.getCurrentItem());
        // Fine location permission is the first one requested at start.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The service reports itself running, and its measurements listener exists right after
        // start.
        assertTrue(GNAndroidRawGNSSService.running);
        assertNotNull(app.service().getMeasurementsListener());
    }

    @Test
    public void startsWhenSharedStorageIsUnavailable() throws Exception {
        // An unknown external storage state must not block start: the state text and the
        // measurements listener still appear.
        ShadowEnvironment.setExternalStorageState("unknown");
        start();
        assertEquals("Initializing", app.text(R.id.stateTV));
        assertNotNull(app.service().getMeasurementsListener());
    }

    @Test
    public void turningThePhoneKeepsTheActivityAndItsTabs() throws Exception {
        start();
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        app.controller.configurationChange(turned);
        // Identity comparison: an orientation change keeps the same activity instance.
        assertTrue(app.controller.get() == activity);
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());

        // a change the manifest does not list, such as dark mode, recreates the activity
        app.controller.recreate();
        StartHost.settle(0);
        MainActivity recreated = app.controller.get();
        assertEquals(5, ((TabLayout) recreated.findViewById(R.id.tabs)).getTabCount());
        // The default station identifier is shown again in the recreated activity.
        assertEquals("EXMP", ((TextView) recreated.findViewById(R.id.stationIdentifier)).getText().toString());
    }

    @Test
    public void releaseNotesShowOncePerVersionAndGpsOffAsksForSettings() throws Exception {
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is disabled before start, which must raise the GPS is off dialog.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        List<String> titles = dialogTitles();
        assertTrue(titles.toString(), titles.contains("GPS is off"));
        // The release notes dialog appears exactly once. After it is confirmed with the positive
        // button, the second start adds none, so the count across both starts stays at 1.
        assertEquals(1, titles.stream().filter(t -> t.equals("What's new (1.0.0)")).count());
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (shadowOf((AlertDialog) dialog).getTitle().toString().startsWith("What's new")) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
        StartHost.settle(0);
        app.controller.pause().stop().destroy();
        start();
        assertEquals(1, dialogTitles().stream().filter(t -> t.equals("What's new (1.0.0)")).count());
    }

    @Test
    public void measurementEventsSetTheFixStateAndFeedTheListeners() throws Exception {
        start();
        ArrayList<HashSet<GnssMeasurement>> received = new ArrayList<>();
        // A listener that records each measurement set it receives. It is always enabled and has
        // no settings.
        app.service().registerListener(new GnssListener() {
            public void start() { }
            public void stop() { }
            public void reset() { }
            public boolean isEnabled() {
                return true;
            }
            public void onMeasurements(HashSet<GnssMeasurement> measurements, GnssMeasurementsEvent event) {
                received.add(measurements);
            }
            public GnssSettings getSettings() {
                return null;
            }
        });
        // Two events are not enough: 1.5 s later the state is still Initializing and the button is
        // disabled.
        app.deliver(0, 2);
        StartHost.settle(1500);
        assertEquals("Initializing", app.text(R.id.stateTV));
        assertFalse(activity.findViewById(R.id.startStopButton).isEnabled());
        // The third event makes the button enabled and the state Ready.
        app.deliver(2, 3);
        assertTrue(app.awaitReady().isEnabled());
        assertEquals("Ready", app.text(R.id.stateTV));
        assertEquals("Start Logging", app.text(R.id.startStopButton));
        assertEquals(3, received.size());
        // The listener received one set per event, and the third set holds 11 measurements.
        assertEquals(11, received.get(2).size());
        assertEquals(4, app.service().getMeasurementsListener().getLogger().getProfile().getRecords().size());
    }

    @Test
    public void startAndStopLoggingWriteThreeRinexFiles() throws Exception {
        // keepScreenOn is stored before start, so the window flag must be on while logging and off
        // after logging stops.
        context().getSharedPreferences(context().getString(R.string.general_options_sp_name), Context.MODE_PRIVATE)
                .edit().putBoolean("keepScreenOn", true).commit();
        start();
        app.deliver(0, 3);
        Button button = app.awaitReady();
        button.performClick();
        assertTrue(MainActivity.isLogging);
        // Polls up to 20 times at 50 ms intervals, about one second, for the state text to switch
        // to Logging.
        for (int i = 0; i < 20 && !app.text(R.id.stateTV).startsWith("Logging"); i++) {
            StartHost.settle(50);
        }
        // label padded to 9, one dot a second, then the duration
        assertTrue(app.text(R.id.stateTV), app.text(R.id.stateTV).matches("Logging  [ ·]{3} 0:00:0[0-9]"));
        assertTrue(keepsScreenOn());
        // Ten more events, from index 3 up to 12, must produce ten epoch markers in each file,
        // counted as the split parts minus one.
        app.deliver(3, 13);
        button.performClick();
        assertFalse(MainActivity.isLogging);
        assertFalse(keepsScreenOn());
        File root = activity.getExternalFilesDir(null);
        // Each filtering mode gets its own folder with exactly one session and one file, and the
        // same file name is checked for all three.
        for (String mode : new String[]{"BEST", "MORE", "CUSTOM"}) {
            File[] sessions = new File(root, "RINEX_STREAMER_" + mode + "_OBS").listFiles();
            assertEquals(1, sessions.length);
            File[] files = sessions[0].listFiles();
            assertEquals(1, files.length);
            assertEquals("EXMP347J.26o", files[0].getName());
            String rinex = new String(Files.readAllBytes(files[0].toPath()));
            assertTrue(rinex.startsWith("     3.04           OBSERVATION DATA"));
            assertTrue(rinex.contains("Filtering Mode: " + mode));
            assertEquals(10, rinex.split("\n> ").length - 1);
            // G02 lines appear in the BEST and MORE files but not in the CUSTOM one.
            assertEquals(!mode.equals("CUSTOM"), rinex.contains("\nG02  "));
        }
    }


    @Test
    public void modeButtonFlipsEveryStreamer() throws Exception {
        start();
        Button mode = activity.findViewById(R.id.staticKinematicButton);
        // One click switches all three streamers to static, and a second click returns them to
        // kinematic, checked here on the custom one.
        mode.performClick();
        StartHost.settle(0);
        assertEquals("Mode set to static", ShadowToast.getTextOfLatestToast());
        assertEquals("Mode:\nStatic", mode.getText().toString());
        assertFalse(activity.bestStreamer.getSettings().getKinematicMode());
        assertFalse(activity.moreStreamer.getSettings().getKinematicMode());
        assertFalse(activity.customStreamer.getSettings().getKinematicMode());
        mode.performClick();
        StartHost.settle(0);
        assertEquals("Mode:\nKinematic", mode.getText().toString());
        assertTrue(activity.customStreamer.getSettings().getKinematicMode());
    }

    @Test
    public void locationFixesReachTheCacheAndTheHeaderPosition() throws Exception {
        start();
        app.deliver(0, 3);
        // A fix from the first three events is already in LocationCache before logging starts.
        assertEquals(48.1371, LocationCache.gpsLatitude, 1e-9);
        assertEquals(11.5754, LocationCache.gpsLongitude, 1e-9);
        app.awaitReady().performClick();
        // Logging runs only over events 3 and 4, and the header must hold the ECEF conversion of
        // the cached fix at a height of 520 m.
        app.deliver(3, 5);
        activity.findViewById(R.id.startStopButton).performClick();
        GeoUtils.Xyz xyz = GeoUtils.toEcef(48.1371f, 11.5754f, 520f);
        File session = new File(activity.getExternalFilesDir(null), "RINEX_STREAMER_BEST_OBS").listFiles()[0];
        String rinex = new String(Files.readAllBytes(session.listFiles()[0].toPath()));
        // Locale.UK forces a point as the decimal separator. Each coordinate takes 14 characters
        // with 4 decimals, followed by the header label.
        assertTrue(rinex.contains(String.format(java.util.Locale.UK, "%14.4f%14.4f%14.4f", xyz.x, xyz.y, xyz.z)
                + "                  APPROX POSITION XYZ\n"));
    }

    @Test
    public void batteryDialogAtStartAndRatingPromptAfterTheTenthLongSession() throws Exception {
        // The session count starts at 8, so two long sessions take it to 10.
        context().getSharedPreferences(context().getString(R.string.general_options_sp_name), Context.MODE_PRIVATE)
                .edit().putInt("streamingSessionsCount", 8).commit();
        start();
        assertTrue(dialogTitles().toString(), dialogTitles().contains("Battery optimization detected"));
        app.deliver(0, 3);
        Button button = app.awaitReady();
        button.performClick();
        // elapsedSeconds is set to 301 before stopping, so the session counts as long without
        // waiting in real time.
        activity.elapsedSeconds = 301;
        button.performClick();
        StartHost.settle(0);
        // After the first long session the count is 9, and no rating prompt is shown.
        assertFalse(dialogTitles().contains("Rate RINEX Logger"));
        button.performClick();
        activity.elapsedSeconds = 301;
        button.performClick();
        StartHost.settle(0);
        // The second long session brings the count to 10 and shows the rating prompt.
        assertTrue(dialogTitles().toString(), dialogTitles().contains("Rate RINEX Logger"));
    }

    @Test
    public void apiProfileIsSavedWhenTheActivityEndsAndLoadedAgain() throws Exception {
        start();
        app.deliver(0, 3);
        app.awaitReady();
        // Destroying the activity writes api_profile.bin, and a new GnssApiProfileStore on that
        // folder reads the same 4 records back.
        app.controller.pause().stop().destroy();
        File saved = new File(activity.getExternalFilesDir(null), "api_profile.bin");
        assertTrue(saved.exists());
        assertEquals(4, new GnssApiProfileStore(saved.getParentFile(), null).getProfile().getRecords().size());
    }
}
