/*
 * Checks layout-solver helpers. It covers resolving a match-parent child against its container,
 * the order widgets enter a LinearSystem, reparenting and group invalidation. The widgets are
 * built by hand, with no Android runner.
 */
package solver;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;

import core.LinearSystem;
import core.ResolutionAnchor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SolverTest {

    @Test
    public void matchParentChildIsPinnedToTheContainerEdges() {
        ConstraintWidgetContainer container = new ConstraintWidgetContainer();
        container.setHorizontalFrame(0, 300);
        container.setVerticalFrame(0, 200);
        ConstraintWidget child = new ConstraintWidget();
        child.dimensionBehaviours[0] = ConstraintWidget.DimensionBehaviour.MATCH_PARENT;
        child.dimensionBehaviours[1] = ConstraintWidget.DimensionBehaviour.MATCH_PARENT;
        child.left.margin = 16;
        child.right.margin = 16;
        child.top.margin = 8;
        child.bottom.margin = 8;
        child.baselineDistance = 12;
        // The child fills the container less its margins: x 16, width 300 - 16 - 16 = 268, height
        // 200 - 8 - 8 = 184. Its right edge is 16 + 268 = 284, and its baseline is top margin 8
        // plus distance 12 = 20.
        MatchParentResolver.resolveMatchParent(container, new ResolutionAnchor(), child);
        assertEquals(16, child.getX());
        assertEquals(268, child.getWidth());
        assertEquals(184, child.getHeight());
        assertEquals(284, child.right.resolution.getValue());
        assertEquals(20, child.baseline.resolution.getValue());
        // A resolved child ends with horizontalResolution 2, while the wrapping case below leaves
        // -1.
        assertEquals(2, child.horizontalResolution);

        // a wrapping container has no width yet to fill
        container.dimensionBehaviours[0] = ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
        ConstraintWidget other = new ConstraintWidget();
        other.dimensionBehaviours[0] = ConstraintWidget.DimensionBehaviour.MATCH_PARENT;
        MatchParentResolver.resolveMatchParent(container, new ResolutionAnchor(), other);
        assertEquals(-1, other.horizontalResolution);
    }

    @Test
    public void containersAddThemselvesBeforeTheirChildrenAndGroupsInvalidateTheirs() {
        ContainerWidget root = new ContainerWidget();
        ContainerWidget nested = new ContainerWidget();
        ConstraintWidget first = new ConstraintWidget();
        ConstraintWidget second = new ConstraintWidget();
        root.addChild(first);
        root.addChild(nested);
        nested.addChild(second);
        LinearSystem system = new LinearSystem();
        root.addToSystem(system);
        // Each container enters before its children, and nested's child follows nested, giving a
        // depth-first order.
        assertEquals(List.of(root, first, nested, second), system.getWidgets());

        // Adding first to nested moves it: root keeps only nested, and first's parent becomes
        // nested.
        nested.addChild(first);
        assertEquals(List.of(nested), root.getChildren());
        assertEquals(nested, first.getParent());

        ConstraintWidgetGroup group = new ConstraintWidgetGroup();
        group.add(first);
        // layout(null) marks only the group's members invalid, so first is invalidated and second
        // is not.
        group.layout(null);
        assertTrue(first.isInvalidated());
        assertFalse(second.isInvalidated());
        assertTrue(group.containsAny(new HashSet<>(List.of(first))));
    }
}
