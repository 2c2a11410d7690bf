package app.resources;

import de.jalneria.rinexlogger.R;

public final class StringIds {

    /**
     * String resource identifiers; shareLogVia supplies the share chooser text.
     */
    public static final int firstId = 2131624171;
    public static final int shareLogVia = R.string.share_log_via;
}
