package animation;

/**
 * A property animator whose value is applied to a view.
 */
public abstract class ViewPropertyAnimator extends PropertyAnimator {
}
