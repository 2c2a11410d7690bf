/*
 * A bound foreground service: a client binds, gets the instance through ServiceBinder.getService,
 * calls initialize with its callbacks, LocationManager and output settings, then calls start to
 * post the notification and register for measurements. initialize must run before start,
 * requestLocationUpdates, registerListener and onStaleGlonassMeasurement, since they use the
 * fields it sets. onDestroy unregisters only if initialize created a listener, and the static
 * running flag is shared by the whole process.
 */
package de.jalneria.android.rawgnss.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import app.gnss.listener.GnssMeasurementsListener;
import app.gnss.listener.MeasurementsCallback;
import app.gnss.measure.GnssApiProfileStore;
import app.gnss.time.RinexSettings;
import app.resources.ErrorCallback;
import de.jalneria.rinexlogger.R;
import stream.GnssListener;

import java.io.File;

/**
 * Foreground service that receives the raw GNSS measurements from the LocationManager and hands
 * them to its GnssMeasurementsListener.
 */
public class GNAndroidRawGNSSService extends Service {

    /**
     * startForeground rejects a notification ID of 0.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Used both to create the channel and to build the notification, so the two always match.
     */
    private static final String CHANNEL_ID = "gnss_service";

    /**
     * True from onCreate to onDestroy.
     */
    public static boolean running;

    private final IBinder binder = new ServiceBinder();
    /**
     * These four fields stay null until initialize runs.
     */
    private ServiceCallback callback;
    private LocationManager locationManager;
    private GnssMeasurementsListener measurementsListener;
    private String appVersion;

    public class ServiceBinder extends Binder {
        public GNAndroidRawGNSSService getService() {
            return GNAndroidRawGNSSService.this;
        }
    }

    public interface ServiceCallback extends ErrorCallback {

        void onServiceStateChanged(String state);

        void onBatteryOptimizationDetected();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void initialize(ServiceCallback serviceCallback, MeasurementsCallback measurementsCallback, LocationManager locationManager,
                           File outputDir, String appVersion, GnssApiProfileStore.ProfileUpdateListener profileListener, RinexSettings settings) {
        this.callback = serviceCallback;
        this.locationManager = locationManager;
        this.appVersion = appVersion;
        // The listener is created here rather than in start, so clients can add listeners to it
        // before start is called.
        measurementsListener = new GnssMeasurementsListener(this, measurementsCallback, outputDir, profileListener, settings);
    }

    /**
     * Goes to the foreground and registers for GNSS measurement events.
     */
    public void start() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Creating a channel whose ID already exists makes no second channel.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(appVersion)
                .build();
        // The service is promoted to the foreground before measurements are registered, and each
        // step is reported to the callback in that order.
        startForeground(NOTIFICATION_ID, notification);
        callback.onServiceStateChanged("foreground");

        // Measurement events arrive on the main thread.
        locationManager.registerGnssMeasurementsCallback(measurementsListener, new Handler(Looper.getMainLooper()));
        callback.onServiceStateChanged("registered");

        // Only a notice: when the app is not exempt from battery optimization the callback is
        // told, and start carries on.
        if (!getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName())) {
            callback.onBatteryOptimizationDetected();
        }
    }

    /**
     * Asks each named provider that exists for fixes.
     */
    public void requestLocationUpdates(LocationListener listener, boolean gps, boolean fused, boolean network) {
        // providers and wanted are parallel arrays: index i pairs a provider with its flag.
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER};
        boolean[] wanted = {gps, fused, network};
        for (int i = 0; i < providers.length; i++) {
            // Only providers the device has are requested, since requestLocationUpdates throws
            // IllegalArgumentException for an unknown provider.
            if (wanted[i] && locationManager.getAllProviders().contains(providers[i])) {
                // Updates come at least 1000 ms apart for any distance moved, delivered on the
                // main looper.
                locationManager.requestLocationUpdates(providers[i], 1000, 0, listener, Looper.getMainLooper());
            }
        }
    }

    public void registerListener(GnssListener listener) {
        measurementsListener.addListener(listener);
    }

    public GnssMeasurementsListener getMeasurementsListener() {
        return measurementsListener;
    }

    public String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
    }

    public void onStaleGlonassMeasurement() {
        callback.onMessage("Stale GLONASS measurement removed");
    }

    @Override
    public void onDestroy() {
        // measurementsListener is non-null only after initialize, which also sets locationManager,
        // so this one check covers both fields.
        if (measurementsListener != null) {
            locationManager.unregisterGnssMeasurementsCallback(measurementsListener);
        }
        running = false;
        super.onDestroy();
    }
}
