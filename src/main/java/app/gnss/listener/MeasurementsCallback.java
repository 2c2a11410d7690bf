package app.gnss.listener;

import android.location.GnssMeasurementsEvent;

import app.gnss.measure.GnssApiProfile;
import app.resources.ErrorCallback;

/**
 * Callback interface for handling GNSS measurement data and lifecycle events.
 *
 * <p>
 * Implementations of this interface receive {@link GnssMeasurementsEvent} callbacks
 * from the Android GNSS API, along with status and fix state information. The interface
 * also extends {@link ErrorCallback} for messages and error propagation.
 * </p>
 *
 * @see GnssMeasurementsEvent
 * @see GnssApiProfile
 * @see ErrorCallback
 */
public interface MeasurementsCallback extends ErrorCallback {

    /**
     * Called when a new set of GNSS measurements is available.
     *
     * @param event incoming event containing raw measurement data
     * @param profile accumulated measurement profile
     */
    void onMeasurements(GnssMeasurementsEvent event, GnssApiProfile profile);

    /**
     * Called when the GNSS measurement status changes.
     *
     * @param status measurement status code
     */
    void onStatusChanged(int status);

    /**
     * Called when a valid GNSS fix is acquired.
     */
    void onFixAcquired();

    /**
     * Called when the GNSS fix is lost.
     */
    void onFixLost();
}
