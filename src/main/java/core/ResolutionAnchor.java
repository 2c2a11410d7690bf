package core;

import solver.ConstraintWidget;

public class ResolutionAnchor {

    /**
     * A position that stays unresolved until a value is set.
     */
    public static class ResolutionNode {
        /**
         * value stays 0 until setAnchorValue runs. Use isResolved to tell an unset node from a
         * resolved 0.
         */
        private int value = 0;
        private boolean resolved = false;

        public int getValue() {
            return value;
        }

        public boolean isResolved() {
            return resolved;
        }
    }

    /**
     * Each anchor keeps a single node, created on first use, so repeated calls return the same
     * node.
     */
    public ResolutionNode resolveAnchor(ConstraintWidget.ConstraintAnchor anchor) {
        if (anchor.resolution == null) {
            anchor.resolution = new ResolutionNode();
        }
        return anchor.resolution;
    }

    /**
     * Marks the node resolved even for value 0, and a later call overwrites the earlier value.
     */
    public void setAnchorValue(ResolutionNode node, int value) {
        node.value = value;
        node.resolved = true;
    }
}
