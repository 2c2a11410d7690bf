/*
 * Re-exports these R.id values as static final ints, so other code can name the views through this
 * class; each field keeps its id's name unchanged.
 */
package app.resources;

import de.jalneria.rinexlogger.R;

public final class ViewIds {

    /**
     * View identifiers for LogFragment's screen and rows.
     */
    public static final int entryTitle = R.id.entryTitle;
    public static final int entryDetail = R.id.entryDetail;
    public static final int logList = R.id.logList;
    public static final int shareLogButton = R.id.shareLogButton;
    public static final int clearLogButton = R.id.clearLogButton;
    public static final int autoScrollBox = R.id.autoScrollBox;
}
