/*
 * Shows GNSS measurement results on one inflated layout: per-constellation signal counts in plain,
 * green and blue rows, two signal groups as counts, percentages and progress bars, average signal
 * strength per group, and the receiver time with hardware details. The fragment moves between
 * three states: searching (idle), pending and fixed. updateMeasurements moves it from idle to
 * pending on the first event. It then moves between pending and fixed depending on what
 * GnssMeasurementUtil.hasFullBias reports for each event's clock. Pending and searching each start
 * a background thread that sleeps for a timeout and then posts a message to the UI thread if the
 * state has not moved on. Fade animations swap the status and message views for the result rows
 * when the state becomes fixed.
 */
package app.gnss.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.GnssMeasurementsEvent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Locale;

import gnss.GnssMeasurementUtil;
import gnss.LayoutIds;
import gnss.SignalStats;
import gnss.StringIds;
import app.gnss.measure.GnssApiProfile;
import app.gnss.time.GnssSettings;

import static gnss.ResourceIds.*;

/**
 * Every view lookup goes through rootView, so each method that touches views relies on
 * onCreateView having inflated it first.
 */
public class SkyViewFragment extends Fragment {

    /**
     * Inflated once and kept for the life of the fragment instance; later onCreateView calls
     * return this same view instead of inflating a new one.
     */
    private View rootView;
    /**
     * Refreshed on every updateMeasurements call once the fragment has left the idle state; all
     * counts, group sizes and signal sums shown come from its getters after that refresh.
     */
    private SignalStats signalStats = new SignalStats();

    /**
     * Idle means no event has arrived yet since the searching view was shown; the searching
     * timeout thread only posts its message while the state is still idle.
     */
    final byte STATE_IDLE = 0;
    /**
     * Pending means events are arriving but the clock has not yet passed the full-bias check; the
     * result rows stay transparent in this state.
     */
    final byte STATE_PENDING = 1;
    /**
     * Fixed means the clock passed the full-bias check; the result rows have been faded in.
     */
    final byte STATE_FIXED = 2;
    /**
     * Written on the UI thread and read by the timeout threads after they wake, to decide whether
     * their message still applies.
     */
    byte state = STATE_IDLE;

    /**
     * Only used inside the searching-timeout message, between its prefix and suffix strings; the
     * no-argument constructor leaves it unset.
     */
    private String sourceName;

    /**
     * Each fade uses this duration; because the fade-in starts only when the message fade-out
     * ends, the full swap takes about twice this long.
     */
    final int FADE_DURATION_MS = 100;

    /**
     * Wait before the searching message is replaced by the searching-timeout text.
     */
    final int LONG_TIMEOUT_MS = 10000;
    /**
     * Wait before the pending message is replaced by the pending-timeout text.
     */
    final int SHORT_TIMEOUT_MS = 7000;


    /**
     * The name passed here is shown to the user only if no measurements arrive within the long
     * timeout.
     */
    public SkyViewFragment(String sourceName) {
        this.sourceName = sourceName;
    }

    /**
     * For the system, which recreates a fragment through this constructor.
     */
    public SkyViewFragment() {
    }


    /**
     * Restores the layout to its pre-result look without starting any animation. The status and
     * message rows get both visibility and full alpha back. Every result row gets alpha 0 but
     * keeps its current visibility, so a row already made VISIBLE stays in the layout and only
     * becomes transparent. satStatus is not touched here; both callers handle it themselves before
     * this runs.
     */
    private void resetRowAlphas() {
        //Shows the status views and hides all result rows
        rootView.findViewById(STATUS_ROW).setVisibility(View.VISIBLE);
        // Visibility alone is not enough after animateRowsIn: that faded this row to alpha 0 and
        // then set it GONE, so without this alpha reset it would be laid out again but stay
        // invisible.
        rootView.findViewById(STATUS_ROW).setAlpha(1.0f);
        rootView.findViewById(MESSAGE_ROW).setVisibility(View.VISIBLE);
        rootView.findViewById(MESSAGE_ROW).setAlpha(1.0f);
        rootView.findViewById(GLO_L1_GREEN_ROW).setAlpha(0.0f);
        rootView.findViewById(GLO_LABEL_ROW).setAlpha(0.0f);
        rootView.findViewById(GLO_L1_ROW).setAlpha(0.0f);
        rootView.findViewById(GAL_E5A_BLUE_ROW).setAlpha(0.0f);
        rootView.findViewById(GAL_E1C_BLUE_ROW).setAlpha(0.0f);
        rootView.findViewById(GAL_E1B_BLUE_ROW).setAlpha(0.0f);
        rootView.findViewById(GAL_E1B_GREEN_ROW).setAlpha(0.0f);
        rootView.findViewById(GAL_E1C_GREEN_ROW).setAlpha(0.0f);
        rootView.findViewById(GAL_E5A_GREEN_ROW).setAlpha(0.0f);
        rootView.findViewById(GPS_L5_BLUE_ROW).setAlpha(0.0f);
        rootView.findViewById(GPS_L1_BLUE_ROW).setAlpha(0.0f);
        rootView.findViewById(GPS_L1_GREEN_ROW).setAlpha(0.0f);
        rootView.findViewById(GPS_L5_GREEN_ROW).setAlpha(0.0f);
        rootView.findViewById(PDR1_LABEL_ROW).setAlpha(0.0f);
        rootView.findViewById(PDR1_ROW).setAlpha(0.0f);
        rootView.findViewById(PDRPROG1_ROW).setAlpha(0.0f);
        rootView.findViewById(GLO_L1_BLUE_ROW).setAlpha(0.0f);
        rootView.findViewById(PDR3_LABEL_ROW).setAlpha(0.0f);
        rootView.findViewById(PDR3_ROW).setAlpha(0.0f);
        rootView.findViewById(PDRPROG2_ROW).setAlpha(0.0f);
        rootView.findViewById(PDR2_LABEL_ROW).setAlpha(0.0f);
        rootView.findViewById(PDR2_ROW).setAlpha(0.0f);
        rootView.findViewById(PDRPROG3_ROW).setAlpha(0.0f);
        rootView.findViewById(PDR4_LABEL_ROW).setAlpha(0.0f);
        rootView.findViewById(PDR4_ROW).setAlpha(0.0f);
        rootView.findViewById(PDRPROG4_ROW).setAlpha(0.0f);
        rootView.findViewById(SIGNAL_STRENGTH_LABEL_ROW).setAlpha(0.0f);
        rootView.findViewById(SIGNAL_STRENGTH_ROW).setAlpha(0.0f);
        rootView.findViewById(TOTALS_ROW).setAlpha(0.0f);
        rootView.findViewById(PROGRESS_ROW).setAlpha(0.0f);
        rootView.findViewById(ACCURACY1_ROW).setAlpha(0.0f);
        rootView.findViewById(GPS_LABEL_ROW).setAlpha(0.0f);
        rootView.findViewById(GPS_L1_ROW).setAlpha(0.0f);
        rootView.findViewById(GPS_L5_ROW).setAlpha(0.0f);
        rootView.findViewById(GAL_LABEL_ROW).setAlpha(0.0f);
        rootView.findViewById(GAL_E1C_ROW).setAlpha(0.0f);
        rootView.findViewById(GAL_E1B_ROW).setAlpha(0.0f);
        rootView.findViewById(GAL_E5A_ROW).setAlpha(0.0f);
        rootView.findViewById(ACCURACY2_ROW).setAlpha(0.0f);
    }

    /**
     * Runs three fade-outs in parallel (status row, satStatus, message row) and sets each to GONE
     * when it ends, so they stop taking layout space. The fade-in of every result row is started
     * only from the message row's end listener. Results therefore appear after the message has
     * left rather than overlapping it. Each fade-in goes from the row's current alpha, normally 0
     * from resetRowAlphas, to 1.
     */
    private void animateRowsIn() {
        //Fades the status views out, then fades all result rows in
        rootView.findViewById(STATUS_ROW).animate().alpha(0.0f).setDuration(FADE_DURATION_MS).
                setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        rootView.findViewById(STATUS_ROW).setVisibility(View.GONE);
                    }
                });
        // satStatus is faded as well because a timeout message may have been made visible in it
        // before the fix arrived.
        rootView.findViewById(satStatus).animate().alpha(0.0f).setDuration(FADE_DURATION_MS).
                setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        rootView.findViewById(satStatus).setVisibility(View.GONE);
                    }
                });
        rootView.findViewById(MESSAGE_ROW).animate().alpha(0.0f).setDuration(FADE_DURATION_MS).
                setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        rootView.findViewById(MESSAGE_ROW).setVisibility(View.GONE);
                        // From here on each row gets its own ShowViewListener, which sets the row
                        // VISIBLE when its fade-in ends.
                        rootView.findViewById(GLO_L1_GREEN_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GLO_L1_GREEN_ROW)));
                        rootView.findViewById(GLO_LABEL_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GLO_LABEL_ROW)));
                        rootView.findViewById(GLO_L1_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GLO_L1_ROW)));
                        rootView.findViewById(GAL_E5A_BLUE_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GAL_E5A_BLUE_ROW)));
                        rootView.findViewById(GAL_E1C_BLUE_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GAL_E1C_BLUE_ROW)));
                        rootView.findViewById(GAL_E1B_BLUE_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GAL_E1B_BLUE_ROW)));
                        rootView.findViewById(GAL_E1B_GREEN_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GAL_E1B_GREEN_ROW)));
                        rootView.findViewById(GAL_E1C_GREEN_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GAL_E1C_GREEN_ROW)));
                        rootView.findViewById(GAL_E5A_GREEN_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GAL_E5A_GREEN_ROW)));
                        rootView.findViewById(GPS_L5_BLUE_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GPS_L5_BLUE_ROW)));
                        rootView.findViewById(GPS_L1_BLUE_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GPS_L1_BLUE_ROW)));
                        rootView.findViewById(GPS_L1_GREEN_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GPS_L1_GREEN_ROW)));
                        rootView.findViewById(GPS_L5_GREEN_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GPS_L5_GREEN_ROW)));
                        rootView.findViewById(PDR1_LABEL_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(PDR1_LABEL_ROW)));
                        rootView.findViewById(PDR1_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(PDR1_ROW)));
                        rootView.findViewById(PDRPROG1_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(PDRPROG1_ROW)));
                        rootView.findViewById(GLO_L1_BLUE_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GLO_L1_BLUE_ROW)));
                        rootView.findViewById(PDR3_LABEL_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(PDR3_LABEL_ROW)));
                        rootView.findViewById(PDR3_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(PDR3_ROW)));
                        rootView.findViewById(PDRPROG2_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(PDRPROG2_ROW)));
                        rootView.findViewById(PDR2_LABEL_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(PDR2_LABEL_ROW)));
                        rootView.findViewById(PDR2_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(PDR2_ROW)));
                        rootView.findViewById(PDRPROG3_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(PDRPROG3_ROW)));
                        rootView.findViewById(PDR4_LABEL_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(PDR4_LABEL_ROW)));
                        rootView.findViewById(PDR4_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(PDR4_ROW)));
                        rootView.findViewById(PDRPROG4_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(PDRPROG4_ROW)));
                        rootView.findViewById(SIGNAL_STRENGTH_LABEL_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(SIGNAL_STRENGTH_LABEL_ROW)));
                        rootView.findViewById(SIGNAL_STRENGTH_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(SIGNAL_STRENGTH_ROW)));
                        rootView.findViewById(TOTALS_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(TOTALS_ROW)));
                        rootView.findViewById(PROGRESS_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(PROGRESS_ROW)));
                        rootView.findViewById(ACCURACY1_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(ACCURACY1_ROW)));
                        rootView.findViewById(GPS_LABEL_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GPS_LABEL_ROW)));
                        rootView.findViewById(GPS_L1_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GPS_L1_ROW)));
                        rootView.findViewById(GPS_L5_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GPS_L5_ROW)));
                        rootView.findViewById(GAL_LABEL_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GAL_LABEL_ROW)));
                        rootView.findViewById(GAL_E1C_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GAL_E1C_ROW)));
                        rootView.findViewById(GAL_E1B_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GAL_E1B_ROW)));
                        rootView.findViewById(GAL_E5A_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(GAL_E5A_ROW)));
                        rootView.findViewById(ACCURACY2_ROW).animate().alpha(1.0f).setDuration(FADE_DURATION_MS).
                                setListener(new ShowViewListener(rootView.findViewById(ACCURACY2_ROW)));
                    }
                });
    }


    /**
     * The animation runs asynchronously, so the state is already fixed by the time any fade
     * completes.
     */
    private void showFixedState() {
        animateRowsIn();
        state = STATE_FIXED;
    }

    /**
     * Hides satStatus with INVISIBLE so it keeps its space. It then resets the rows, sets the
     * pending state before the timeout thread starts, and shows the pending message. Each call
     * starts a new thread without touching earlier ones. A thread from a previous pending period
     * that is still sleeping will also post its message if the state is pending again when it
     * wakes.
     */
    private void showPendingState() {

        ((TextView)rootView.findViewById(satStatus)).setVisibility(View.INVISIBLE);
        resetRowAlphas();
        state = STATE_PENDING;
        ((TextView)rootView.findViewById(MESSAGE_ROW)).setText(getString(StringIds.PENDING_MESSAGE));

        // A plain thread is used only to wait; the UI change itself is posted back with
        // runOnUiThread because views must be changed on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(SHORT_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    // An interrupt only logs the stack trace; execution still falls through to the
                    // state check below.
                    e.printStackTrace();
                }

                // The timeout message appears only if no event has passed the full-bias check
                // during the wait. If the state went to fixed and back to pending meanwhile, the
                // check still succeeds.
                if (state == STATE_PENDING) {
                    Activity a = getActivity();
                    // getActivity returns null once the fragment is detached, in which case
                    // nothing is posted.
                    if (null == a) return;
                    // The runnable runs later on the UI thread, so the fragment can be detached
                    // between the check above and this point; hence the isAdded guard inside.
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have been detached since the check above.
                            if (!isAdded()) return;
                            ((TextView) rootView.findViewById(satStatus)).setText(getString(StringIds.PENDING_TIMEOUT_MESSAGE));
                            ((TextView) rootView.findViewById(satStatus)).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same pattern as showPendingState, but it puts the state back to idle, shows the searching
     * message and uses the longer timeout. Calling it resets the state machine, so the next
     * updateMeasurements call starts the cycle again from idle.
     */
    private void showSearchingState() {

        ((TextView)rootView.findViewById(satStatus)).setVisibility(View.INVISIBLE);
        resetRowAlphas();
        state = STATE_IDLE;
        ((TextView)rootView.findViewById(MESSAGE_ROW)).setText(getString(StringIds.SEARCHING_MESSAGE));

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A sleep cut short by an interrupt proceeds straight to the idle check, so the
                // message can appear early.
                try {
                    Thread.sleep(LONG_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // updateMeasurements leaves idle on the very first event, so this message appears
                // only when no event at all arrived during the wait.
                if (state == STATE_IDLE) {
                    Activity a = getActivity();
                    if (null == a) return;
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Same detachment guard as in the pending timeout, needed for the same
                            // reason.
                            if (!isAdded()) return;
                            ((TextView) rootView.findViewById(satStatus)).setText(getString(StringIds.SEARCHING_TIMEOUT_PREFIX) + " " + sourceName + getString(StringIds.SEARCHING_TIMEOUT_SUFFIX));
                            ((TextView) rootView.findViewById(satStatus)).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();

    }

    // colour: 0 = green, 1 = light blue, anything else keeps the default colour
    Spannable buildLabel (String prefix, String left, String right, byte colour) {
        // Builds a label of two or three lines: the prefix, a newline, the left text, and the
        // right text on its own line when right is not null. For prefix " L1 ", left "5" and right
        // "3", the content is " L1 \n5\n3" and the prefix region spans indices 0 to 5, covering
        // the prefix and its newline. With an empty prefix, as in the header labels, that region
        // is just the leading newline.
        String content = prefix + "\n" + left + ((right == null) ? "" : "\n" + right);
        Spannable label = new SpannableString(content);
        // The prefix and its newline are drawn at 0.9 of the normal size.
        label.setSpan(new RelativeSizeSpan(0.9f), 0, prefix.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Adds 10 pixels to the bottom and descent metrics of the lines covered by the prefix
        // region, which widens the gap between the prefix and the values under it.
        label.setSpan(new LineHeightSpan() {
            @Override
            public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
                fm.bottom += 10;
                fm.descent += 10;
            }
        }, 0, prefix.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Everything after the prefix region, left and right values alike, is enlarged to 1.2
        // times the normal size.
        label.setSpan(new RelativeSizeSpan(1.2f), prefix.length() + 1, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The colour spans cover only the value part, so the prefix keeps the default text colour
        // in coloured rows too.
        if (colour == 0)
            label.setSpan(new ForegroundColorSpan(Color.GREEN), prefix.length() + 1, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The blue is read from the platform colour resources through the hosting activity.
        if (colour == 1)
            label.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(android.R.color.holo_blue_light, null)), prefix.length() + 1, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // For any colour other than 0 or 1, such as the -1 used by the plain rows, only the size
        // and spacing spans are applied.
        return label;
    }

    /**
     * Entry point for each measurement event. It first applies state transitions, then refreshes
     * the statistics and rewrites every result row. The rows are rewritten in the pending state
     * too, while they are transparent, so they already hold current values when they fade in.
     * Calls must come after onCreateView, since every update reads and writes views through
     * rootView.
     */
    public void updateMeasurements(GnssMeasurementsEvent event, GnssApiProfile profile, GnssSettings settings, String hardwareModel, String yearOfHardware) {

        // The first event after searching only switches to pending, which also starts the pending
        // timeout. That event is not counted or drawn.
        if (state == STATE_IDLE) {
            showPendingState();
            return;
        }

        // Promotion to fixed starts the fade-in; the rows written below in this same call are the
        // first values shown.
        if (state == STATE_PENDING && GnssMeasurementUtil.hasFullBias(event.getClock())) {
            showFixedState();
        }

        // Checked after the promotion step, so demotion happens only when hasFullBias reports
        // false for this event's clock. Demotion makes the rows transparent again and restarts the
        // pending timeout.
        if (state == STATE_FIXED && !GnssMeasurementUtil.hasFullBias(event.getClock())) {
            showPendingState();
        }

        // The rows set next all use buildLabel. Plain rows pass -1, green rows 0 and blue rows 1.
        // GLONASS with BDS and GPS with QZSS share two-line values, while each Galileo row has a
        // single value.
        signalStats.update(event.getMeasurements(), true, false, false, false, profile, settings);

        ((TextView) rootView.findViewById(GLO_LABEL_ROW)).setText(buildLabel("","GLONASS", "BDS", (byte) -1));
        ((TextView) rootView.findViewById(GLO_L1_ROW)).setText(buildLabel(" L1 ", Integer.toString(signalStats.glonassCount()), Integer.toString(signalStats.beidouCount()), (byte) -1));
        ((TextView) rootView.findViewById(GLO_L1_GREEN_ROW)).setText(buildLabel(" L1 ", Integer.toString(signalStats.glonassGreenCount()), Integer.toString(signalStats.beidouGreenCount()), (byte) 0));
        ((TextView) rootView.findViewById(GLO_L1_BLUE_ROW)).setText(buildLabel(" L1 ", Integer.toString(signalStats.glonassBlueCount()), Integer.toString(signalStats.beidouBlueCount()), (byte) 1));

        ((TextView) rootView.findViewById(GAL_LABEL_ROW)).setText(buildLabel("", "GALILEO", null, (byte) -1));
        ((TextView) rootView.findViewById(GAL_E1B_ROW)).setText(buildLabel("E1B", Integer.toString(signalStats.galileoE1bCount()), null, (byte) -1));
        ((TextView) rootView.findViewById(GAL_E1C_ROW)).setText(buildLabel("E1C",  Integer.toString(signalStats.galileoE1cCount()), null, (byte) -1));
        ((TextView) rootView.findViewById(GAL_E5A_ROW)).setText(buildLabel("E5A",  Integer.toString(signalStats.galileoE5aCount()), null, (byte) -1));

        ((TextView) rootView.findViewById(GAL_E1B_GREEN_ROW)).setText(buildLabel("E1B", Integer.toString(signalStats.galileoE1bGreenCount()), null, (byte) 0));
        ((TextView) rootView.findViewById(GAL_E1C_GREEN_ROW)).setText(buildLabel("E1C", Integer.toString(signalStats.galileoE1cGreenCount()), null, (byte) 0));
        ((TextView) rootView.findViewById(GAL_E5A_GREEN_ROW)).setText(buildLabel("E5A",  Integer.toString(signalStats.galileoE5aGreenCount()), null, (byte) 0));

        ((TextView) rootView.findViewById(GAL_E1B_BLUE_ROW)).setText(buildLabel("E1B", Integer.toString(signalStats.galileoE1bBlueCount()), null, (byte) 1));
        ((TextView) rootView.findViewById(GAL_E1C_BLUE_ROW)).setText(buildLabel("E1C", Integer.toString(signalStats.galileoE1cBlueCount()), null, (byte) 1));
        ((TextView) rootView.findViewById(GAL_E5A_BLUE_ROW)).setText(buildLabel("E5A",  Integer.toString(signalStats.galileoE5aBlueCount()), null, (byte) 1));

        ((TextView) rootView.findViewById(GPS_LABEL_ROW)).setText(buildLabel("","GPS", "QZSS", (byte) -1));
        ((TextView) rootView.findViewById(GPS_L1_ROW)).setText(buildLabel(" L1 ", Integer.toString(signalStats.gpsL1Count()), Integer.toString(signalStats.qzssL1Count()), (byte) -1));
        ((TextView) rootView.findViewById(GPS_L5_ROW)).setText(buildLabel(" L5 ", Integer.toString(signalStats.gpsL5Count()), Integer.toString(signalStats.qzssL5Count()), (byte) -1));

        ((TextView) rootView.findViewById(GPS_L1_GREEN_ROW)).setText(buildLabel(" L1 ", Integer.toString(signalStats.gpsL1GreenCount()), Integer.toString(signalStats.qzssL1GreenCount()), (byte) 0));
        ((TextView) rootView.findViewById(GPS_L5_GREEN_ROW)).setText(buildLabel(" L5 ", Integer.toString(signalStats.gpsL5GreenCount()), Integer.toString(signalStats.qzssL5GreenCount()), (byte) 0));

        ((TextView) rootView.findViewById(GPS_L1_BLUE_ROW)).setText(buildLabel(" L1 ", Integer.toString(signalStats.gpsL1BlueCount()), Integer.toString(signalStats.qzssL1BlueCount()), (byte) 1));
        ((TextView) rootView.findViewById(GPS_L5_BLUE_ROW)).setText(buildLabel(" L5 ", Integer.toString(signalStats.gpsL5BlueCount()), Integer.toString(signalStats.qzssL5BlueCount()), (byte) 1));


        // Format is count/size followed by a truncated percentage. For primary 7 and size 12: 7 *
        // 100 / 12 = 58.33, cast to 58, giving " 7/12  58%". With a group size of zero the
        // percentage is replaced by five spaces, which avoids dividing by zero and keeps the text
        // as wide as a space, three digits and "%".
        if (signalStats.firstGroupSize() > 0) {
            ((TextView) rootView.findViewById(PDR1_ROW)).setText(String.format("%2d", signalStats.firstGroupPrimaryCount()) + "/" + String.format("%-2d", signalStats.firstGroupSize()) + " " + String.format("%3d", (int) (signalStats.firstGroupPrimaryCount() * 100.0f / signalStats.firstGroupSize())) + "%");
            ((TextView) rootView.findViewById(PDR2_ROW)).setText(String.format("%2d", signalStats.firstGroupSecondaryCount()) + "/" + String.format("%-2d", signalStats.firstGroupSize()) + " " + String.format("%3d", (int) (signalStats.firstGroupSecondaryCount() * 100.0f / signalStats.firstGroupSize())) + "%");
        } else {
            ((TextView) rootView.findViewById(PDR1_ROW)).setText(String.format("%2d", signalStats.firstGroupPrimaryCount()) + "/" + String.format("%-2d", signalStats.firstGroupSize()) + "     ");
            ((TextView) rootView.findViewById(PDR2_ROW)).setText(String.format("%2d", signalStats.firstGroupSecondaryCount()) + "/" + String.format("%-2d", signalStats.firstGroupSize()) + "     ");
        }

        // Same layout for the second group: PDR3 shows the second group's primary count and PDR4
        // its secondary count. The progress bars that follow use each group size as the maximum,
        // so with an empty group both maximum and progress come from zero sizes.
        if (signalStats.secondGroupSize() > 0) {
            ((TextView) rootView.findViewById(PDR3_ROW)).setText(String.format("%2d", signalStats.secondGroupPrimaryCount()) + "/" + String.format("%-2d", signalStats.secondGroupSize()) + " " + String.format("%3d", (int) (signalStats.secondGroupPrimaryCount() * 100.0f / signalStats.secondGroupSize())) + "%");
            ((TextView) rootView.findViewById(PDR4_ROW)).setText(String.format("%2d", signalStats.secondGroupSecondaryCount()) + "/" + String.format("%-2d", signalStats.secondGroupSize()) + " " + String.format("%3d", (int) (signalStats.secondGroupSecondaryCount() * 100.0f / signalStats.secondGroupSize())) + "%");
        } else {
            ((TextView) rootView.findViewById(PDR3_ROW)).setText(String.format("%2d", signalStats.secondGroupPrimaryCount()) + "/" + String.format("%-2d", signalStats.secondGroupSize()) + "     ");
            ((TextView) rootView.findViewById(PDR4_ROW)).setText(String.format("%2d", signalStats.secondGroupSecondaryCount()) + "/" + String.format("%-2d", signalStats.secondGroupSize()) + "     ");
        }

        ((ProgressBar) rootView.findViewById(PDRPROG1_ROW)).setMax(signalStats.firstGroupSize());
        ((ProgressBar) rootView.findViewById(PDRPROG1_ROW)).setProgress(signalStats.firstGroupPrimaryCount());
        ((ProgressBar) rootView.findViewById(PDRPROG2_ROW)).setMax(signalStats.secondGroupSize());
        ((ProgressBar) rootView.findViewById(PDRPROG2_ROW)).setProgress(signalStats.secondGroupPrimaryCount());
        ((ProgressBar) rootView.findViewById(PDRPROG3_ROW)).setMax(signalStats.firstGroupSize());
        ((ProgressBar) rootView.findViewById(PDRPROG3_ROW)).setProgress(signalStats.firstGroupSecondaryCount());
        ((ProgressBar) rootView.findViewById(PDRPROG4_ROW)).setMax(signalStats.secondGroupSize());
        ((ProgressBar) rootView.findViewById(PDRPROG4_ROW)).setProgress(signalStats.secondGroupSecondaryCount());

        // A group of zero shows a dash placeholder instead of an average.
        String firstGroupAverage = signalStats.firstGroupSize() > 0 ? String.format(java.util.Locale.UK, "%5.2fdB", signalStats.firstGroupSnrSum() / signalStats.firstGroupSize()) : "   -   ";
        // Locale.UK pins the decimal separator to a dot whatever the device locale is; an average
        // of 35.456 prints as "35.46dB". The two averages are separated by a blank line, and a
        // missing second group gets the same dash placeholder as the first.
        int secondGroupSize = signalStats.secondGroupSize();
        if (secondGroupSize > 0)
            ((TextView) rootView.findViewById(SIGNAL_STRENGTH_ROW)).setText(firstGroupAverage + "\n\n" + String.format(java.util.Locale.UK, "%5.2fdB", signalStats.secondGroupSnrSum() / secondGroupSize));
        else
            ((TextView) rootView.findViewById(SIGNAL_STRENGTH_ROW)).setText(firstGroupAverage + "\n\n   -   ");

        String displayedDate;
        // The calendar is derived from the event clock's time and full bias, together with the
        // current settings.
        Calendar now =  GnssMeasurementUtil.gpsCalendar(event.getClock().getTimeNanos(),event.getClock().getFullBiasNanos(), false, 0, settings);
        // Calendar.MONTH counts from zero, hence the +1. Month and day are padded with a space
        // rather than a zero, and the weekday uses the short English name because of Locale.US.
        displayedDate = now.get(Calendar.YEAR) +  "/" + String.format(java.util.Locale.UK,"%2d", now.get(Calendar.MONTH)+1) +  "/" + String.format(java.util.Locale.UK,"%2d", now.get(Calendar.DAY_OF_MONTH)) + " (" + now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US) + ")";

        // The hour is space-padded while minutes and seconds are zero-padded; hour 9, minute 5,
        // second 7 gives " 9:05:07". The final text stacks the time header, time and date, then
        // the hardware model and its year in parentheses.
        String dateTime = String.format(java.util.Locale.UK,"%2d", now.get(Calendar.HOUR_OF_DAY)) + ":" + String.format(java.util.Locale.UK,"%02d", now.get(Calendar.MINUTE))  + ":" + String.format(java.util.Locale.UK,"%02d", now.get(Calendar.SECOND));
        ((TextView) rootView.findViewById(ACCURACY2_ROW)).setText(getString(StringIds.TIME_HEADER) + "\n\n" +  dateTime + "  " + displayedDate + "\n\n\nHardware:\n\n" + hardwareModel + "\n\n" + "(" + yearOfHardware + ")");

    }

    /**
     * Inflates the layout only the first time and returns the kept view on later calls. It then
     * re-enters the current state's show method, which starts a new timeout thread for idle or
     * pending. For fixed it replays the row fade-in from the rows' current alpha, without
     * resetting them first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(LayoutIds.SKYVIEW, container, false);
        }
        if (state == STATE_IDLE)
            showSearchingState();
        if (state == STATE_PENDING)
            showPendingState();
        if (state == STATE_FIXED)
            showFixedState();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Sets the view VISIBLE only once its fade-in ends, so a row that was hidden before the fade
     * shows only at the end. resetRowAlphas never undoes this visibility, so later resets make
     * such rows transparent but keep them VISIBLE.
     */
    class ShowViewListener extends AnimatorListenerAdapter {
        View view;
        public ShowViewListener (View v) { view = v; }
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            view.setVisibility(View.VISIBLE);
        }
    }

}
