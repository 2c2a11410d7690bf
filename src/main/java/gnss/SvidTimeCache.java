package gnss;

import java.util.HashMap;

/**
 * When each svid was last seen, keyed by svid; MeasurementPruner reads it for GLONASS.
 */
public class SvidTimeCache {

    /**
     * Static, so one map is shared by the whole process. The key is the svid alone, so equal svids
     * of different systems share an entry.
     */
    public static HashMap<Integer, Entry> entries = new HashMap<>();

    public static class Entry {
        /**
         * SystemClock.elapsedRealtime() in ms.
         */
        public long lastSeen;
    }
}
