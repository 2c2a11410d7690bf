package stream;

import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;

import app.gnss.time.GnssSettings;

import java.util.HashSet;

/**
 * Receives every non-empty measurement set of the GNSS service while it is enabled.
 */
public interface GnssListener {

    /**
     * Receives measurements only after this call and until stop().
     */
    void start();

    void stop();

    void reset();

    boolean isEnabled();

    /**
     * The set may be changed in place by the listener, for example by pruning.
     */
    void onMeasurements(HashSet<GnssMeasurement> measurements, GnssMeasurementsEvent event);

    GnssSettings getSettings();
}
