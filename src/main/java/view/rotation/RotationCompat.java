/*
 * Rotates a view to the animator's value at a position plus a direction vector's heading;
 * applyRotation does nothing.
 */
package view.rotation;

import android.view.View;

import animation.ViewPropertyAnimator;

public abstract class RotationCompat extends ViewPropertyAnimator {

    public abstract void applyRotation(View view, float newRotation);

    public static class RotationCompatImpl extends RotationCompat {
        @Override
        public void applyRotation(View view, float newRotation) {

        }

        public void rotateTowards(View view, float position, double directionX, double directionY) {
            // atan2 gives radians in (-π, π], so direction (0, 1) adds 90 degrees and (-1, 0) adds
            // 180.
            view.setRotation(getValue(position) + (float) Math.toDegrees(Math.atan2(directionY, directionX)));
        }
    }
}
