package solver;

import java.util.Arrays;

public abstract class WidgetGroupBase {
    /**
     * Starts with room for 16 widgets and doubles when full: 16, then 32, then 64.
     */
    protected ConstraintWidget[] widgets = new ConstraintWidget[16];
    protected int widgetCount = 0;

    /**
     * Appends a widget, growing the array when it is full.
     */
    public void add(ConstraintWidget widget) {
        if (widgetCount == widgets.length) {
            widgets = Arrays.copyOf(widgets, widgets.length * 2);
        }
        // Null widgets are stored like any other and count towards widgetCount.
        widgets[widgetCount++] = widget;
    }

    public abstract void layout(ConstraintWidgetContainer container);
}
