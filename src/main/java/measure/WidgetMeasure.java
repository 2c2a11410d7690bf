/*
 * Plain mutable carriers for a measure call: the spec gives each axis a behaviour and a size,
 * defaulting to FIXED and 0, and the result returns the measured width and height.
 */
package measure;

import solver.ConstraintWidget.DimensionBehaviour;

public class WidgetMeasure {

    public static class MeasureSpec {
        public DimensionBehaviour horizontalBehaviour = DimensionBehaviour.FIXED;
        public DimensionBehaviour verticalBehaviour = DimensionBehaviour.FIXED;
        public int horizontalDimension = 0;
        public int verticalDimension = 0;
    }

    public static class MeasureResult {
        public int measuredWidth = 0;
        public int measuredHeight = 0;
    }
}
