/*
 * Tree node widget that owns a list of child widgets and keeps each child's parent link in step.
 * It adds its own variables, then every child's, to a LinearSystem.
 */
package solver;

import core.LinearSystem;

import java.util.ArrayList;

public class ContainerWidget extends ConstraintWidget {
    public ArrayList<ConstraintWidget> children = new ArrayList<>();

    public void addChild(ConstraintWidget child) {
        this.children.add(child);
        // A child already owned elsewhere is detached through its old parent's removeChild, which
        // also calls clearChildren on the child; the cast requires that parent to be a
        // ContainerWidget.
        if (child.getParent() != null) {
            ((ContainerWidget) child.getParent()).removeChild(child);
        }
        child.setParent(this);
    }

    public void updateChildrenHierarchy() {
        if (this.children == null) {
            return;
        }
        int count = this.children.size();
        for (int i = 0; i < count; i++) {
            ConstraintWidget child = this.children.get(i);
            if (child instanceof ContainerWidget) {
                ContainerWidget container = (ContainerWidget) child;
                container.updateChildrenHierarchy();
            }
        }
    }

    public void removeChild(ConstraintWidget widget) {
        this.children.remove(widget);
        widget.clearChildren();
    }

    @Override
    public void clearChildren() {
        this.children.clear();
        super.clearChildren();
    }

    @Override
    public void addToSystem(LinearSystem system) {
        super.addToSystem(system);
        int count = this.children.size();
        // Children are added after the container itself, and nested containers recurse through
        // this override, so a whole subtree is added in one call.
        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = this.children.get(i);
            widget.addToSystem(system);
        }
    }

    public ArrayList<ConstraintWidget> getChildren() {
        return children;
    }

    /**
     * Unlike clearChildren, this only empties the list, leaving the children's parent links and
     * the superclass state untouched.
     */
    public void removeAllChildren() {
        this.children.clear();
    }
}
