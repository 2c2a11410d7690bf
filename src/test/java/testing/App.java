/*
 * Starts the app the way the host does, on the sample log, and gives tests handles onto it. start
 * first clears static state left by an earlier test, then loads the sample epochs and starts the
 * activity. deliver, awaitReady, text, service and fragment all act on that one activity.
 * Reflection reaches private fields the app exposes no setter for.
 */
package testing;

import android.content.Context;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import app.util.DialogUtils;
import de.jalneria.android.rawgnss.activities.GNAndroidRawGnssActivity;
import de.jalneria.android.rawgnss.services.GNAndroidRawGNSSService;
import de.jalneria.android.rinexlogger.MainActivity;
import de.jalneria.rinexlogger.R;
import gnss.LocationCache;
import stubs.GnssReceiverStandIn;
import stubs.StartHost;

/**
 * The app started as the host starts it, fed from the sample log.
 */
public final class App {

    /**
     * epochs holds the parsed sample in log order, which deliver indexes.
     */
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final List<GnssReceiverStandIn.Epoch> epochs;

    private App() throws Exception {
        resetProcessState();
        epochs = Logs.sample();
        controller = StartHost.start();
        activity = controller.get();
    }

    public static App start() throws Exception {
        return new App();
    }

    /**
     * Static state that outlives one test in the same process.
     */
    public static void resetProcessState() throws Exception {
        // These flags are static, so without a reset a later test would start with a service
        // marked running or logging on.
        GNAndroidRawGNSSService.running = false;
        MainActivity.isLogging = false;
        // receiverReady is a private static field, cleared through reflection.
        Field ready = GNAndroidRawGnssActivity.class.getDeclaredField("receiverReady");
        ready.setAccessible(true);
        ready.set(null, false);
        LocationCache.setGpsLatitude(0);
        LocationCache.setGpsLongitude(0);
        Context context = RuntimeEnvironment.getApplication();
        // DialogUtils.forget is given two of the app's battery-optimization dialog strings.
        DialogUtils.forget(context.getString(R.string.battery_optimization_detected), context.getString(R.string.battery_opt_detected_dialog_test));
        // FileProvider keeps the folders of the first test that shared a file
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Delivers epochs from index from up to but not including to. It settles the host after each
     * one so the app handles an epoch before the next arrives.
     */
    public void deliver(int from, int to) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        for (int i = from; i < to; i++) {
            GnssReceiverStandIn.deliver(locationManager, epochs.get(i));
            StartHost.settle(0);
        }
    }

    /**
     * Waits for the app's delayed status update after the fix, which must run while this test's
     * activity lives.
     */
    public Button awaitReady() {
        Button button = activity.findViewById(R.id.startStopButton);
        // Runs at most 40 rounds of settle(100). The button is returned whether or not it became
        // enabled, so callers must check it.
        for (int i = 0; i < 40 && !button.isEnabled(); i++) {
            StartHost.settle(100);
        }
        return button;
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public GNAndroidRawGNSSService service() throws Exception {
        // gnssService is a private field of the activity class, read by reflection.
        Field service = GNAndroidRawGnssActivity.class.getDeclaredField("gnssService");
        service.setAccessible(true);
        return (GNAndroidRawGNSSService) service.get(activity);
    }

    public <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // Returns the first shown fragment of the type; with none, the test fails with the type
        // named.
        throw new AssertionError(type + " not shown");
    }
}
