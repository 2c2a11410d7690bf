package solver;

import core.LinearSystem;
import core.ResolutionAnchor;

public class ConstraintWidget {

    public enum DimensionBehaviour { FIXED, WRAP_CONTENT, MATCH_CONSTRAINT, MATCH_PARENT }

    /**
     * One edge of a widget: its margin and, once resolved, the node holding its position.
     */
    public static class ConstraintAnchor {
        public int margin;
        /**
         * Null until the edge has been resolved.
         */
        public ResolutionAnchor.ResolutionNode resolution;
    }

    public ConstraintAnchor left = new ConstraintAnchor();
    public ConstraintAnchor top = new ConstraintAnchor();
    public ConstraintAnchor right = new ConstraintAnchor();
    public ConstraintAnchor bottom = new ConstraintAnchor();
    public ConstraintAnchor baseline = new ConstraintAnchor();

    /**
     * Horizontal then vertical.
     */
    public DimensionBehaviour[] dimensionBehaviours = {DimensionBehaviour.FIXED, DimensionBehaviour.FIXED};
    /**
     * -1 while the axis is unresolved.
     */
    public int horizontalResolution = -1;
    /**
     * -1 while the axis is unresolved, like the horizontal one.
     */
    public int verticalResolution = -1;
    public int baselineDistance = 0;

    /**
     * 0 visible, 8 gone, as in View.
     */
    protected int visibility = 0;
    /**
     * Null for a widget that has no container.
     */
    private ConstraintWidget parent;
    private boolean invalidated = false;
    private int x = 0;
    private int y = 0;
    private int width = 0;
    private int height = 0;

    public ConstraintWidget getParent() {
        return parent;
    }

    public void setParent(ConstraintWidget parent) {
        this.parent = parent;
    }

    /**
     * A plain widget has no children to clear.
     */
    public void clearChildren() {
    }

    /**
     * Registers this widget with the system. The system decides what it adds for it.
     */
    public void addToSystem(LinearSystem system) {
        system.addWidget(this);
    }

    public void setInvalidated(boolean invalidated) {
        this.invalidated = invalidated;
    }

    public boolean isInvalidated() {
        return invalidated;
    }

    public int getVisibility() {
        return visibility;
    }

    /**
     * Places the widget between two horizontal edges, so the width is right - left.
     */
    public void setHorizontalFrame(int left, int right) {
        this.x = left;
        // Nothing orders the edges, so left 40 and right 10 give width -30.
        this.width = right - left;
    }

    /**
     * Places the widget between two vertical edges, so the height is bottom - top.
     */
    public void setVerticalFrame(int top, int bottom) {
        this.y = top;
        // As with the width, top 50 and bottom 20 give height -30.
        this.height = bottom - top;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
