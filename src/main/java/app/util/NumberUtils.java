/*
 * Numeric helpers that round a double to decimal places, round a long at a digit position, and
 * format seconds as hours, minutes and seconds.
 */
package app.util;

public class NumberUtils {

    public static double roundTo(double value, int place) {
        if (place < 0) {
            throw new IllegalArgumentException();
        }
        // For example, roundTo(2.346, 2) uses factor 100, so 234.6 rounds to 235, giving 2.35; a
        // negative place throws.
        long factor = (long) Math.pow(10, place);
        value = value * factor;
        return (double) Math.round(value) / factor;
    }

    public static long roundUpToPlace(long input, int place, boolean force) {

        if (place < 1) {
            throw new IllegalArgumentException();
        }

        // place counts digits from the right. roundUpToPlace(1249, 3, false) gets remainder 49 and
        // base 1200; 49 is below 50, so the result is 1200, while force gives 1300.
        long remainder = input % (long) Math.pow(10, place - 1);
        long rounded = input - remainder;

        if (force || remainder >= 5 * Math.pow(10, place - 2)) {
            rounded += (long) Math.pow(10, place - 1);
        }

        return rounded;
    }

    public static String formatDuration(int input) {

        // For example, 3725 gives "1:02:05"; the hours are not zero-padded.
        String commulative = Integer.toString(input / 3600);
        commulative = commulative + ":" + String.format("%02d", (input % 3600) / 60);
        commulative = commulative + ":" + String.format("%02d", (input % 60));

        return commulative;
    }
}
