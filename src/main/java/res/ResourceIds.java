package res;

/**
 * Holds a compiled resource identifier.
 */
public final class ResourceIds {
    /**
     * Assigned once in the static initialiser and never changed after that.
     */
    public static final int layoutId;

    static {
        layoutId = 2131689977;
    }
}
