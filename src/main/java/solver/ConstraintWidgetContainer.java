package solver;

/**
 * The root container a layout pass fills; MATCH_PARENT children take its size.
 */
public class ConstraintWidgetContainer extends ContainerWidget {
}
