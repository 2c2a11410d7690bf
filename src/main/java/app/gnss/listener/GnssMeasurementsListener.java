package app.gnss.listener;

import android.content.Context;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import app.gnss.measure.GnssApiProfileStore;
import stream.GnssListener;
import app.gnss.time.GnssSettings;
import gnss.GnssMeasurementUtil;
import gnss.StringIds;

/**
 * Listener for GNSS measurement events that forwards them for logging and reporting.
 *
 * <p>
 * This class receives GNSS measurements and routes them to:
 * <ul>
 *     <li>Registered {@link GnssListener} observers</li>
 *     <li>A {@link MeasurementsCallback} for UI feedback</li>
 *     <li>A {@link GnssApiProfileStore} for logging</li>
 * </ul>
 * It also checks the measurement clock and reports changes of the fix state.
 * </p>
 *
 * <p>
 * Each enabled {@link GnssListener} receives every non-empty measurement set.
 * </p>
 *
 * @see GnssApiProfileStore
 * @see MeasurementsCallback
 */
public class GnssMeasurementsListener extends GnssMeasurementsEvent.Callback {
    /**
     * List of observer listeners that respond to measurement sets.
     *
     * <p>
     * Each listener is invoked with the complete set of GNSS measurements, only if it is enabled
     * and there is at least one measurement.
     * </p>
     */
    ArrayList<GnssListener> listeners = new ArrayList<>();

    /**
     * Flag indicating whether the last clock check passed.
     *
     * <p>
     * Changes of this flag are reported to the callback.
     * </p>
     */
    boolean statusActive = false;

    /**
     * Android context used for string resolution of UI messages.
     *
     * <p>
     * May be {@code null}; messages are then skipped.
     * </p>
     */
    Context context;

    /**
     * Callback interface for GNSS measurement events, status updates, and errors.
     */
    MeasurementsCallback callback;

    /**
     * Directory used for saving logs.
     *
     * <p>
     * Used to initialise the associated {@link GnssApiProfileStore}.
     * </p>
     */
    File logDir;
    /**
     * Logger that records and manages GNSS measurement data.
     *
     * @see GnssApiProfileStore
     */
    private GnssApiProfileStore logger;

    /**
     * Settings passed to the {@link GnssApiProfileStore} with each measurement event.
     */
    GnssSettings settings;

    /**
     * Constructs a GNSS measurement listener and initialises internal components.
     *
     * <p>
     * Instantiates the {@link GnssApiProfileStore} for data capture.
     * </p>
     *
     * @param context context used for UI messages
     * @param callback callback interface for event forwarding
     * @param logDir directory for log files
     * @param listener listener for profile change notifications
     * @param settings settings passed to the profile store
     */
    public GnssMeasurementsListener(Context context, MeasurementsCallback callback, File logDir,
                                    GnssApiProfileStore.ProfileUpdateListener listener, GnssSettings settings) {
        this.context = context;
        this.callback = callback;
        this.logDir = logDir;
        logger = new GnssApiProfileStore(logDir, listener);
        this.settings = settings;
    }

    /**
     * Registers a new {@link GnssListener} to receive measurement updates.
     *
     * <p>
     * The listener will be reset before use.
     * </p>
     *
     * @param listener observer to add
     */
    public void addListener(GnssListener listener) {
        // Each listener is reset as it is added, so it starts from a clean state; stopAll also
        // resets.
        listener.reset();
        listeners.add(listener);
    }

    /**
     * Starts all registered {@link GnssListener} instances.
     */
    public void startAll() {
        // Iterating while addListener runs on another thread would throw
        // ConcurrentModificationException; no locking is done.
        Iterator<GnssListener> itr = listeners.iterator();
        while (itr.hasNext()) {
            GnssListener listener = itr.next();
            listener.start();
        }
    }

    /**
     * Resets all registered {@link GnssListener} instances.
     */
    public void stopAll() {
        Iterator<GnssListener> itr = listeners.iterator();
        while (itr.hasNext()) {
            GnssListener listener = itr.next();
            listener.reset();
        }
    }

    /**
     * Handles the receipt of GNSS measurements from the {@link android.location.LocationManager}.
     *
     * <p>
     * Logs the event, checks the clock, and forwards the data to both the
     * {@link MeasurementsCallback} and registered {@link GnssListener} observers.
     * </p>
     *
     * <p>
     * Exceptions are caught and forwarded to the callback's error handler.
     * </p>
     */
    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
        // Logging runs outside the try block, so an exception thrown here reaches the caller and
        // is not passed to onError.
        logger.onMeasurements(event, settings);
        try {
            if (context != null) {
                // This message is sent on every event and gives the count of registered listeners,
                // whether enabled or not.
                callback.onMessage(context.getString(StringIds.listenersPrefix) + " " + listeners.size() + " " + context.getString(StringIds.listenersSuffix));
            }
            // Receives the profile after this event has been logged, since logger.onMeasurements
            // ran first.
            callback.onMeasurements(event, logger.getProfile());

            // statusActive only changes when the check result differs from the last one, so
            // onFixAcquired and onFixLost fire once per change and not on every event.
            boolean hasFullBiasNS = GnssMeasurementUtil.hasFullBias(event.getClock());
            if (hasFullBiasNS) {
                if (!statusActive) {
                    statusActive = true;
                    callback.onFixAcquired();
                }
            } else {
                if (statusActive) {
                    statusActive = false;
                    callback.onFixLost();
                }
                // The clock message is repeated on every event that fails the check, not only when
                // the state changes.
                if (context != null) {
                    callback.onMessage(context.getString(StringIds.clockMessage));
                }
            }

            int measurementCount = event.getMeasurements().size();
            if (context != null) {
                callback.onMessage(context.getString(StringIds.measurementsPrefix) + " " + measurementCount + " " + context.getString(StringIds.measurementsSuffix) + "...");
            }
            // An empty event still reaches the callback and the messages above, but listeners
            // receive only non-empty sets.
            if (measurementCount > 0) {
                Iterator<GnssListener> itr = listeners.iterator();
                while (itr.hasNext()) {
                    GnssListener listener = itr.next();
                    try {
                        // Each listener gets its own new set, so a listener that changes its set
                        // does not affect the others. Building the set inside the try means a
                        // failure here is reported for that listener only.
                        HashSet<GnssMeasurement> measurementSet = new HashSet<>(event.getMeasurements());
                        if (listener.isEnabled()) {
                            listener.onMeasurements(measurementSet, event);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        callback.onError(ex);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onError(ex);
        }
    }

    /**
     * Returns the current {@link GnssApiProfileStore} used for logging measurement data.
     *
     * @return active profile logger instance
     */
    public GnssApiProfileStore getLogger() {
        return logger;
    }

    /**
     * Called when the GNSS measurement status changes.
     *
     * <p>
     * Forwards the status update to the {@link MeasurementsCallback} for UI handling.
     * </p>
     */
    @Override
    public void onStatusChanged(int status) {
        // Passed straight through; no state of this class changes.
        callback.onStatusChanged(status);
    }
}
