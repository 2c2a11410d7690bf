/*
 * Base activity for raw GNSS screens. onCreate fetches the LocationManager and, when the GPS
 * provider is off, shows a dialog whose button action opens the system location settings, while
 * creation of the screen carries on. Subclasses set gnssService and fill listeners.
 * registerListeners then hands each listener to the service, and startListeners and stopListeners
 * switch them all on or off in list order. onDestroy saves the profile store held by the service's
 * measurements listener.
 */
package de.jalneria.android.rawgnss.activities;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import stream.GnssListener;
import app.gnss.listener.GnssMeasurementsListener;
import app.gnss.measure.GnssApiProfileStore;
import app.util.DialogUtils;

import de.jalneria.android.rawgnss.services.GNAndroidRawGNSSService;

import gnss.StringIds;

import java.util.ArrayList;

public abstract class GNAndroidRawGnssActivity extends AppCompatActivity {

    protected LocationManager locationManager;
    protected GNAndroidRawGNSSService gnssService;
    /**
     * Static, so one value is shared by every instance of every subclass.
     */
    protected static boolean receiverReady;
    protected ArrayList<GnssListener> listeners = new ArrayList<>();

    /**
     * Needs gnssService to be set first; with a null service and a non-empty list, the first call
     * throws NullPointerException.
     */
    protected void registerListeners(){
        for(GnssListener l : listeners){
            gnssService.registerListener(l);
        }
    }
    protected void startListeners(){
        for(GnssListener l : listeners){
            l.start();
        }
    }
    protected void stopListeners(){
        for(GnssListener l : listeners){
            l.stop();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context=getApplicationContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Only the provider state is checked here; the dialog does not hold up onCreate, and
        // settings open only through the Runnable given as the dialog's button action.
        if (!gpsEnabled) {
            DialogUtils.showSimpleDialog(this,
                    getString(StringIds.gps_disabled_title),
                    getString(StringIds.gps_disabled_message),
                    getString(StringIds.open_settings),
                    new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves the profile store reached through the service. Every link in the chain may be
        // null, and each is checked, so a screen that never bound a service still finishes
        // cleanly.
        if(null!=gnssService){
            GnssMeasurementsListener ml = gnssService.getMeasurementsListener();
            if(null!=ml){
                GnssApiProfileStore gnssApiProfileStore = ml.getLogger();
                if(null!=gnssApiProfileStore){
                    gnssApiProfileStore.save();
                }
            }
        }
    }
}
