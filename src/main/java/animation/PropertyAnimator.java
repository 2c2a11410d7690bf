package animation;

public abstract class PropertyAnimator {
    protected float startValue = 0f;
    protected float endValue = 0f;

    /**
     * Interpolates linearly, so position 0 gives startValue and 1 gives endValue.
     */
    public float getValue(float position) {
        // Positions outside 0..1 extrapolate. With start 0 and end 10, position 1.5 gives 15.
        return startValue + (endValue - startValue) * position;
    }
}
