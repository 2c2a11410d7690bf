/*
 * Shows alert dialogs, a rating dialog and toasts, each through the activity's runOnUiThread.
 * showDialog drops requests whose title and message match a dialog already on screen, then hands
 * the work to a DialogRunnable. That runnable adds the pair to shownKeys through remember once the
 * dialog is visible. forget removes the pair when the dialog is dismissed or when showing it
 * failed. showRatingDialog and showToast do no such bookkeeping, and their requests are never
 * filtered.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.resources.DrawableIds;

public class DialogUtils {

    /**
     * Pairs checked on every showDialog call, whatever allowDuplicate says; a matching pair skips
     * the dialog.
     */
    private static HashSet<ArrayList<String>> pendingKeys = new HashSet<>();

    /**
     * Keys are two-element [title, message] lists; list equality lets the set treat matching pairs
     * as duplicates. A concurrent set, since showDialog reads it from any thread while the UI
     * thread adds and removes keys.
     */
    private static Set<ArrayList<String>> shownKeys = ConcurrentHashMap.newKeySet();

    /**
     * Positions of the title and the message inside each key list.
     */
    private static byte TITLE_INDEX = 0, MESSAGE_INDEX = 1;

    private static boolean shownFlag;

    public static void remember(String title, String message) {

        // Adding a pair equal to one already present leaves the set unchanged, so each pair is
        // held at most once.
        ArrayList<String> itemKey = new ArrayList<>();
        itemKey.add(TITLE_INDEX, title);
        itemKey.add(MESSAGE_INDEX, message);
        shownKeys.add(itemKey);
    }

    public static void showDialog(Activity activity, String title, String message, boolean allowDuplicate, boolean cancelable, final Runnable onDismiss, String firstLabel, Runnable firstAction, String secondLabel, Runnable secondAction, String lastLabel, Runnable lastAction) {
        // A null title or message becomes an empty string, so key comparisons and DialogRunnable's
        // empty checks both work on them.
        if (title == null) {
            title = "";
        }
        if (message == null) {
            message = "";
        }

        // When allowDuplicate is false, a dialog with the same title and message already on screen
        // is not shown again; true skips this check.
        if (!allowDuplicate) {
            for (final ArrayList<String> key : shownKeys) {

                if (key.get(TITLE_INDEX).equals(title) && key.get(MESSAGE_INDEX).equals(message)) {
                    return;
                }
            }
        }

        for (final ArrayList<String> key : pendingKeys) {

            if (key.get(TITLE_INDEX).equals(title) && key.get(MESSAGE_INDEX).equals(message)) {
                return;
            }
        }

        // Runs at once when called on the UI thread and is posted otherwise; the pair joins
        // shownKeys only after the dialog has been shown.
        activity.runOnUiThread(new DialogRunnable(activity, title, cancelable, firstLabel, firstAction, secondLabel, secondAction, lastLabel, lastAction, message, onDismiss));
    }

    public static void forget(String title, String message) {

        ArrayList<String> remove = null;
        // Equal keys cannot coexist in the set, so at most one match is found and removed; a pair
        // that is not present leaves the set untouched.
        for (ArrayList<String> key : shownKeys) {
            if (key.get(TITLE_INDEX).equals(title) && key.get(MESSAGE_INDEX).equals(message)) {
                remove = key;
            }
        }
        if (remove != null) {
            shownKeys.remove(remove);
        }
    }

    public static void showSimpleDialog(Activity activity, final String title, final String message, String firstLabel, Runnable firstAction) {

        // Allows duplicates, is cancelable and has one positive button: firstLabel and firstAction
        // go into the last-button slot, which DialogRunnable maps to the positive button.
        showDialog(activity, title, message, true, true, null, null, null, null, null, firstLabel, firstAction);
    }

    /**
     * Unlike showDialog, this dialog puts the second button on the positive side and the last one
     * on the neutral side, and it records nothing in shownKeys.
     */
    public static void showRatingDialog(final Activity activity, final String title, final String message, final String preamble, final String firstLabel, final Runnable firstAction, final String secondLabel, final Runnable secondAction, final String lastLabel, final Runnable lastAction) {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    // The title must be non-null; otherwise the exception is caught below and no
                    // dialog is shown.
                    if (!title.equals("")) {
                        builder.setTitle(title);
                    }
                    builder.setCancelable(true);
                    if (firstLabel != null) {
                        builder.setNegativeButton(firstLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (firstAction != null) {
                                    firstAction.run();
                                }
                            }
                        });
                    }
                    if (lastLabel != null) {
                        builder.setNeutralButton(lastLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (lastAction != null) {
                                    lastAction.run();
                                }
                            }
                        });
                    }
                    if (secondLabel != null) {
                        builder.setPositiveButton(secondLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (secondAction != null) {
                                    secondAction.run();
                                }
                            }
                        });
                    }

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });

                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });

                    builder.setIcon(DrawableIds.appIcon);
                    AlertDialog dialog = builder.create();

                    // The message, rating bar and preamble are stacked in a centered vertical
                    // layout that serves as the dialog's view; the padding values are in pixels.
                    LinearLayout v = new LinearLayout(activity);

                    v.setOrientation(LinearLayout.VERTICAL);
                    v.setGravity(Gravity.CENTER);
                    v.setPadding(70, 40, 70, 0);
                    v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    TextView m = new TextView(activity);
                    m.setTextColor(Color.BLACK);
                    m.setText(message);
                    m.setTextSize(13);

                    m.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    v.addView(m);

                    // A display-only bar at half scale that always shows five of five stars.
                    RatingBar bar = new RatingBar(activity);
                    bar.setScaleX(0.5f);
                    bar.setScaleY(0.5f);
                    bar.setIsIndicator(true);
                    bar.setNumStars(5);
                    bar.setRating(5f);

                    bar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    v.addView(bar);

                    TextView t = new TextView(activity);
                    t.setText(preamble);
                    t.setTextColor(Color.BLACK);
                    t.setTextSize(13);
                    t.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    v.addView(t);

                    dialog.setView(v);
                    dialog.show();
                    TextView textView = dialog.findViewById(android.R.id.message);
                    textView.setTextSize(13);
                    dialog.findViewById(android.R.id.icon).setScaleX(0.9f);
                    dialog.findViewById(android.R.id.icon).setScaleY(0.9f);
                    dialog.findViewById(android.R.id.icon).setPadding(0, 0, 0, 15);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Shows a long toast on the UI thread; an exception while showing it is printed, not thrown.
     */
    public static void showToast(Activity activity, final CharSequence text) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {

                    Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
                    toast.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
