/*
 * Gathers string resource IDs from the generated R.string class into one class of int constants,
 * each field copying the resource of the same name, so GNSS code can reference them from here.
 */
package gnss;

import de.jalneria.rinexlogger.R;

public final class StringIds {

    /**
     * String resource identifiers for the GNSS status dialogs, listener messages and sky view.
     */
    public static final int gps_disabled_title = R.string.gps_disabled_title;
    public static final int gps_disabled_message = R.string.gps_disabled_message;
    public static final int open_settings = R.string.open_settings;
    public static final int listenersPrefix = R.string.listenersPrefix;
    public static final int listenersSuffix = R.string.listenersSuffix;
    public static final int clockMessage = R.string.clockMessage;
    public static final int measurementsPrefix = R.string.measurementsPrefix;
    public static final int measurementsSuffix = R.string.measurementsSuffix;
    /**
     * The upper-case fields keep the spelling of their resource entries, just as the camel-case
     * ones above do.
     */
    public static final int SEARCHING_MESSAGE = R.string.SEARCHING_MESSAGE;
    public static final int SEARCHING_TIMEOUT_PREFIX = R.string.SEARCHING_TIMEOUT_PREFIX;
    public static final int SEARCHING_TIMEOUT_SUFFIX = R.string.SEARCHING_TIMEOUT_SUFFIX;
    public static final int PENDING_MESSAGE = R.string.PENDING_MESSAGE;
    public static final int PENDING_TIMEOUT_MESSAGE = R.string.PENDING_TIMEOUT_MESSAGE;
    public static final int TIME_HEADER = R.string.TIME_HEADER;
}
