/*
 * Dismiss listener bound to one DialogRunnable. On dismissal it removes that dialog's
 * title/message pair from DialogUtils, then runs the runnable's onDismiss if there is one.
 */
package app.util;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {

    final DialogRunnable dialogRunnable;

    @Override
    public void onDismiss(DialogInterface dialog) {
        DialogUtils.forget(dialogRunnable.title, dialogRunnable.message);
        if (dialogRunnable.onDismiss != null) {
            dialogRunnable.onDismiss.run();
        }
    }

    DismissListener(DialogRunnable dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }
}
