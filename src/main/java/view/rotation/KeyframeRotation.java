/*
 * Rotates a view by the value advance returns plus the heading of a direction vector in degrees,
 * and reports whether the animation is still active.
 */
package view.rotation;

import android.view.View;

import animation.FrameContext;
import animation.TimedAnimator;

public abstract class KeyframeRotation extends TimedAnimator {

    public abstract boolean applyFrame(View view, float newAngle, long beginTimeNs, FrameContext context);

    /**
     * The curve writes its output into values; index 1 is read as rotational velocity and index 2
     * as the angle returned when that velocity is zero, which also marks the animation inactive.
     */
    public float advance(float position, long beginTimeNs, View view, FrameContext context) {
        curve.evaluate(position, values);
        float rotationalVelocity = values[1];
        if (rotationalVelocity == 0) {
            active = false;
            return values[2];
        }

        if (Float.isNaN(cycle)) {
            throw null;
        }
        // Scaled by 1e-9 from nanoseconds to seconds; the modulo keeps the phase within (-1, 1).
        long deltaNs = beginTimeNs - lastTime;
        // Example: cycle 0.9, velocity 0.5 and 500,000,000 ns elapsed give 0.9 + 0.25 = 1.15,
        // reduced to 0.15.
        cycle = (float) ((cycle + (deltaNs * 1e-9 * rotationalVelocity)) % 1);
        throw null;
    }

    public static class KeyframeRotationImpl extends KeyframeRotation {
        public boolean rotateTowardsTimed(View view, FrameContext context, float position, long beginTimeNs, double directionX, double directionY) {
            view.setRotation(advance(position, beginTimeNs, view, context) + (float) Math.toDegrees(Math.atan2(directionY, directionX)));
            return active;
        }

        @Override
        public boolean applyFrame(View view, float newAngle, long beginTimeNs, FrameContext context) {
            return active;
        }
    }
}
