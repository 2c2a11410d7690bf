/*
 * Sets a view's rotation to the animator's value at a position plus a direction's heading;
 * applyRotation is empty.
 */
package view.rotation;

import android.view.View;

import animation.PropertyAnimator;

public abstract class RotationEffect extends PropertyAnimator {

    public abstract void applyRotation(View view, float newRotation);

    public static class RotationEffectImpl extends RotationEffect {
        @Override
        public void applyRotation(View view, float newRotation) {

        }

        public void rotateTowards(View view, float position, double directionX, double directionY) {
            // Heading example: direction (1, 1) gives atan2 of π/4, adding 45 degrees to the
            // animated value.
            view.setRotation(getValue(position) + (float) Math.toDegrees(Math.atan2(directionY, directionX)));
        }
    }
}
