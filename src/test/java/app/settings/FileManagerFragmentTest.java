/*
 * Creates one session folder holding a single 1.5 MB observation file under the external files
 * folder, then checks how the file manager lists, opens, shares and deletes it. The row helper
 * binds rows directly through the adapter, and the chosen helper unwraps each chooser intent.
 * Deleting asks for confirmation: the negative button keeps the file, while the positive one
 * removes the file and its folder and empties the list. Selecting the second tab lists a separate
 * folder.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import de.jalneria.rinexlogger.R;
import stubs.StartHost;
import testing.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileManagerFragmentTest {

    @Test
    public void listsSessionsAndOpensSharesAndDeletesTheirFiles() throws Exception {
        App app = App.start();
        // The row below shows this folder name reformatted: the comma becomes a space, the
        // underscores become colons and the trailing zone tag is dropped.
        File session = new File(app.activity.getExternalFilesDir(null), "RINEX_STREAMER_BEST_OBS/2026-12-13,10_15_30_MESZ");
        session.mkdirs();
        File rinex = new File(session, "EXMP347J.26o");
        // 1572864 bytes is 1.5 × 1048576, which the row shows as 1.5 MB.
        Files.write(rinex.toPath(), new byte[1572864]);
        FileManagerFragment fragment = app.fragment(FileManagerFragment.class);
        fragment.refreshFileList();
        RecyclerView list = fragment.fileList;
        // Two rows: the folder first, then its one file.
        assertEquals(2, list.getAdapter().getItemCount());
        FileManagerFragment.FileAdapter.FileViewHolder folderRow = row(list, 0);
        FileManagerFragment.FileAdapter.FileViewHolder fileRow = row(list, 1);
        assertEquals("2026-12-13 10:15:30", folderRow.nameText.getText().toString());
        assertEquals("EXMP347J.26o (1.5 MB)", fileRow.nameText.getText().toString());

        fileRow.openButton.performClick();
        Intent open = chosen(app);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The comma in the folder name is percent-encoded as %2C in the content URI.
        assertEquals("content://de.jalneria.android.rinexlogger/external_files/RINEX_STREAMER_BEST_OBS/2026-12-13%2C10_15_30_MESZ/EXMP347J.26o",
                open.getData().toString());
        folderRow.shareButton.performClick();
        Intent share = chosen(app);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> shared = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Sharing the folder attaches its file under the same URI the open action used.
        assertEquals(open.getData(), shared.get(0));

        // The first delete is cancelled with the negative button, so the file must still exist.
        fileRow.deleteButton.performClick();
        StartHost.settle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StartHost.settle(0);
        assertTrue(rinex.exists());
        fileRow.deleteButton.performClick();
        StartHost.settle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartHost.settle(0);
        assertFalse(rinex.exists());
        // The folder is removed together with its last file, which leaves the list with no rows.
        assertFalse(session.exists());
        assertEquals(0, list.getAdapter().getItemCount());

        // the More tab lists its own folder
        new File(app.activity.getExternalFilesDir(null), "RINEX_STREAMER_MORE_OBS/2026-12-13,11_00_00_MESZ").mkdirs();
        TabLayout tabs = app.activity.findViewById(R.id.fileManagerTabs);
        tabs.getTabAt(1).select();
        // The list read earlier is checked again after the tab switch and must now hold the one
        // folder created for that tab.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /**
     * Creates a holder and binds it at the given position, so rows can be checked without a layout
     * pass. View type 0 is used for every row.
     */
    private static FileManagerFragment.FileAdapter.FileViewHolder row(RecyclerView list, int position) {
        FileManagerFragment.FileAdapter adapter = (FileManagerFragment.FileAdapter) list.getAdapter();
        FileManagerFragment.FileAdapter.FileViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    /**
     * Each call takes the next started activity from the shadow's queue, so there must be exactly
     * one call per click that starts something.
     */
    private static Intent chosen(App app) {
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
