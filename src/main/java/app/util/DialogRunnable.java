/*
 * Builds and shows one alert dialog on whichever thread runs it, using the title, message, up to
 * three labelled buttons and the dismiss callback passed in by DialogUtils.showDialog. Once the
 * dialog is shown, its title/message pair is recorded with DialogUtils.remember so that later
 * identical requests can be skipped. The DismissListener attached here removes the pair again and
 * runs onDismiss. If any step throws, the pair is forgotten so it cannot block a later dialog.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import app.resources.DrawableIds;

class DialogRunnable implements Runnable {
    final Activity activity;
    final String title;
    final boolean cancelable;
    final String firstLabel;
    final Runnable firstAction;
    final String secondLabel;
    final Runnable secondAction;
    final String lastLabel;
    final Runnable lastAction;
    final String message;
    final Runnable onDismiss;

    DialogRunnable(Activity activity, String title, boolean cancelable, String firstLabel, Runnable firstAction, String secondLabel, Runnable secondAction, String lastLabel, Runnable lastAction, String message, Runnable onDismiss) {
        this.activity = activity;
        this.title = title;
        this.cancelable = cancelable;
        this.firstLabel = firstLabel;
        this.firstAction = firstAction;
        this.secondLabel = secondLabel;
        this.secondAction = secondAction;
        this.lastLabel = lastLabel;
        this.lastAction = lastAction;
        this.message = message;
        this.onDismiss = onDismiss;
    }

    @Override
    public void run() {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // Title and message must be non-null; showDialog turns null into an empty string, and
            // an empty title leaves the dialog without a title.
            if (!title.equals("")) {
                builder.setTitle(title);
            }
            builder.setCancelable(cancelable);
            // Buttons map by position: firstLabel becomes negative, secondLabel neutral and
            // lastLabel positive. A null label omits that button, and a null action leaves a
            // button that only closes the dialog.
            if (firstLabel != null) {
                builder.setNegativeButton(firstLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (firstAction != null) {
                            firstAction.run();
                        }
                    }
                });
            }
            if (secondLabel != null) {
                builder.setNeutralButton(secondLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (secondAction != null) {
                            secondAction.run();
                        }
                    }
                });
            }
            if (lastLabel != null) {
                builder.setPositiveButton(lastLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (lastAction != null) {
                            lastAction.run();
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

            // Replaces the empty dismiss listener set just above, because the builder keeps only
            // one. Cancelling also dismisses, so the key is forgotten either way.
            builder.setOnDismissListener(new DismissListener(this));

            builder.setIcon(DrawableIds.appIcon);
            AlertDialog dialog = builder.create();
            if (!message.equals("")) {
                dialog.setMessage(message);
            }
            dialog.show();
            // These views exist only after show, so the message size and the icon's scale and
            // padding are adjusted afterwards.
            TextView textView = dialog.findViewById(android.R.id.message);
            textView.setTextSize(13);
            dialog.findViewById(android.R.id.icon).setScaleX(0.9f);
            dialog.findViewById(android.R.id.icon).setScaleY(0.9f);
            dialog.findViewById(android.R.id.icon).setPadding(0, 0, 0, 15);

            // has something to display
            if (!title.equals("") || !message.equals("")) {
                // Recorded only after show has succeeded, so showDialog's duplicate check counts a
                // dialog only once it is on screen.
                DialogUtils.remember(title, message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Whatever failed, the pair is removed so that an identical later call is not blocked
            // by a dialog that never appeared.
            DialogUtils.forget(title, message);
        }
    }
}
