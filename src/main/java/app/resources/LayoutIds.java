package app.resources;

import de.jalneria.rinexlogger.R;

public final class LayoutIds {

    /**
     * Layout resource identifiers; LogFragment uses logFragment for its screen and logEntry for
     * each row.
     */
    public static final int logFragment = R.layout.fragment_log;
    public static final int logEntry = R.layout.log_entry;
}
