package animation;

public abstract class TimedAnimator {

    /**
     * Fills values with the position, the velocity and the resting value at a given position.
     */
    public interface Curve {
        void evaluate(float position, float[] values);
    }

    /**
     * A curve already at rest: velocity 0 and a fixed value.
     */
    public static class ConstantCurve implements Curve {
        private final float value;

        public ConstantCurve(float value) {
            this.value = value;
        }

        @Override
        public void evaluate(float position, float[] values) {
            // Slots are 0 position, 1 velocity and 2 resting value, so values needs at least three
            // entries.
            values[0] = position;
            values[1] = 0f;
            values[2] = value;
        }
    }

    /**
     * Until another curve is assigned, the animator rests at 0.
     */
    public Curve curve = new ConstantCurve(0f);
    /**
     * These are the three slots Curve.evaluate writes, filled in place.
     */
    public final float[] values = new float[3];
    /**
     * True until the animation comes to rest.
     */
    public boolean active = true;
    public float cycle = 0f;
    public long lastTime = 0L;
}
