/*
 * Checks the info screen: its three GLONASS slot-to-channel tables, three text views that handle
 * link taps, and the chooser around a mail intent that the feedback button starts. The first two
 * tables must equal the output of the formatting helpers, so a change to those helpers is followed
 * here automatically.
 */
package app.settings;

import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalneria.rinexlogger.R;
import gnss.GnssGlonassUtils;
import testing.App;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {

    @Test
    public void feedbackMailLinksAndGlonassTables() throws Exception {
        App app = App.start();
        assertEquals(GnssGlonassUtils.formatSlots1To8(), app.text(R.id.osnChnTable1));
        assertEquals(GnssGlonassUtils.formatSlots9To16(), app.text(R.id.osnChnTable2));
        // The third table is only checked by its first line.
        assertTrue(app.text(R.id.osnChnTable3).startsWith("OSN 17 : CHN  4\n"));
        // A LinkMovementMethod is what lets taps on links inside these text views open them.
        for (int link : new int[]{R.id.osnChnLink, R.id.getStateMethodLink, R.id.gnssloggerlink}) {
            assertTrue(((TextView) app.activity.findViewById(link)).getMovementMethod() instanceof LinkMovementMethod);
        }

        app.activity.findViewById(R.id.sendEmail).performClick();
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("Select your email app", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // ACTION_SENDTO with a bare mailto: URI offers only apps that handle mail links, while the
        // recipient and subject travel as extras.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"feedback@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("RINEX Logger Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
