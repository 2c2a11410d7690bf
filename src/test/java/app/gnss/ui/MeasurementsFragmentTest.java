/*
 * Robolectric tests of the measurements page. One drives the running app to show signal-record
 * columns, ticks one column into the custom filter and then clears the list. The other checks that
 * records tied in the sort keep the order in which they arrived.
 */
package app.gnss.ui;

import android.location.GnssMeasurement;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.gnss.measure.GnssApiProfile;
import de.jalneria.rinexlogger.R;
import gnss.GnssMeasurementUtil;
import stubs.StartHost;
import testing.App;
import testing.Logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MeasurementsFragmentTest {

    @Test
    public void oneColumnPerSignalRecordWithClearAndTheCustomTick() throws Exception {
        App app = App.start();
        ((ViewPager) app.activity.findViewById(R.id.viewPagerContainer)).setCurrentItem(1);
        app.deliver(0, 3);
        app.awaitReady();
        MeasurementsFragment fragment = app.fragment(MeasurementsFragment.class);
        RecyclerView list = fragment.recyclerView;
        RecyclerView.Adapter adapter = list.getAdapter();
        // Four columns, one for each distinct signal record in the delivered epochs.
        assertEquals(4, adapter.getItemCount());

        RecyclerView.ViewHolder column = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(column, 0);
        assertEquals("GPS", cell(column, R.id.titleText));
        assertEquals("1575.42 MHz", cell(column, R.id.detailText));
        assertEquals("L1 C/A", cell(column, R.id.nameText));
        // The state is shown in decimal. 16399 is 16384 + 15, so the 16384 bit is ticked and the
        // 16 bit is left blank.
        assertEquals("16399", cell(column, R.id.stateText));
        assertEquals("\u2713", cell(column, R.id.bit16384Text));
        assertEquals("", cell(column, R.id.bit16Text));

        // ticking the column marks its record for the CUSTOM filter
        GnssMeasurement gps = app.epochs.get(2).event.getMeasurements().iterator().next();
        GnssApiProfile profile = fragment.model;
        // Before the tick the GPS measurement does not match the filter; the click on the column's
        // box is the only change before it does.
        assertFalse(GnssMeasurementUtil.matchesSignalFilter(gps, profile, Logs.settings()));
        ((CheckBox) column.itemView.findViewById(R.id.selectCheckBox)).performClick();
        assertTrue(GnssMeasurementUtil.matchesSignalFilter(gps, profile, Logs.settings()));

        app.activity.findViewById(R.id.clearButton).performClick();
        // Clear empties the record list, so the same adapter reports no columns.
        assertEquals(0, adapter.getItemCount());
        StartHost.settle(0);
    }

    /**
     * GPS L1 C/A and L1C of one key and state tie in the sort; the record seen first stays first,
     * and so stays the selected one.
     */
    @Test
    public void tiedRecordsKeepTheOrderTheyArrivedIn() throws Exception {
        GnssApiProfile profile = new GnssApiProfile("1.0");
        // The two rows differ only in their last field, so any reordering would put L at index 0
        // and move the selection.
        profile.update(Logs.event(Logs.CLOCK,
                "Raw,5,1,16399,0,1,10,40,0,0.05,1,0,0.005,1575420000,0,C",
                "Raw,5,1,16399,0,1,10,40,0,0.05,1,0,0.005,1575420000,0,L"), Logs.settings());
        assertEquals("C", profile.getRecords().get(0).codeType);
        assertTrue(profile.getRecords().get(0).selected);
        assertFalse(profile.getRecords().get(1).selected);
    }

    /**
     * Reads a cell's text by view id from a bound column.
     */
    private static String cell(RecyclerView.ViewHolder column, int id) {
        return ((TextView) column.itemView.findViewById(id)).getText().toString();
    }
}
