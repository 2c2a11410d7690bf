// Stand-in for the Android host, run by Robolectric: it starts the app as Android would and a user
// would use it, feeding the receiver stand-in with the raw log named by -Draw, and prints what the
// app shows and wrote. Run: mvn -q test -Pstart -Draw=stubs/sample_raw.txt
package stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import de.jalneria.android.rawgnss.services.GNAndroidRawGNSSService;
import de.jalneria.android.rinexlogger.MainActivity;
import de.jalneria.rinexlogger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.nio.file.Files;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartHost {

    @Test
    public void run() throws Exception {
        List<GnssReceiverStandIn.Epoch> epochs = GnssReceiverStandIn.read(new File(System.getProperty("raw")));
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        ViewPager pager = activity.findViewById(R.id.viewPagerContainer);
        View startStop = activity.findViewById(R.id.startStopButton);

        pager.setCurrentItem(0);
        boolean logging = false;
        for (int i = 0; i < epochs.size(); i++) {
            if (i == epochs.size() - 2) {
                pager.setCurrentItem(1);
            }
            GnssReceiverStandIn.deliver(locationManager, epochs.get(i));
            settle(50);
            if (!logging && startStop.isEnabled()) {
                startStop.performClick();
                logging = true;
            }
        }
        print("Status", text(activity, R.id.stateTV));
        startStop.performClick();
        settle(50);
        print("Sky view", rows(activity, R.id.GLO_L1_ROW, R.id.GAL_E1C_ROW, R.id.GPS_L1_ROW, R.id.GLO_L1_GREEN_ROW,
                R.id.GAL_E1C_GREEN_ROW, R.id.GPS_L1_GREEN_ROW, R.id.GLO_L1_BLUE_ROW, R.id.GAL_E1C_BLUE_ROW, R.id.GPS_L1_BLUE_ROW,
                R.id.PDR1_ROW, R.id.PDR2_ROW, R.id.SIGNAL_STRENGTH_ROW, R.id.ACCURACY2_ROW));
        print("Measurements", texts(activity.findViewById(R.id.measurementList)));
        pager.setCurrentItem(2);
        settle(50);
        print("Files", texts(activity.findViewById(R.id.fileManagerRV)));
        for (File file : allFiles(activity.getExternalFilesDir(null))) {
            print(file.getPath(), new String(Files.readAllBytes(file.toPath())));
        }
        controller.pause().stop().destroy();
    }

    /**
     * Starts the activity, answers its permission request and runs and binds the real service.
     */
    public static ActivityController<MainActivity> start() {
        Application application = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Unlike Android, no dialog is shown: every permission in the activity's last request is
        // granted on its behalf.
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        shadowOf(application).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        ServiceController<GNAndroidRawGNSSService> service = Robolectric.buildService(GNAndroidRawGNSSService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, GNAndroidRawGNSSService.class), service.get().onBind(null));
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // The activity asked for the service to be started and bound: create it, then connect.
        service.create().startCommand(0, 1);
        settle(0);
        return controller;
    }

    /**
     * Lets the app's timer threads run for millis and then runs what they posted to the UI thread.
     */
    public static void settle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rows(MainActivity activity, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            out.append(activity.getResources().getResourceEntryName(id)).append(": ")
                    .append(text(activity, id).replace('\n', ' ')).append('\n');
        }
        return out.toString();
    }

    /**
     * The texts of each row of a list, one line a row.
     */
    private static String texts(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // Android lays the list out at the screen's size; here it gets a fixed 4000 by 4000 pixel
        // area, so only the rows the RecyclerView binds within that area are read.
        list.layout(0, 0, 4000, 4000);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            collect(list.getChildAt(i), out);
            out.append('\n');
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText().toString().replace('\n', ' ')).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static List<File> allFiles(File dir) throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
            return paths.filter(Files::isRegularFile).map(java.nio.file.Path::toFile).sorted().collect(java.util.stream.Collectors.toList());
        }
    }

    private static void print(String title, String body) {
        System.out.println("===== " + title + " =====");
        System.out.println(body);
    }
}
