package app.resources;

public final class DimenIds {

    /**
     * Resource identifiers compared as plain ints; each must match the generated resource table.
     */
    public static final int firstId = 2131165288;
    public static final int secondId = 2131165325;
}
