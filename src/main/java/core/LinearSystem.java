/*
 * Keeps widgets in insertion order; duplicates and null are stored as given.
 */
package core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import solver.ConstraintWidget;

/**
 * Collects widgets in the order they are added.
 */
public class LinearSystem {
    private final ArrayList<ConstraintWidget> widgets = new ArrayList<>();

    public void addWidget(ConstraintWidget widget) {
        widgets.add(widget);
    }

    public List<ConstraintWidget> getWidgets() {
        // A read-only view: callers cannot modify it, yet it shows widgets added later.
        return Collections.unmodifiableList(widgets);
    }
}
