package solver;

import core.ResolutionAnchor;

public class MatchParentResolver {

    static boolean[] flags = new boolean[3];

    /**
     * Pins a MATCH_PARENT widget to its container's edges on each axis where the container is not
     * WRAP_CONTENT, since a wrapping container has no size yet to fill. Both resolution flags
     * reset to -1 first, so an axis left unmatched reads as unresolved.
     */
    static void resolveMatchParent(ConstraintWidgetContainer constraintWidgetContainer, ResolutionAnchor resolutionAnchor, ConstraintWidget constraintWidget) {
        constraintWidget.horizontalResolution = -1;
        constraintWidget.verticalResolution = -1;
        if (constraintWidgetContainer.dimensionBehaviours[0] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && constraintWidget.dimensionBehaviours[0] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            int margin = constraintWidget.left.margin;
            // The right edge sits at the container width less the right margin, e.g. width 300
            // with margin 16 gives 284.
            int value = constraintWidgetContainer.getWidth() - constraintWidget.right.margin;
            constraintWidget.left.resolution = resolutionAnchor.resolveAnchor(constraintWidget.left);
            constraintWidget.right.resolution = resolutionAnchor.resolveAnchor(constraintWidget.right);
            // Both anchors are resolved before either gets a value, so each edge holds its own
            // resolution node.
            resolutionAnchor.setAnchorValue(constraintWidget.left.resolution, margin);
            resolutionAnchor.setAnchorValue(constraintWidget.right.resolution, value);
            constraintWidget.horizontalResolution = 2;
            constraintWidget.setHorizontalFrame(margin, value);
        }
        if (constraintWidgetContainer.dimensionBehaviours[1] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && constraintWidget.dimensionBehaviours[1] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            int margin2 = constraintWidget.top.margin;
            int value2 = constraintWidgetContainer.getHeight() - constraintWidget.bottom.margin;
            constraintWidget.top.resolution = resolutionAnchor.resolveAnchor(constraintWidget.top);
            constraintWidget.bottom.resolution = resolutionAnchor.resolveAnchor(constraintWidget.bottom);
            resolutionAnchor.setAnchorValue(constraintWidget.top.resolution, margin2);
            resolutionAnchor.setAnchorValue(constraintWidget.bottom.resolution, value2);
            // The baseline is placed only when the widget has a positive baseline distance or its
            // visibility is 8, offset from the resolved top, e.g. distance 12 with top margin 8
            // gives 20.
            if (constraintWidget.baselineDistance > 0 || constraintWidget.getVisibility() == 8) {
                constraintWidget.baseline.resolution = resolutionAnchor.resolveAnchor(constraintWidget.baseline);
                resolutionAnchor.setAnchorValue(constraintWidget.baseline.resolution, constraintWidget.baselineDistance + margin2);
            }
            constraintWidget.verticalResolution = 2;
            constraintWidget.setVerticalFrame(margin2, value2);
        }
    }

    /**
     * True only when every bit of n2 is set in n. A zero n2 always gives true.
     */
    public static final boolean hasFlag(int n, int n2) {
        if ((n & n2) == n2) {
            return true;
        }
        return false;
    }
}
