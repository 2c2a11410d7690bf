/*
 * Runs the app's main screen: a five-page tabbed UI that drives a bound foreground GNSS service
 * and three RINEX streamers, each built from its own RinexSettings. onCreate builds the three
 * settings objects, the views, fragments and output folder, then asks for permissions. The
 * permission result starts and binds the service, and onServiceConnected initializes it, starts
 * it, requests location updates, creates the streamers and registers them. Service callbacks post
 * measurements to the visible page and flip the shared static receiverReady flag, which gates the
 * start/stop button. While the static isLogging flag is true, a worker thread ticks elapsedSeconds
 * and refreshes the status line.
 */
package de.jalneria.android.rinexlogger;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.GnssMeasurementsEvent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.jalneria.android.rawgnss.activities.GNAndroidRawGnssActivity;
import de.jalneria.android.rawgnss.rtcm.GNAndroidRawGnssEpoch2JalneriaRtcmMsms;
import de.jalneria.android.rawgnss.services.GNAndroidRawGNSSService;
import de.jalneria.rinexlogger.R;

import app.gnss.time.MockLocationSettings;
import app.gnss.time.RinexSettings;
import gnss.LocationCache;
import gnss.MeasurementCallback;
import gnss.RinexWriter;
import app.gnss.listener.MeasurementsCallback;
import app.logs.LogFragment;
import app.gnss.measure.GnssApiProfile;
import app.gnss.measure.GnssApiProfileStore;
import app.settings.FileManagerFragment;
import app.settings.InfoFragment;
import app.settings.SettingsFragment;
import stream.GnssListener;
import stream.RinexStreamer;
import app.gnss.ui.MeasurementsFragment;
import app.gnss.ui.SkyViewFragment;
import app.util.DialogUtils;
import app.util.EmailIntent;
import app.util.NumberUtils;

import java.io.File;
import java.util.HashSet;

public class MainActivity extends GNAndroidRawGnssActivity  {

    /**
     * When true, onCreate points the debug output of the epoch message converter at a log fragment
     * writing into outputDir; with the value false no such log is created.
     */
    private boolean debugRtcmLog = false;
    /**
     * Same as above, but for RinexWriter.output; both debug logs are off while these stay false.
     */
    private boolean debugRinexLog = false;
    /**
     * Static so any code can read the current mode; onCreate seeds it from bestObsConfig, and the
     * mode button flips it and copies it into each registered listener's settings.
     */
    public static boolean kinematicMode;
    /**
     * Used both for the start/stop button text and as the prefix of the running status line built
     * by formatStatus.
     */
    private static String loggingLabel = "Logging";
    private SettingsFragment settingsFragment;
    private SkyViewFragment monitorFragment;
    private FileManagerFragment filesFragment;
    Button startStopButton;
    Button staticKinematicButton;
    boolean serviceBound;
    File outputDir;
    TextView stateTextView;
    ProgressBar progressBar;
    /**
     * Each streamer is tied to one of the three RinexSettings; they stay null until
     * createStreamers runs after the service connects.
     */
    RinexStreamer bestStreamer, moreStreamer, customStreamer;
    /**
     * Overwritten only on API 28 and above in createStreamers; on older devices both strings stay
     * "Unknown" and are passed on as-is.
     */
    String gnssYearOfHardware = "Unknown";
    String gnssHardwareModel = "Unknown";
    /**
     * Static flag read by the timer thread and the UI; toggleLogging sets it to true before
     * startLogging so the timer loop does not exit at once.
     */
    public static boolean isLogging;
    /**
     * Reset to 0 by startLogging and incremented by the timer thread after each sleep; it drives
     * the dot animation, the shown duration and the 300-second rating threshold in stopLogging.
     */
    int elapsedSeconds = 0;
    // Refreshes the status line once per second while logging
    Runnable elapsedTimer = new Runnable() {

        @Override
        public void run() {

            // Polls the static flag once per pass; if stopLogging clears it during the sleep, the
            // counter still advances once more before the loop ends.
            while (isLogging) {

                // The loop runs on a worker thread, so the view update has to be posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStateText();
                    }
                });

                // An interrupt is swallowed and the loop goes on, so only clearing isLogging stops
                // this thread.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // The increment comes after the first refresh, so the status line first shows 0
                // seconds and then 1, 2, … about once per second.
                elapsedSeconds++;
            }
        }
    };


    /**
     * Profile updates may arrive off the UI thread; they are posted there and dropped while
     * measurementsFragment is still null, which lasts until the first onResume.
     */
    GnssApiProfileStore.ProfileUpdateListener profileListener = new GnssApiProfileStore.ProfileUpdateListener() {
        @Override
        public void onProfileUpdated(GnssApiProfile model) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (measurementsFragment != null)
                        measurementsFragment.setModel(model);

                }
            });
        }
    };

    /**
     * Maps pages 0 to 4 to the fragment fields, returning whatever each field holds when the pager
     * asks. Four of them are assigned later in onCreate and the measurements page in onResume.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Must match the five cases in getItem; onCreate also uses it as the offscreen page limit,
         * which keeps every page alive.
         */
        int TABS = 5;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return monitorFragment;
                case 1:
                    return measurementsFragment;
                case 2:
                    return filesFragment;
                case 3:
                    return settingsFragment;
                case 4:
                    return infoFragment;
                // Positions outside 0 to 4 fall back to the sky view page.
                default:
                    return monitorFragment;
            }
        }

        @Override
        public int getCount() {
            return TABS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only positions 0 to 3 get a title; position 4 returns null, so the info tab has no
            // label. onCreate also shrinks that tab to zero weight and opens it from a separate
            // button.
            switch (position) {
                case 0:
                    return getResources().getString(R.string.monitorFragmentLabel);

                case 1:
                    return getResources().getString(R.string.measurementsFragmentLabel);
                case 3:
                    return getResources().getString(R.string.settingsFragmentLabel);
                case 2:
                    return getResources().getString(R.string.files);
            }
            return null;
        }
    }

    private SectionsPagerAdapter pagerAdapter;
    private MeasurementsFragment measurementsFragment;
    private InfoFragment infoFragment;

    private ViewPager viewPager;


    MockLocationSettings mockSettings;

    /**
     * Each event goes only to the page currently shown: the sky view at index 0 or the
     * measurements page at index 1. Other pages get nothing from this callback.
     */
    MeasurementsCallback measurementsCallback = new MeasurementsCallback() {

        @Override
        public void onMeasurements(GnssMeasurementsEvent event, GnssApiProfile model) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Logs the index of the current page for every measurement event.
                    Log.i("mvp1332", viewPager.getCurrentItem() + "");

                    if (viewPager.getCurrentItem() == 0) {
                        monitorFragment.updateMeasurements(event, model, bestObsConfig, gnssHardwareModel, gnssYearOfHardware);
                    }

                    if (viewPager.getCurrentItem() == 1) {
                        measurementsFragment.setModel(model);
                    }
                }
            });
        }

        // Clears the shared flag before posting the UI change, so a start press racing with the
        // loss is already refused by toggleLogging.
        @Override
        public void onFixLost() {
            GNAndroidRawGnssActivity.receiverReady = false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stateTextView.setText(getString(R.string.initializing));
                    updateStartStopButton();
                }
            });
        }

        @Override
        public void onFixAcquired() {
            // The flag is set at once, but the "ready" text and button refresh wait 1200 ms on a
            // separate thread before being posted to the UI thread.
            GNAndroidRawGnssActivity.receiverReady = true;

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Thread.sleep(1200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stateTextView.setText(getString(R.string.ready));
                                                    updateStartStopButton();
                        }
                    });
                }
            }).start();

        }

        @Override
        public void onStatusChanged(int status) {
        }

        @Override
        public void onMessage(String message) {
        }

        // Errors are only printed, through logException.
        @Override
        public void onError(Exception error) {
            logException(error);

        }
    };


    /**
     * Service messages go to logcat; errors are printed; state changes are ignored.
     */
    GNAndroidRawGNSSService.ServiceCallback serviceCallback = new GNAndroidRawGNSSService.ServiceCallback() {

        @Override
        public void onMessage(String s) {
            Log.i("basicLog", s);
        }

        @Override
        public void onError(Exception e) {
            logException(e);
        }

        @Override
        public void onServiceStateChanged(String s) {
        }

        @Override
        public void onBatteryOptimizationDetected() {

            // Of the three actions handed to the dialog, the first two are empty, so only the last
            // one, the whitelist button, does anything.
            DialogUtils.showDialog(MainActivity.this,
                    getString(R.string.battery_optimization_detected),
                    getString(R.string.battery_opt_detected_dialog_test),
                    false,
                    true,
                    new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, getString(R.string.ignore),
                    new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, null,
                    null,
                    getString(R.string.bat_opt_whitelist_button_text),
                    new Runnable() {

                        @Override
                        public void run() {

                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            // NEW_TASK lets the settings screen be started from a callback context
                            // as well as from this activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivity(intent);
                        }
                    });
        }
    };


    /**
     * Every fix is first saved as floats in mockSettings as the latest known position, then copied
     * as doubles into the LocationCache slot for its provider. Providers other than gps, fused and
     * network change only the float copy.
     */
    LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            // The float cast keeps about seven significant digits; for example, a latitude near
            // 52° is stored in steps of 2^-18 ≈ 3.8e-6 degrees.
            mockSettings.setLatestKnownPosLat((float) location.getLatitude());
            mockSettings.setLatestKnownPosLon((float) location.getLongitude());
            mockSettings.setLatestKnownPosAlt((float) location.getAltitude());

            String provider = location.getProvider();

            // A switch on a String throws NullPointerException if getProvider() returns null,
            // after the float values above were already saved.
            switch (provider) {
                case "gps":
                    LocationCache.setGpsLatitude(location.getLatitude());
                    Log.i("loctest", "b location.getLatitude()=" + location.getLatitude());
                    LocationCache.setGpsLongitude(location.getLongitude());
                    LocationCache.setGpsAltitude(location.getAltitude());

                    // The posted runnables have empty bodies, so the UI does not change for any
                    // provider.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    break;
                case "fused":
                    Log.i("loctest", "b location.getLatitude()=" + location.getLatitude());
                    LocationCache.setFusedLatitude(location.getLatitude());
                    LocationCache.setFusedLongitude(location.getLongitude());
                    LocationCache.setFusedAltitude(location.getAltitude());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    break;
                case "network":
                    LocationCache.setNetworkLatitude(location.getLatitude());
                    LocationCache.setNetworkLongitude(location.getLongitude());
                    LocationCache.setNetworkAltitude(location.getAltitude());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };


    /**
     * The cleanup steps share one try block, so an exception in one, for example from
     * unbindService when no binding exists, skips the ones after it, including the resets of
     * serviceBound and isLogging.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            mockSettings.setTestPilotMode(false);

            // Stops the streamers and resets the UI and screen flag before the service connection
            // is torn down.
            stopLogging();

            unbindService(serviceConnection);
            gnssService.stopSelf();
            serviceBound = false;
            isLogging = false;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The order in onServiceConnected matters: gnssService must be assigned before initialize and
     * createStreamers, which calls gnssService.getDeviceInfo(). The streamers must exist before
     * registerListeners hands them to the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            GNAndroidRawGNSSService.ServiceBinder serviceBinder = (GNAndroidRawGNSSService.ServiceBinder) service;
            gnssService = serviceBinder.getService();


            serviceBound = true;


            // bestObsConfig is also passed to the service, alongside the callbacks, the location
            // manager, the output folder and the app version string.
            gnssService.initialize(serviceCallback,
                    measurementsCallback,
                    locationManager, outputDir,
                    getString(R.string.rinexLoggerVersion),
                    profileListener,
                    bestObsConfig
                    );

            gnssService.start();

            gnssService.requestLocationUpdates(locationListener, true, false, false);
            createStreamers();

            registerListeners();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    MeasurementCallback primaryListener = new MeasurementCallback() {
        @Override
        public void onMeasurement(int number, byte code, long time) {

        }
    };

    MeasurementCallback secondaryListener = new MeasurementCallback() {
        @Override
        public void onMeasurement(int number, byte code, long time) {

        }
    };
    TabLayout tabLayout;

    /**
     * The three configurations are built in createStreamerConfigs and read by the streamers, the
     * settings page and the files page.
     */
    RinexSettings bestObsConfig;
    RinexSettings moreObsConfig;
    RinexSettings customObsConfig;


    /**
     * All three configurations get the same time options: full-bias update mode, epoch rounding to
     * 7 sub-second decimal digits, and both phase bias-difference options. They differ only in
     * their store key and filtering mode byte (4, 5, 6). Must run before anything reads the
     * configs.
     */
    protected void createStreamerConfigs() {

        String model = Build.MODEL;

        boolean isPixel4 = false;

        // Matches four spellings of a model name against Build.MODEL; the result stays in a local
        // variable.
        if (model.contains("Pixel 4") || model.contains("Pixel4") || model.contains("pixel 4") ||
                model.contains("pixel4")) {
            isPixel4 = true;

        }

        bestObsConfig = new RinexSettings(this, "RINEX_STREAMER_BEST_OBS", Build.VERSION.SDK_INT, false);
        bestObsConfig.setUpdateFullBiasNanosMode(true);
        bestObsConfig.setRoundEpochTime(true);
        bestObsConfig.setSubSecondDecimalDigitToRoundEpochTimeTo(7);
        bestObsConfig.setConsiderFloatBNDifferenceInPhaseMeasurements(true);
        bestObsConfig.setConsiderFullBNDifferenceInPhaseMeasurements(true);
        bestObsConfig.setFilteringMode((byte)4);

        moreObsConfig = new RinexSettings(this, "RINEX_STREAMER_MORE_OBS", Build.VERSION.SDK_INT, false);
        moreObsConfig.setUpdateFullBiasNanosMode(true);
        moreObsConfig.setRoundEpochTime(true);
        moreObsConfig.setSubSecondDecimalDigitToRoundEpochTimeTo(7);
        moreObsConfig.setConsiderFloatBNDifferenceInPhaseMeasurements(true);
        moreObsConfig.setConsiderFullBNDifferenceInPhaseMeasurements(true);
        moreObsConfig.setFilteringMode((byte)5);

        customObsConfig = new RinexSettings(this, "RINEX_STREAMER_CUSTOM_OBS", Build.VERSION.SDK_INT, false);
        customObsConfig.setUpdateFullBiasNanosMode(true);
        customObsConfig.setRoundEpochTime(true);
        customObsConfig.setSubSecondDecimalDigitToRoundEpochTimeTo(7);
        customObsConfig.setConsiderFloatBNDifferenceInPhaseMeasurements(true);
        customObsConfig.setConsiderFullBNDifferenceInPhaseMeasurements(true);
        customObsConfig.setFilteringMode((byte)6);

    }

    /**
     * Called from onServiceConnected, so gnssService is set. The hardware name and year are read
     * only on API 28 (P) and above, where LocationManager offers them. Each call creates three new
     * streamers and adds them to listeners.
     */
    protected void createStreamers() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            gnssHardwareModel = ((LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).getGnssHardwareModelName();
            gnssYearOfHardware = String.valueOf(((LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).getGnssYearOfHardware());
        }

        // All three streamers share the context, callback, output folder, service, mockSettings,
        // device info, hardware model and version string, and differ only in their RinexSettings.
        bestStreamer = new RinexStreamer(getApplicationContext(), bestObsConfig,serviceCallback,null,outputDir, gnssService, mockSettings, gnssService.getDeviceInfo(), gnssHardwareModel, getApplicationContext().getString(R.string.rinexLoggerVersion));
        moreStreamer = new RinexStreamer(getApplicationContext(), moreObsConfig,serviceCallback,null,outputDir, gnssService, mockSettings, gnssService.getDeviceInfo(), gnssHardwareModel, getApplicationContext().getString(R.string.rinexLoggerVersion));
        customStreamer = new RinexStreamer(getApplicationContext(), customObsConfig,serviceCallback,null,outputDir, gnssService, mockSettings, gnssService.getDeviceInfo(), gnssHardwareModel, getApplicationContext().getString(R.string.rinexLoggerVersion));
        listeners.add(bestStreamer);
        listeners.add(moreStreamer);
        listeners.add(customStreamer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are built below from this activity's settings and updated through its
        // fields, so fragments kept in a saved state are not brought back.
        super.onCreate(null);

        // Views must be inflated before the findViewById calls below.
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Builds the configs first, because kinematicMode, the fragments and the streamers all
        // read them.
        createStreamerConfigs();
        // Only bestObsConfig seeds the mode; the other two configs are aligned with it only when
        // the mode button is pressed.
        kinematicMode = bestObsConfig.getKinematicMode();

        stateTextView = findViewById(R.id.stateTV);
        // receiverReady is normally false at this point, so the status line starts as
        // "initializing".
        updateStateText();

        progressBar = findViewById(R.id.startStopButtonProgBar);
        startStopButton = findViewById(R.id.startStopButton);

        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles first so the button text reflects the new isLogging value.
                toggleLogging();
                updateStartStopButton();
            }
        });

        startStopButton.setBackground(getDrawable(R.drawable.button_background_selector));
        startStopButton.setStateListAnimator(null);

        updateStartStopButton();

        staticKinematicButton = findViewById(R.id.staticKinematicButton);

        staticKinematicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The streamers are added to listeners in createStreamers, so a press before the
                // service connects flips only the static flag, and the configs keep their old
                // mode.
                if (kinematicMode) {
                    MainActivity.kinematicMode = false;

                    for (GnssListener listener: listeners) {
                        listener.getSettings().setKinematicMode(false);
                    }
                    DialogUtils.showToast(MainActivity.this, getString(R.string.mode_set_to_static));
                }
                else {
                    MainActivity.kinematicMode = true;

                    for (GnssListener listener: listeners) {
                        listener.getSettings().setKinematicMode(true);
                    }
                    DialogUtils.showToast(MainActivity.this, getString(R.string.mode_set_to_kinematic));
                }

                updateModeButton();
            }
        });

        staticKinematicButton.setBackground(getDrawable(R.drawable.button_background_selector));
        staticKinematicButton.setStateListAnimator(null);

        updateModeButton();


        // The result arrives in onRequestPermissionsResult, which starts the GNSS service; request
        // code 1248 is not checked there.
        requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.FOREGROUND_SERVICE}, 1248);


        // mockSettings is created only here, after the listeners above that use it are set up; the
        // location listener and onDestroy use it later.
        mockSettings = new MockLocationSettings(this, getString(R.string.general_options_sp_name));

        // Show the release notes once per new app version
        if (!mockSettings.getLatestUpdateNotificationAppVersion().equals(getString(R.string.rinexLoggerVersion))) {

            Runnable updateRunnable = new Runnable() {

                @Override
                public void run() {

                    // The version is saved only inside the runnable handed to the dialog, so the
                    // notes keep appearing on launch until that runnable runs.
                    mockSettings.setLatestUpdateNotificationAppVersion(getString(R.string.rinexLoggerVersion));

                }
            };


            DialogUtils.showDialog(MainActivity.this, getString(R.string.new_update) + " (" + getString(R.string.rinexLoggerVersion) + ")", getString(R.string.releaseNotes), true, true,
                    null,
                    null,
                    null,
                    null,
                    null,
                    getString(R.string.cool),
                    updateRunnable
            );
        }




        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.viewPagerContainer);
        viewPager.setAdapter(pagerAdapter);

        // An offscreen limit equal to the page count keeps all five fragments alive, so switching
        // tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());


        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // The fifth tab gets no share of the tab strip width; it is opened via the info button
        View tab = ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(4);
        // getChildAt(0) is the tab strip inside TabLayout, and child 4 of it is the info tab;
        // setting its weight to 0 gives the other four tabs the full width.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tab.getLayoutParams();
        layoutParams.weight = 0;
        tab.setLayoutParams(layoutParams);

        // The app opens on the files page (index 2).
        viewPager.setCurrentItem(2);

        HashSet<RinexSettings> obsConfigs = new HashSet<RinexSettings>();
        obsConfigs.add(bestObsConfig);
        obsConfigs.add(moreObsConfig);
        obsConfigs.add(customObsConfig);

        // On a new activity instance these fields start null, so each fragment is created once
        // here with the configs and settings built above.
        if (settingsFragment == null)
            settingsFragment = new SettingsFragment(obsConfigs, mockSettings);

        if (filesFragment == null)
            filesFragment = new FileManagerFragment(bestObsConfig, moreObsConfig, customObsConfig);

        if (monitorFragment == null)
            monitorFragment = new SkyViewFragment(getString(R.string.app_name));

        if (infoFragment == null)
            infoFragment = new InfoFragment();


        // getExternalFilesDir(null) may return null when shared storage is unavailable. The
        // mkdirs() call only creates the folder when it is there and missing.
        outputDir = getApplicationContext().getExternalFilesDir(null);

        if (outputDir != null && !outputDir.exists())
            outputDir.mkdirs();

        // Needs outputDir, so it comes after the folder is resolved.
        if (debugRtcmLog)
            GNAndroidRawGnssEpoch2JalneriaRtcmMsms.rtcmDebugLogFragment = new LogFragment(this, "rtcm_streamer_debug", " --- ", null, null, outputDir);

        if (debugRinexLog)
            RinexWriter.output = new LogFragment(this, "rinex_streamer_debug", " --- ", null, null, outputDir);



        ImageButton infoFragmentButton = findViewById(R.id.infoFragmentButton);

        // The zero-width info tab is reached only through this button, which selects page 4.
        infoFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(4);
            }
        });
    }

    /**
     * Moves the task to the background instead of finishing, so the activity, the bound service
     * and any running session keep going.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Returning false means the inflated menu is not shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Two permissions were requested, so index 1 is read when the first one is granted, and the
     * value is discarded. The service is started whether or not permissions were granted. Any
     * exception is printed, and the start below is then skipped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int i = grantResults[1];
            }

            if (!GNAndroidRawGNSSService.running) {
                startGnssService();
            }

        } catch (Exception ex) {
            logException(ex);
        }
    }


    /**
     * On API 26 (O) and above the service is started as a foreground service, then bound with
     * auto-create; the binding leads to onServiceConnected, where setup continues.
     */
    private void startGnssService() {

        tabLayout.setSelected(false);
        Intent gnssServiceIntent = new Intent(this, GNAndroidRawGNSSService.class);
        gnssServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(gnssServiceIntent);
        else
            startService(gnssServiceIntent);

        bindService(new Intent(this, GNAndroidRawGNSSService.class), serviceConnection, Context.BIND_AUTO_CREATE |
                Context.BIND_IMPORTANT);
    }

    /**
     * The pager size is read and logged; before the first layout pass these values can be 0.
     */
    @Override
    protected void onResume() {
        super.onResume();

        final int viewPagerWidth = findViewById(R.id.viewPagerContainer).getWidth();
        final int viewPagerHeight = findViewById(R.id.viewPagerContainer).getHeight();
        final int viewPagerWidthMeasured = findViewById(R.id.viewPagerContainer).getMeasuredWidth();
        final int viewPagerHeightMeasured = findViewById(R.id.viewPagerContainer).getMeasuredHeight();


        Log.i("hwtest3", viewPagerHeight + " " + viewPagerHeightMeasured + " " + viewPagerWidth + " " + viewPagerWidthMeasured);

        // The measurements page is created on the first resume, after the adapter set up in
        // onCreate, so until then the profile listener skips it.
        if (measurementsFragment == null)
            measurementsFragment = new MeasurementsFragment();
    }


    /**
     * Exceptions are only printed, with no UI feedback.
     */
    private void logException(Exception ex) {
        ex.printStackTrace();
    }

    /**
     * Expects isLogging to already be true, because the timer loop checks it right away. The
     * counter is reset before the thread starts so the new session counts from 0. The session
     * count is increased for the rating prompt in stopLogging.
     */
    private void startLogging() {

        if (mockSettings.getKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        elapsedSeconds = 0;
         new Thread(elapsedTimer).start();

        mockSettings.setStreamingSessionsCount(mockSettings.getStreamingSessionsCount() + 1);

        // startLogging starts the streamers, and stopLogging stops them.
        startListeners();
    }


    private String formatStatus(String str) {

        // Left-aligns the label in 9 characters, e.g. "Logging" (7 chars) becomes "Logging" plus
        // two spaces, so the dots stay in a fixed column.
        str = String.format("%-9s", str);

        // Animated dots, one more each second
        switch (elapsedSeconds%4) {
            case 0:
                str = str + "   ";
                break;
            case 1:
                str = str + "·  ";
                break;
            case 2:
                str = str + "·· ";
                break;
            case 3:
                str = str + "···";
                break;
        }

        // For elapsedSeconds = 6: 6 % 4 = 2 gives "·· ", so the result is the padded label, "·· ",
        // a space and the formatted duration of 6 seconds.
        str = str + " " + NumberUtils.formatDuration(elapsedSeconds);

        return str;
    }

    /**
     * Clears the flag first so the timer thread ends, then stops the streamers, shows the final
     * duration next to "ready" and allows the screen to turn off again.
     */
    private void stopLogging() {
        isLogging = false;

        stopListeners();

        stateTextView.setText(formatStatus(getString(R.string.ready)));

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Ask for a rating after longer sessions, on selected session counts only
        if (elapsedSeconds > 300) {
            String title = getString(R.string.rate) + " " + getString(R.string.app_name);
            String headline = getString(R.string.rateDialogHead);
            String message = getString(R.string.rateDialogTale);
            String negativeText = getString(R.string.send_feedback);
            String neutralText = getString(R.string.not_now);
            String positiveText = getString(R.string.rate);


            Runnable positiveRunnable = new Runnable() {

                @Override
                public void run() {

                    try {
                        // A failure to start the store page is only printed, so the dialog action
                        // does nothing.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            Runnable negativeRunnable = new Runnable() {

                @Override
                public void run() {
                    EmailIntent.sendEmail(getString(R.string.rinexLoggerFeedbackBody),
                            getString(R.string.rinexLoggerFeedbackTitle),
                            getString(R.string.jalneriaAndroidEmailAdress),
                            getString(R.string.send_Email_via),
                            MainActivity.this);
                }
            };


            int sessionsCount = mockSettings.getStreamingSessionsCount();

            if (sessionsCount == 10 || sessionsCount == 18  || sessionsCount == 28 || sessionsCount == 50 || sessionsCount == 85)
                DialogUtils.showRatingDialog(this, title, headline, message, neutralText, null, positiveText, positiveRunnable, negativeText, negativeRunnable);
        }
    }

    /**
     * A start is refused with a toast until the receiver reports a fix; the flag is set before
     * startLogging so the timer loop runs.
     */
    private void toggleLogging () {

        if (isLogging) {
            stopLogging();
            isLogging = false;
        } else {

            if (GNAndroidRawGnssActivity.receiverReady) {
                isLogging = true;
                startLogging();
            } else
                DialogUtils.showToast(this, getString(R.string.please_wait_for_receiver_initialization_to_complete));

        }

    }


    /**
     * With no fix, the button is disabled and shows only the spinner. With a fix, it shows start
     * or stop, and on the idle path the file list is refreshed so a just-closed log file appears.
     */
    private void updateStartStopButton() {

        if (receiverReady) {

            startStopButton.setEnabled(true);

            progressBar.setVisibility(View.GONE);

            if (!isLogging) {
                if (filesFragment != null)
                    filesFragment.refreshFileList();

                startStopButton.setText(getString(R.string.start) + " "  + loggingLabel);
            }
            else
                startStopButton.setText(getString(R.string.stop) + " " + loggingLabel);
        } else {
            startStopButton.setEnabled(false);

            progressBar.setVisibility(View.VISIBLE);

            startStopButton.setText("");
        }
    }



    private void updateStateText () {
    // Picks one of three texts: "initializing" without a fix; "ready" after a 1.5 s delay when
    // idle before any session; otherwise the animated label with the elapsed time.
    if (!receiverReady) {
        stateTextView.setText(getString(R.string.initializing));
    }
    else {

        if (!isLogging) {
            // elapsedSeconds stays 0 only until a session has ticked; after one, the idle status
            // keeps showing the last session's duration.
            if (elapsedSeconds == 0) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stateTextView.setText(getString(R.string.ready));
                            }
                        });
                    }
                }).start();

            }
            else
                stateTextView.setText(formatStatus(loggingLabel));
        }
        else {
            stateTextView.setText(formatStatus(loggingLabel));
        }

    }

}


    /**
     * Shows the mode on two lines, the mode caption above the kinematic or static label, matching
     * the static kinematicMode flag.
     */
    private void updateModeButton () {
        if (kinematicMode)
            staticKinematicButton.setText(getString(R.string.mode_doublepoint) + "\n" + getString(R.string.kinematic));
        else
            staticKinematicButton.setText(getString(R.string.mode_doublepoint) + "\n" + getString(R.string.static_str));
    }

    /**
     * Only the superclass work is done on start and stop.
     */
    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();


    }
}
