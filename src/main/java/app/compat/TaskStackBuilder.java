package app.compat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Helper for accessing features in {@link android.app.TaskStackBuilder}.
 */
public final class TaskStackBuilder implements Iterable<Intent> {
    /**
     * Intents in launch order. Index 0 becomes the task root and the last entry is the activity
     * the user sees on top.
     */
    private final ArrayList<Intent> mIntents = new ArrayList<>();
    private final Context mContext;

    /**
     * An interface for {@link Activity} classes to implement to supply parent activity stacks
     * for activities that do not explicitly declare their parent activities in the manifest
     * using the {@code parentActivityName} attribute.
     */
    public interface ParentIntentProvider {
        /**
         * Return the parent activity intent for this activity, or null if
         * none should be supplied.
         *
         * @return the parent intent for this activity, or null to use the default logic
         */
        public Intent getParentIntent();
    }

    private TaskStackBuilder(Context context) {
        mContext = context;
    }

    /**
     * Add a new Intent to the task stack. The top of the task stack will be the <em>last</em>
     * Intent added.
     *
     * @param nextIntent the intent to add to the task stack
     * @return this TaskStackBuilder for method chaining
     */
    public TaskStackBuilder addIntent(Intent nextIntent) {
        mIntents.add(nextIntent);
        return this;
    }

    /**
     * Add a chain of Intents that will bring the user to the logical parent of the
     * provided Activity.
     *
     * <p>The last Intent added to the stack builder will be for the immediate parent
     * of {@code sourceActivity}.</p>
     *
     * @param sourceActivity Source activity. The stack builder will be populated
     *                       with the logical parent of this activity.
     * @return this TaskStackBuilder for method chaining
     */
    public TaskStackBuilder addFromActivity(Activity sourceActivity) {
        Intent parent = null;
        // An intent supplied by the activity itself takes priority over the parent lookup.
        if (sourceActivity instanceof ParentIntentProvider) {
            parent = ((ParentIntentProvider) sourceActivity).getParentIntent();
        }
        if (parent == null) {
            parent = NavUtils.getParentActivityIntent(sourceActivity);
        }
        if (parent != null) {
            ComponentName target = parent.getComponent();
            // An implicit parent intent has no component, so one is resolved through the package
            // manager to find the ancestors to walk.
            if (target == null) {
                target = parent.resolveActivity(mContext.getPackageManager());
            }
            // Ancestors are inserted before the parent itself is added, so the stack ends with the
            // immediate parent of the source activity.
            addParentChain(target);
            addIntent(parent);
        }
        return this;
    }

    public TaskStackBuilder addParentChain(ComponentName sourceActivityName) {
        // Every ancestor is inserted at this same index, so each later one lands in front of the
        // earlier ones. Walking from A with parent B and grandparent C leaves the list ending in
        // [C, B].
        final int insertAt = mIntents.size();
        try {
            Intent parent = NavUtils.getParentActivityIntent(mContext, sourceActivityName);
            while (parent != null) {
                mIntents.add(insertAt, parent);
                parent = NavUtils.getParentActivityIntent(mContext, parent.getComponent());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent"
                    + " metadata");
            // A bad component is rethrown as an argument error. Ancestors already inserted before
            // the failure stay in the list.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Start an activity with this TaskStackBuilder, using the supplied Bundle of Activity Options
     * for the first activity from the TaskStackBuilder.
     *
     * @param options Bundle options
     */
    public void startActivitiesWithOptions(Bundle options) {
        // At least one intent is required because intents[0] is modified below.
        if (mIntents.isEmpty()) {
            throw new IllegalStateException(
                    "No intents added to TaskStackBuilder; cannot startActivities");
        }

        // The root intent is copied before its flags are added, so the stored list is left
        // unchanged and the builder can be started again.
        Intent[] intents = mIntents.toArray(new Intent[mIntents.size()]);
        // Make sure we can launch this thing.
        intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        // When the batch launch reports failure, only the top intent is started. NEW_TASK lets it
        // start from a context that is not an activity.
        if (!ContextCompat.startActivities(mContext, intents, options)) {
            // Catastrophic hierarchy loss. Launch only the final Intent.
            Intent lastIntent = new Intent(intents[intents.length - 1]);
            lastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(lastIntent);
        }
    }

    /**
     * Start an activity with this TaskStackBuilder. The intents provided to this builder
     * will be started in order beginning with the first Intent added and ending
     * with the last.
     */
    public void startActivities() {
        startActivitiesWithOptions(null);
    }

    /**
     * Return an Iterator over the Intents backing this TaskStackBuilder.
     *
     * @return Iterator over the intents backing this builder
     */
    @Override
    @Deprecated
    public Iterator<Intent> iterator() {
        // The iterator is backed by the live list, so removing through it changes what gets
        // launched.
        return mIntents.iterator();
    }
    /**
     * Create a new TaskStackBuilder for composing the launch of a new task.
     *
     * @param context context used to resolve and start the activities
     * @return a new TaskStackBuilder
     */
    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }
}
