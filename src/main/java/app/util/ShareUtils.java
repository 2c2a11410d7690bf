/*
 * Turns each given file that is non-null and exists into a content URI, then sends them all in one
 * ACTION_SEND_MULTIPLE intent through a chooser.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class ShareUtils {

    /**
     * Sends the given files that exist through a chooser; subject may be null.
     */
    public static void shareFiles(Context context, String subject, String chooserTitle, File[] files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            if (file != null && file.exists()) {
                // getUriForFile throws IllegalArgumentException for a file outside the paths
                // configured for this authority.
                uris.add(FileProvider.getUriForFile(context, "de.jalneria.android.rinexlogger", file));
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Lets the chosen app read the content URIs; when no file exists the list is empty but the
        // chooser still opens.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }
}
