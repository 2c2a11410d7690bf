/*
 * Pins MATCH_PARENT widgets directly to their container's edges, so their position along an axis
 * is known without solving. resolveMatchParent writes margin-derived coordinates into the widget's
 * anchors through ResolutionAnchor and records for each axis whether it did so. hasFlag is a
 * separate bitmask test.
 */
package solver;

import core.ResolutionAnchor;

public class MatchParentResolver {

    static boolean[] flags = new boolean[3];

    static void resolveMatchParent(ConstraintWidgetContainer constraintWidgetContainer, ResolutionAnchor resolutionAnchor, ConstraintWidget constraintWidget) {
        // Both axes start unresolved at -1 and become 2 only in the branch that pins that axis, so
        // an axis that does not qualify stays -1.
        constraintWidget.horizontalResolution = -1;
        constraintWidget.verticalResolution = -1;
        // Applies only when the container's horizontal behaviour is not WRAP_CONTENT and the
        // widget's is MATCH_PARENT. Example: a container width of 400 with left margin 16 and
        // right margin 8 pins the widget from 16 to 392.
        if (constraintWidgetContainer.dimensionBehaviours[0] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && constraintWidget.dimensionBehaviours[0] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            int left = constraintWidget.left.margin;
            int right = constraintWidgetContainer.getWidth() - constraintWidget.right.margin;
            constraintWidget.left.resolution = resolutionAnchor.resolveAnchor(constraintWidget.left);
            constraintWidget.right.resolution = resolutionAnchor.resolveAnchor(constraintWidget.right);
            resolutionAnchor.setAnchorValue(constraintWidget.left.resolution, left);
            resolutionAnchor.setAnchorValue(constraintWidget.right.resolution, right);
            constraintWidget.horizontalResolution = 2;
            constraintWidget.setHorizontalFrame(left, right);
        }
        if (constraintWidgetContainer.dimensionBehaviours[1] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && constraintWidget.dimensionBehaviours[1] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            int top = constraintWidget.top.margin;
            int bottom = constraintWidgetContainer.getHeight() - constraintWidget.bottom.margin;
            constraintWidget.top.resolution = resolutionAnchor.resolveAnchor(constraintWidget.top);
            constraintWidget.bottom.resolution = resolutionAnchor.resolveAnchor(constraintWidget.bottom);
            resolutionAnchor.setAnchorValue(constraintWidget.top.resolution, top);
            resolutionAnchor.setAnchorValue(constraintWidget.bottom.resolution, bottom);
            // The baseline is pinned at top plus baselineDistance, and it is resolved for
            // visibility 8 even when that distance is zero.
            if (constraintWidget.baselineDistance > 0 || constraintWidget.getVisibility() == 8) {
                constraintWidget.baseline.resolution = resolutionAnchor.resolveAnchor(constraintWidget.baseline);
                resolutionAnchor.setAnchorValue(constraintWidget.baseline.resolution, constraintWidget.baselineDistance + top);
            }
            constraintWidget.verticalResolution = 2;
            constraintWidget.setVerticalFrame(top, bottom);
        }
    }

    /**
     * True only when every bit of flags is set in value; zero flags always give true.
     */
    public static final boolean hasFlag(int value, int flags) {
        // The parameter flags shadows the static flags array here. Example: value 6 (110) with
        // flags 4 (100) masks to 4 and gives true; with flags 5 (101) it masks to 4, which is not
        // 5, and gives false.
        if ((value & flags) == flags) {
            return true;
        }
        return false;
    }
}
