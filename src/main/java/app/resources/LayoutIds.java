package app.resources;

public final class LayoutIds {

    /**
     * Layout resource identifiers; LogFragment uses firstId for its screen and secondId for each
     * row.
     */
    public static final int firstId = 2131427379;
    public static final int secondId = 2131427388;
}
