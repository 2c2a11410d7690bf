/*
 * Keeps app-level options such as screen handling, mock-location use, counters and the last known
 * position, each held in a field and persisted under a preference key. Loading happens once, in
 * the constructor, and only when both a context and a preference store are available. Setters
 * assign and then save through the PrefsBase helpers. setMock also drives the system
 * LocationManager, registering a test provider when the flag is turned on.
 */
package app.gnss.time;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;
import app.resources.PrefsBase;

public class MockLocationSettings extends PrefsBase {
    /**
     * Null when constructed without a context.
     */
    private LocationManager locationManager;
    private boolean mock, testPilotMode, forceDutyCyclingDisabling, showExceptionsInDialogs, keepScreenOn;
    private String latestUpdateNotificationAppVersion;
    private int streamingSessionsCount, streamingSessionsCount2, mockStreamIndex;
    private int ratingRejectCount;
    private float latestKnownPosLat, latestKnownPosLon, latestKnownPosAlt;
    private boolean customMeasurementFilteringMode, logPositionsToFiles;

    public MockLocationSettings(Context c, String name) {
        super(c, name);
        if (c != null) {
            locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        }
        // Skipped without a context or store, which leaves every field at its Java default,
        // including null for the version string.
        if (c != null && prefs != null) {
            loadSettings();
        }
    }

    /**
     * Registers a test provider under the network provider's name and enables it. The provider
     * reports that it requires network, satellite and cell, has no monetary cost, and supports
     * altitude, speed and bearing, with low power and coarse accuracy. Any failure, such as a
     * SecurityException when the app may not mock locations or a NullPointerException when
     * locationManager is null, is only printed.
     */
    private void setupTestProvider() {
        try {
            locationManager.addTestProvider(LocationManager.NETWORK_PROVIDER,
                    true, true, true, false, true,
                    true, true, Criteria.POWER_LOW, Criteria.ACCURACY_COARSE);
            locationManager.setTestProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void loadSettings() {
        forceDutyCyclingDisabling = prefs.getBoolean("forceDutyCyclingDisabling", false);
        showExceptionsInDialogs = prefs.getBoolean("showExceptionsInDialogs", false);
        testPilotMode = prefs.getBoolean("testPilotMode", false);
        keepScreenOn = prefs.getBoolean("keepScreenOn", false);
        // Goes through setMock rather than assigning the field. Loading therefore registers the
        // test provider when the stored flag is true and writes the flag back to the store.
        setMock(prefs.getBoolean("mock", false));
        mockStreamIndex = prefs.getInt("mockStreamIndex", 0);
        latestUpdateNotificationAppVersion = prefs.getString("latestUpdateNotificationAppVersion", "1.0");
        // The key name differs from the field name; keep the key as is when renaming the field, or
        // stored values are lost.
        customMeasurementFilteringMode = prefs.getBoolean("enableCustomMeasurementFilteringMode", false);
        // Positions are stored as floats. Near latitude 45 one float step is about 3.8e-6 degrees,
        // roughly 0.4 m.
        latestKnownPosLat = prefs.getFloat("latestKnownPosLat", 0.0f);
        latestKnownPosLon = prefs.getFloat("latestKnownPosLon", 0.0f);
        latestKnownPosAlt = prefs.getFloat("latestKnownPosAlt", 0.0f);


        logPositionsToFiles = prefs.getBoolean("logPositionsToFiles", true);
        streamingSessionsCount = prefs.getInt("streamingSessionsCount", 0);
        streamingSessionsCount2 = prefs.getInt("streamingSessionsCount2", 0);
        ratingRejectCount = prefs.getInt("ratingRejectCount", 0);
    }

    public void setKeepScreenOn(boolean keepScreenOnBkg) {
        keepScreenOn = keepScreenOnBkg;
        saveBoolean("keepScreenOn", keepScreenOnBkg);
    }

    public void setLatestKnownPosAlt(float latestKnownPosAltBkg) {
        latestKnownPosAlt = latestKnownPosAltBkg;
        saveFloat("latestKnownPosAlt", latestKnownPosAltBkg);
    }

    public void setLatestKnownPosLat(float latestKnownPosLatBkg) {
        latestKnownPosLat = latestKnownPosLatBkg;
        saveFloat("latestKnownPosLat", latestKnownPosLatBkg);
    }

    public void setLatestKnownPosLon(float latestKnownPosLonBkg) {
        latestKnownPosLon = latestKnownPosLonBkg;
        saveFloat("latestKnownPosLon", latestKnownPosLonBkg);
    }

    public void setLatestUpdateNotificationAppVersion(String latestUpdateNotificationAppVersionBkg) {
        latestUpdateNotificationAppVersion = latestUpdateNotificationAppVersionBkg;
        saveString("latestUpdateNotificationAppVersion", latestUpdateNotificationAppVersionBkg);
    }

    public void setMock(boolean mockBkg) {
        mock = mockBkg;
        if (mock) {
            setupTestProvider();
        } else {
            disableMockProvider();
        }
        saveBoolean("mock", mockBkg);
    }

    public void setStreamingSessionsCount(int streamingSessionsCountBkg) {
        streamingSessionsCount = streamingSessionsCountBkg;
        saveInt("streamingSessionsCount", streamingSessionsCountBkg);
    }

    public void setTestPilotMode(boolean testPilotModeBkg) {
        testPilotMode = testPilotModeBkg;
        saveBoolean("testPilotMode", testPilotModeBkg);
    }

    private void disableMockProvider() {
    }

    public float getLatestKnownPosAlt() {
        return latestKnownPosAlt;
    }

    public float getLatestKnownPosLat() {
        return latestKnownPosLat;
    }

    public float getLatestKnownPosLon() {
        return latestKnownPosLon;
    }

    public String getLatestUpdateNotificationAppVersion() {
        return latestUpdateNotificationAppVersion;
    }

    public int getStreamingSessionsCount() {
        return streamingSessionsCount;
    }

    public boolean getKeepScreenOn(){
        return keepScreenOn;
    }
}
