package app.resources;

public final class StringIds {

    /**
     * String resource identifiers; secondId supplies the share chooser text.
     */
    public static final int firstId = 2131624171;
    public static final int secondId = 2131624184;
}
