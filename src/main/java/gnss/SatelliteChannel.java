/*
 * Pairs a channel number with a long offset as one satelliteMap entry.
 */
package gnss;

public class SatelliteChannel {
    int channel;
    public long offset;

    public SatelliteChannel(int channel, long offset) {
        this.channel = channel;
        this.offset = offset;
    }
}
