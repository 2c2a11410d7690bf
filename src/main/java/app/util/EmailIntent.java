package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class EmailIntent {

    /**
     * Opens an e-mail draft to address through a chooser with the given title.
     */
    public static void sendEmail(String body, String subject, String address, String chooserTitle, Context context) {
        // ACTION_SENDTO with a bare mailto: URI offers only e-mail apps. The recipient comes from
        // EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // EXTRA_EMAIL takes an array of addresses, hence the one-element array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }
}
