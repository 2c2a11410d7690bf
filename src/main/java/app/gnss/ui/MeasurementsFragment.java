/*
 * Shows the signal records of a GnssApiProfile in a horizontally scrolling RecyclerView, one row
 * per record, with each row's cells lined up against header views in the fragment layout.
 * onCreateView must run first, because it finds the RecyclerView that setModel attaches the
 * adapter to. onResume then reads the header heights that every later bind copies onto the row
 * cells. setModel creates the MeasurementAdapter once and afterwards only asks it to redraw, while
 * the clear button empties the model's record list and redraws. Each bind writes one record's
 * constellation, signal, state bits, last-seen time, flags and averaged values into cached text
 * views, and the row check box toggles the record's flagged field in place.
 */
package app.gnss.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.gnss.measure.GnssApiProfile;
import app.util.BitUtils;
import gnss.DrawableIds;
import gnss.GnssMeasurementUtil;
import gnss.LayoutIds;
import gnss.ResourceIds;

/**
 * Fragment for displaying GNSS measurement data in a scrollable list.
 *
 * <p>This fragment renders the records of a {@link GnssApiProfile} into a
 * {@link RecyclerView} using a custom {@link MeasurementAdapter}. Row cells take the
 * heights of the header views, and a clear action resets the stored measurement records.</p>
 */
public class MeasurementsFragment extends Fragment {
    /**
     * Model containing the current set of GNSS measurement records.
     *
     * <p>Provides the data source for display. When updated, triggers
     * {@link MeasurementAdapter#notifyDataSetChanged()}.</p>
     */
    GnssApiProfile model;
    /**
     * Adapter binding {@link GnssApiProfile.SignalRecord} items to the UI rows.
     *
     * <p>Initialized lazily with the current record list and attached to
     * {@link #recyclerView}.</p>
     */
    MeasurementAdapter adapter;

    /** Root layout container for the fragment view. */
    ConstraintLayout root;

    /** Header text view whose height is used for most row cells. */
    TextView titleView;

    /** Header text view whose height is used for the timestamp cell. */
    TextView subtitleView;

    /** Measured height (in pixels) of the title view. */
    int titleHeight;
    /** Measured height (in pixels) of the subtitle view. */
    int subtitleHeight;

    /**
     * Clear button that removes all measurement records.
     *
     * <p>This button notifies the {@link MeasurementAdapter} to update the UI.</p>
     */
    Button clearButton;
    /**
     * RecyclerView that displays a horizontally scrollable list of measurements.
     *
     * <p>Bound to {@link #adapter}.</p>
     */
    RecyclerView recyclerView;

    int counter = 0;


    /**
     * Sets the measurement model and refreshes the adapter if necessary.
     *
     * @param profile updated {@link GnssApiProfile} to display
     */
    public void setModel(GnssApiProfile profile) {
        // The model is stored before the adapter work so that the clear button, which reads model,
        // sees the profile passed in the latest call.
        model = profile;
        // Only the first call builds an adapter, from this profile's record list; later calls keep
        // that adapter and its list and just ask it to rebind every visible row.
        if (adapter == null) {
            adapter = new MeasurementAdapter(profile.getRecords());
            // recyclerView is only assigned in onCreateView, so this method needs the view to have
            // been created before its first call.
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called once by the UI system to have a fragment instantiate/inflate its user interface.
     *
     * <p>Inflates the layout, configures the RecyclerView with a horizontal
     * {@link LinearLayoutManager}, sets up title and button views, and collapses
     * the header check box.</p>
     *
     * @param inflater Inflates views.
     * @param container Optional parent view.
     * @param bundle Saved state (unused).
     * @return Root view of the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        root = (ConstraintLayout) inflater.inflate(LayoutIds.measurementsFragment, container, false);
        recyclerView = root.findViewById(ResourceIds.measurementList);
        // A horizontal, non-reversed layout places records side by side, so the list scrolls
        // sideways and each record forms a vertical strip of cells under the header.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        titleView = root.findViewById(ResourceIds.titleText);
        subtitleView = root.findViewById(ResourceIds.subtitleText);
        clearButton = root.findViewById(ResourceIds.clearButton);
        // Clearing the state list animator removes the button's default press and elevation
        // animation, so only the custom background drawable set next is shown.
        clearButton.setStateListAnimator(null);
        clearButton.setBackgroundResource(DrawableIds.clearButtonBackground);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first setModel both adapter and model are null, so this check keeps a
                // click at that point from doing anything.
                if (adapter != null) {
                    // The adapter reads its item count and items from the list it was given, so
                    // the cleared rows disappear from the screen only after the notify call that
                    // follows.
                    model.getRecords().clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // The layout's own select check box is given zero width, so the header keeps no visible
        // check box column even though the rows have one.
        CheckBox checkbox = root.findViewById(ResourceIds.selectCheckBox);
        checkbox.setWidth(0);
        return root;
    }

    /**
     * Called when the fragment becomes visible again.
     *
     * <p>Captures the measured heights of title and subtitle views to apply
     * to the row text cells.</p>
     */
    @Override
    public void onResume() {
        super.onResume();
        // Heights are read here rather than in onCreateView because a view has no measured size
        // until layout has run; rows bound before this point use whatever values these fields hold
        // then, zero at first.
        titleHeight = titleView.getHeight();
        subtitleHeight = subtitleView.getHeight();
    }

    /**
     * Adapter for displaying GNSS measurement records in a horizontal {@link RecyclerView}.
     *
     * <p>Each row shows the state flags and averaged values of a single signal record.</p>
     */
    public class MeasurementAdapter extends RecyclerView.Adapter<MeasurementAdapter.MeasurementViewHolder> {
        /**
         * Holds the list it was constructed with, and getItemCount reads its current size on each
         * call, so changes made to that list are shown after notifyDataSetChanged.
         */
        private ArrayList<GnssApiProfile.SignalRecord> items;

        public MeasurementAdapter(ArrayList<GnssApiProfile.SignalRecord> items) {
            this.items = items;
        }

        /**
         * Inflates a fresh row from the row layout without attaching it, because the RecyclerView
         * adds the view itself.
         */
        @Override
        public MeasurementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutIds.measurementRow, parent, false);
            return new MeasurementViewHolder(view);
        }

        /**
         * Binding is delegated entirely to the holder, which rewrites every cell, so a recycled
         * holder shows none of the data from its previous record.
         */
        @Override
        public void onBindViewHolder(MeasurementViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        /**
         * An empty record list gives zero rows and the RecyclerView shows nothing.
         */
        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * Caches every cell view of one row, so the findViewById lookups run once when the holder
         * is created and are not repeated on each bind.
         */
        public class MeasurementViewHolder extends RecyclerView.ViewHolder {
            private TextView idText;
            private TextView detailText;
            private TextView noteText;
            private TextView nameText;
            private TextView stateText;
            private TextView timestampText;
            private TextView flagNText;
            private TextView flagMText;
            private TextView bit1Text;
            private TextView bit2Text;
            private TextView bit4Text;
            private TextView bit8Text;
            private TextView bit16Text;
            private TextView bit32Text;
            private TextView bit64Text;
            private TextView bit128Text;
            private TextView bit256Text;
            private TextView bit512Text;
            private TextView bit1024Text;
            private TextView bit2048Text;
            private TextView bit4096Text;
            private TextView bit8192Text;
            private TextView bit16384Text;
            private TextView bit32768Text;
            private TextView bit65536Text;
            private TextView value4Text;
            private TextView value5Text;
            private TextView value3Text;
            private TextView value2Text;
            private TextView value1Text;
            private TextView countText;
            private TextView hiddenText;
            private CheckBox selectCheckBox;

            /**
             * Every text cell is centred horizontally once here. hiddenText and the check box get
             * no gravity of their own; the check box is centred through its parent checkboxLayout
             * instead.
             */
            public MeasurementViewHolder(View itemView) {
                super(itemView);
                // The row layout reuses the titleText and subtitleText ids of the fragment header
                // for its identifier and timestamp cells.
                this.idText = itemView.findViewById(ResourceIds.titleText);
                this.idText.setGravity(Gravity.CENTER_HORIZONTAL);
                this.detailText = itemView.findViewById(ResourceIds.detailText);
                this.detailText.setGravity(Gravity.CENTER_HORIZONTAL);
                this.noteText = itemView.findViewById(ResourceIds.noteText);
                this.noteText.setGravity(Gravity.CENTER_HORIZONTAL);
                this.nameText = itemView.findViewById(ResourceIds.nameText);
                this.nameText.setGravity(Gravity.CENTER_HORIZONTAL);
                this.stateText = itemView.findViewById(ResourceIds.stateText);
                this.stateText.setGravity(Gravity.CENTER_HORIZONTAL);
                this.timestampText = itemView.findViewById(ResourceIds.subtitleText);
                this.timestampText.setGravity(Gravity.CENTER_HORIZONTAL);
                this.flagNText = itemView.findViewById(ResourceIds.flagNText);
                this.flagNText.setGravity(Gravity.CENTER_HORIZONTAL);
                this.flagMText = itemView.findViewById(ResourceIds.flagMText);
                this.flagMText.setGravity(Gravity.CENTER_HORIZONTAL);
                this.bit1Text = itemView.findViewById(ResourceIds.bit1Text);
                this.bit1Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.bit2Text = itemView.findViewById(ResourceIds.bit2Text);
                this.bit2Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.bit4Text = itemView.findViewById(ResourceIds.bit4Text);
                this.bit4Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.bit8Text = itemView.findViewById(ResourceIds.bit8Text);
                this.bit8Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.bit16Text = itemView.findViewById(ResourceIds.bit16Text);
                this.bit16Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.bit32Text = itemView.findViewById(ResourceIds.bit32Text);
                this.bit32Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.bit64Text = itemView.findViewById(ResourceIds.bit64Text);
                this.bit64Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.bit128Text = itemView.findViewById(ResourceIds.bit128Text);
                this.bit128Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.bit256Text = itemView.findViewById(ResourceIds.bit256Text);
                this.bit256Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.bit512Text = itemView.findViewById(ResourceIds.bit512Text);
                this.bit512Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.bit1024Text = itemView.findViewById(ResourceIds.bit1024Text);
                this.bit1024Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.bit2048Text = itemView.findViewById(ResourceIds.bit2048Text);
                this.bit2048Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.bit4096Text = itemView.findViewById(ResourceIds.bit4096Text);
                this.bit4096Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.bit8192Text = itemView.findViewById(ResourceIds.bit8192Text);
                this.bit8192Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.bit16384Text = itemView.findViewById(ResourceIds.bit16384Text);
                this.bit16384Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.bit32768Text = itemView.findViewById(ResourceIds.bit32768Text);
                this.bit32768Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.bit65536Text = itemView.findViewById(ResourceIds.bit65536Text);
                this.bit65536Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.value1Text = itemView.findViewById(ResourceIds.value1Text);
                this.value1Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.value2Text = itemView.findViewById(ResourceIds.value2Text);
                this.value2Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.value3Text = itemView.findViewById(ResourceIds.value3Text);
                this.value3Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.value4Text = itemView.findViewById(ResourceIds.value4Text);
                this.value4Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.value5Text = itemView.findViewById(ResourceIds.value5Text);
                this.value5Text.setGravity(Gravity.CENTER_HORIZONTAL);
                this.countText = itemView.findViewById(ResourceIds.countText);
                this.countText.setGravity(Gravity.CENTER_HORIZONTAL);
                this.hiddenText = itemView.findViewById(ResourceIds.hiddenText);
                this.selectCheckBox = itemView.findViewById(ResourceIds.selectCheckBox);
                LinearLayout checkboxLayout = itemView.findViewById(ResourceIds.checkboxLayout);
                checkboxLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            /**
             * Must set every cell, listener and check state, because RecyclerView hands the same
             * holder to different records as the list scrolls.
             */
            public void bind(GnssApiProfile.SignalRecord record) {
                // A new listener is attached on every bind so that it captures the current record;
                // the listener from an earlier bind would otherwise toggle the flag of a record
                // that has scrolled away.
                selectCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click flips record.flagged directly in the model, and nothing is
                        // redrawn because the check box already shows its new state after the
                        // click.
                        if (record.flagged) {
                            record.flagged = false;
                        } else {
                            record.flagged = true;
                        }
                    }
                });
                // The check state is set in both branches because a recycled check box still holds
                // the state from its last record. setChecked does not trigger the click listener,
                // so setting it here leaves the flag unchanged.
                if (record.flagged) {
                    selectCheckBox.setChecked(true);
                } else {
                    selectCheckBox.setChecked(false);
                }
                // Collapses hiddenText to zero by zero pixels on every bind, so it takes no space
                // in the row.
                this.hiddenText.setHeight(0);
                this.hiddenText.setWidth(0);
                this.idText.setText(GnssMeasurementUtil.constellationName(record.constellation));
                this.nameText.setText(GnssMeasurementUtil.signalKeyName(record.svid));
                // Every cell except the timestamp takes the title header height, so cells line up
                // with their header labels. If onResume has not yet run, these heights are zero.
                this.bit32768Text.setHeight(titleHeight);
                this.bit65536Text.setHeight(titleHeight);
                this.bit16384Text.setHeight(titleHeight);
                this.detailText.setHeight(titleHeight);
                this.noteText.setHeight(titleHeight);
                this.nameText.setHeight(titleHeight);
                this.stateText.setHeight(titleHeight);
                // The timestamp cell alone uses the subtitle height, since its text spans a date
                // line and a time line.
                this.timestampText.setHeight(subtitleHeight);
                this.flagMText.setHeight(titleHeight);
                this.flagNText.setHeight(titleHeight);
                this.bit1Text.setHeight(titleHeight);
                this.bit2Text.setHeight(titleHeight);
                this.bit4Text.setHeight(titleHeight);
                this.bit8Text.setHeight(titleHeight);
                this.bit16Text.setHeight(titleHeight);
                this.bit32Text.setHeight(titleHeight);
                this.bit64Text.setHeight(titleHeight);
                this.bit128Text.setHeight(titleHeight);
                this.bit256Text.setHeight(titleHeight);
                this.bit512Text.setHeight(titleHeight);
                this.bit1024Text.setHeight(titleHeight);
                this.bit2048Text.setHeight(titleHeight);
                this.bit8192Text.setHeight(titleHeight);
                this.bit4096Text.setHeight(titleHeight);
                this.value1Text.setHeight(titleHeight);
                this.value2Text.setHeight(titleHeight);
                this.value3Text.setHeight(titleHeight);
                this.value4Text.setHeight(titleHeight);
                this.value5Text.setHeight(titleHeight);
                this.countText.setHeight(titleHeight);
                // Shows the raw state integer in decimal, alongside the single-bit columns below
                // that break it into its bits.
                this.stateText.setText(record.state + "");
                this.detailText.setText(GnssMeasurementUtil.frequencyLabel(record));
                this.noteText.setText(record.codeType);
                // The two formats split the same lastSeen value into a date line and a time line,
                // joined by a newline.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                this.timestampText.setText(dateFormat.format(record.lastSeen) + "\n" + timeFormat.format(record.lastSeen));
                // The flag cells show a check mark when the boolean is true and stay empty
                // otherwise, so a recycled row never keeps an old mark.
                this.flagMText.setText(((record.usedInFix) ? "\u2713" : ""));
                this.flagNText.setText(((record.selected) ? "\u2713" : ""));
                // Seventeen columns, each passing one power-of-two mask from 1 up to 65536 to
                // BitUtils.hasFlags and showing a check mark or nothing.
                this.bit1Text.setText((BitUtils.hasFlags(record.state, 1)) ? "\u2713" : "");
                this.bit2Text.setText((BitUtils.hasFlags(record.state, 2)) ? "\u2713" : "");
                this.bit4Text.setText((BitUtils.hasFlags(record.state, 4)) ? "\u2713" : "");
                this.bit8Text.setText((BitUtils.hasFlags(record.state, 8)) ? "\u2713" : "");
                this.bit16Text.setText((BitUtils.hasFlags(record.state, 16)) ? "\u2713" : "");
                this.bit32Text.setText((BitUtils.hasFlags(record.state, 32)) ? "\u2713" : "");
                this.bit64Text.setText((BitUtils.hasFlags(record.state, 64)) ? "\u2713" : "");
                this.bit128Text.setText((BitUtils.hasFlags(record.state, 128)) ? "\u2713" : "");
                this.bit256Text.setText((BitUtils.hasFlags(record.state, 256)) ? "\u2713" : "");
                this.bit512Text.setText((BitUtils.hasFlags(record.state, 512)) ? "\u2713" : "");
                this.bit1024Text.setText((BitUtils.hasFlags(record.state, 1024)) ? "\u2713" : "");
                this.bit2048Text.setText((BitUtils.hasFlags(record.state, 2048)) ? "\u2713" : "");
                this.bit4096Text.setText((BitUtils.hasFlags(record.state, 4096)) ? "\u2713" : "");
                this.bit8192Text.setText((BitUtils.hasFlags(record.state, 8192)) ? "\u2713" : "");
                this.bit16384Text.setText((BitUtils.hasFlags(record.state, 16384)) ? "\u2713" : "");
                this.bit32768Text.setText((BitUtils.hasFlags(record.state, 32768)) ? "\u2713" : "");
                this.bit65536Text.setText((BitUtils.hasFlags(record.state, 65536)) ? "\u2713" : "");
                // Locale.UK fixes the decimal separator as a point whatever the device locale, and
                // "%.3f" gives three decimals, so an average of 37.25 is shown as "37.250".
                this.value1Text.setText(String.format(Locale.UK, "%.3f", GnssApiProfile.averageDouble(record.cn0History)));
                this.value2Text.setText(String.format(Locale.UK, "%.3f", GnssApiProfile.averageDouble(record.basebandCn0History)));
                this.value3Text.setText(String.format(Locale.UK, "%.3f", GnssApiProfile.averageDouble(record.pseudorangeRateUncertainties)));
                this.value4Text.setText(String.format(Locale.UK, "%.3f", GnssApiProfile.averageDouble(record.carrierPhaseUncertainties)));
                this.value5Text.setText(String.format(Locale.UK, "%.3f", GnssApiProfile.averageDouble(record.interSignalBiasUncertainties)));
                // The time uncertainty is averaged as a long and shown as a plain integer unless
                // it is large.
                long svTimeUncertainty = GnssApiProfile.averageLong(record.svTimeUncertainties);
                String uncertaintyText = "" + svTimeUncertainty;
                // Values above 10000 use scientific notation with one integer digit and at most
                // one fraction digit. For example, 123456 is shown as "1.2E5" and 10001 as "1E4",
                // while exactly 10000 stays "10000".
                if (svTimeUncertainty > 10000) {
                    DecimalFormat scientificFormat = new DecimalFormat("0.#E0", new DecimalFormatSymbols(Locale.UK));
                    uncertaintyText = scientificFormat.format(svTimeUncertainty);
                }
                // countText shows this uncertainty value, not a count of measurements.
                this.countText.setText(uncertaintyText);
            }
        }
    }
}
