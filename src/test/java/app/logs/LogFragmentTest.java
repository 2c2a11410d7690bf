/*
 * Hosts a LogFragment on a bare AppCompatActivity and checks its empty list, the share button
 * background and the auto-scroll box. It also checks the chooser that sharing starts, and that the
 * log list is rebuilt after the activity is recreated. Sharing must attach exactly one stream
 * named after the fragment's log name and leave that file in the external files folder.
 */
package app.logs;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;

import app.resources.ViewIds;
import de.jalneria.rinexlogger.R;
import testing.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogFragmentTest {

    @Test
    public void logScreenListsSharesAndScrolls() throws Exception {
        // Process-wide state is cleared here because this test builds its own activity instead of
        // going through App.start.
        App.resetProcessState();
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();
        // The name "debug" passed here becomes debug.txt, which the share checks below expect as
        // both the attached stream and the file on disk.
        LogFragment log = new LogFragment(activity, "debug", " --- ", null, null, activity.getExternalFilesDir(null));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, log).commitNow();

        ListView list = activity.findViewById(ViewIds.logList);
        // Nothing has been logged yet, so the adapter starts with zero entries.
        assertEquals(0, list.getAdapter().getCount());
        Button share = activity.findViewById(ViewIds.shareLogButton);
        assertEquals(R.drawable.button_background_selector, shadowOf(share.getBackground()).getCreatedFromResId());
        CheckBox autoScroll = activity.findViewById(ViewIds.autoScrollBox);
        assertTrue(autoScroll.isChecked());
        // Auto-scroll starts checked, and one click turns it off.
        autoScroll.performClick();
        assertEquals(false, autoScroll.isChecked());

        share.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share log via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> attached = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Sending multiple streams still carries a single entry, whose URI must end in the log's
        // file name.
        assertEquals(1, attached.size());
        assertTrue(attached.get(0).toString().endsWith("/debug.txt"));
        // The file exists in the app's external files folder after the share click.
        assertTrue(new File(activity.getExternalFilesDir(null), "debug.txt").exists());

        // the system brings the screen back after the activity is recreated
        controller.recreate();
        // controller.get() now returns the recreated instance, which must still find a ListView
        // under the log list id.
        assertTrue(controller.get().findViewById(ViewIds.logList) instanceof ListView);
    }
}
