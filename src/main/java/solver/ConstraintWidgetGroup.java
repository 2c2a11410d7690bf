/*
 * A widget group whose layout step only marks each child widget invalidated, and which can test
 * whether any child belongs to a given set. Both walks cover the first widgetCount slots of the
 * inherited widgets array.
 */
package solver;

import java.util.HashSet;

public class ConstraintWidgetGroup extends WidgetGroupBase {
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;
    private int minWidth = 0;
    private int minHeight = 0;
    private int maxWidth = 0;
    private int maxHeight = 0;
    private boolean optimized = false;
    private int resolvedWidth = 0;
    private int resolvedHeight = 0;
    protected measure.WidgetMeasure.MeasureSpec measureSpec = new measure.WidgetMeasure.MeasureSpec();
    measure.WidgetMeasure.MeasureResult measureResult = null;

    public void invalidateChildren() {
        for (int i = 0; i < this.widgetCount; i++) {
            ConstraintWidget constraintWidget = widgets[i];
            // Null slots within widgetCount are skipped here, while containsAny below passes them
            // to HashSet.contains, which accepts null.
            if (constraintWidget != null) {
                constraintWidget.setInvalidated(true);
            }
        }
    }

    public boolean containsAny(HashSet<ConstraintWidget> set) {
        for (int i = 0; i < this.widgetCount; i++) {
            if (set.contains(widgets[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void layout(ConstraintWidgetContainer constraintWidgetContainer) {
        invalidateChildren();
    }

    public boolean isOptimized() {
        return optimized;
    }
}
