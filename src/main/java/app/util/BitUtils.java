package app.util;

public class BitUtils {

    // Returns whether every bit of flags is set in bitfield.
    public static boolean hasFlags(int bitfield, int flags) {
        // True when every bit of flags is set; flags of 0 always gives true. Example: bitfield
        // 0b1011 with flags 0b0011 gives true.
        return (bitfield & flags) == flags;
    }

    // Returns how many of the eight bytes of value are non-zero.
    public static byte countNonZeroBytes(long value) {
        // Each of the eight byte lanes is tested separately. Example: 0x00FF000000000100 gives 2.
        byte count = 0;
        if ((value & 0xFF00000000000000L) != 0) {
            count++;
        }
        if ((value & 0x00FF000000000000L) != 0) {
            count++;
        }
        if ((value & 0x0000FF0000000000L) != 0) {
            count++;
        }
        if ((value & 0x000000FF00000000L) != 0) {
            count++;
        }
        if ((value & 0x00000000FF000000L) != 0) {
            count++;
        }
        if ((value & 0x0000000000FF0000L) != 0) {
            count++;
        }
        if ((value & 0x000000000000FF00L) != 0) {
            count++;
        }
        if ((value & 0x00000000000000FFL) != 0) {
            count++;
        }
        return count;
    }
}
