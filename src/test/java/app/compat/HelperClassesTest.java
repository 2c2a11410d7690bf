/*
 * Robolectric tests for small compatibility helpers: the task stack builder, drawable unwrapping,
 * an invisible placeholder view and two rotation helpers. Each is checked through the framework
 * state it leaves behind.
 */
package app.compat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.graphics.drawable.DrawableWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import animation.FrameContext;
import animation.TimedAnimator;
import app.drawable.DrawableCompat;
import legacy.view.InvisibleView;
import view.rotation.KeyframeRotation;
import view.rotation.RotationCompat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelperClassesTest {

    /**
     * The builder takes its parent intent from this activity, and the test expects that intent as
     * the root of the stack.
     */
    public static class ChildActivity extends Activity implements TaskStackBuilder.ParentIntentProvider {
        @Override
        public Intent getParentIntent() {
            return new Intent("parent").setClassName("de.jalneria.rinexlogger", "de.jalneria.android.rinexlogger.MainActivity");
        }
    }

    @Test
    public void taskStackStartsItsIntentsWithTheRootInANewTask() {
        Context context = RuntimeEnvironment.getApplication();
        // A builder with no intents refuses to start.
        assertThrows(IllegalStateException.class, () -> TaskStackBuilder.create(context).startActivities());
        TaskStackBuilder.create(context)
                .addFromActivity(Robolectric.buildActivity(ChildActivity.class).get())
                .addIntent(new Intent("top"))
                .startActivities();
        // the shadow hands back the most recent start first
        assertEquals("top", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // The second start read back is the earliest one, the root, which carries the task flags
        // checked below.
        Intent root = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("parent", root.getAction());
        // The root needs all three flags: it starts a new task, clears earlier activities and sits
        // over the home screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME, root.getFlags());
    }

    @Test
    public void unwrapRemovesOneWrapper() {
        Drawable inner = new ColorDrawable(0xff00ff00);
        DrawableWrapper wrapper = new DrawableWrapper(inner);
        // Only one layer comes off: the doubly wrapped drawable yields its inner wrapper, and a
        // plain drawable returns itself.
        assertSame(inner, DrawableCompat.unwrap(wrapper));
        assertSame(wrapper, DrawableCompat.unwrap(new DrawableWrapper(wrapper)));
        assertSame(inner, DrawableCompat.unwrap(inner));
    }

    @Test
    public void invisibleViewTakesSpaceButShowsNothing() {
        InvisibleView view = new InvisibleView(RuntimeEnvironment.getApplication());
        assertEquals(View.INVISIBLE, view.getVisibility());
        // The minimum width of 48 loses to the AT_MOST bound of 30, and the EXACTLY height of 20
        // is taken as given, so the view still occupies measured space.
        view.setMinimumWidth(48);
        view.measure(View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        assertEquals(30, view.getMeasuredWidth());
        assertEquals(20, view.getMeasuredHeight());
    }

    @Test
    public void rotationsTurnTheViewByTheDirectionsAngle() {
        View view = new View(RuntimeEnvironment.getApplication());
        // Both helpers write their result into the view's rotation. With these arguments the
        // keyframe helper, driven by a constant curve of 30, ends at 120 degrees and returns
        // false.
        new RotationCompat.RotationCompatImpl().rotateTowards(view, 0.5f, 1, 1);
        assertEquals(45f, view.getRotation(), 1e-4);

        KeyframeRotation.KeyframeRotationImpl keyframes = new KeyframeRotation.KeyframeRotationImpl();
        keyframes.curve = new TimedAnimator.ConstantCurve(30f);
        assertFalse(keyframes.rotateTowardsTimed(view, new FrameContext(), 0.5f, 0L, 0, 1));
        assertEquals(120f, view.getRotation(), 1e-4);
    }
}
