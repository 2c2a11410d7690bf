/*
 * Derives GLONASS frequency-channel numbers and carrier frequencies for GNSS measurements, and
 * renders the slot-to-channel assignments as text. getChannel holds a fixed table from slots 1–24
 * to channels. getChannelOfMeasurement either feeds that table or maps the svid directly, and
 * glonassCarrierFrequency turns the resulting channel into Hz. The formatting methods print the
 * same table. remapSvid reads the shared satelliteMap in IonoUtcParams, and getIssueOfData
 * extracts a 5-bit field from raw navigation message bytes; all methods are static and keep no
 * state of their own.
 */
package gnss;

import android.location.GnssMeasurement;
import android.location.GnssNavigationMessage;

import app.util.NumberUtils;

import java.util.Locale;

public class GnssGlonassUtils {
    /**
     * Carrier frequency in Hz built from the channel number, falling back to the reported carrier
     * frequency, or 0 when neither is known.
     */
    public static long glonassCarrierFrequency(GnssMeasurement measurement) {
        // Integer.MIN_VALUE from here means no channel could be derived for this svid, which sends
        // the code on to the reported frequency.
        int channel = getChannelOfMeasurement(measurement);

        if (channel != Integer.MIN_VALUE) {
            // 1602.0 MHz, k 0.5625 MHz
            return 1602000000L + channel * 562500;
        } else if (measurement.hasCarrierFrequencyHz()) {
            // Reached only when no channel is known; the reported value passes through
            // NumberUtils.roundTo before the cast truncates it to whole Hz.
            return (long) NumberUtils.roundTo(measurement.getCarrierFrequencyHz(), 6);
        } else {
            return 0;
        }
    }

    /**
     * Svid 1–64 is treated as a slot and looked up in getChannel, so 25–64 yield
     * Integer.MIN_VALUE; svid 66–139 is taken as channel plus 100, so 93 gives -7 and 106 gives 6.
     * Svid 65, zero, negatives and 140 upward all return Integer.MIN_VALUE.
     */
    public static int getChannelOfMeasurement(GnssMeasurement measurement) {
        if (measurement.getSvid() > 0 && measurement.getSvid() < 65) {
            return getChannel(measurement.getSvid());
        } else if (65 < measurement.getSvid() && measurement.getSvid() < 140) {
            return measurement.getSvid() - 100;
        } else {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Builds eight newline-terminated lines, one per slot 1–8, such as "OSN  2 : CHN -4"; a slot
     * without a channel keeps only its label followed by blank padding. The 9–16 and 17–24
     * variants below repeat this for their own slots.
     */
    public static String formatSlots1To8() {
        String buffer = "";

        for (int id = 1; id < 9; id++) {
            if (getChannel(id) != Integer.MIN_VALUE) {
                buffer += "OSN " + String.format(Locale.UK, "%2d", id) + " : CHN " + String.format(Locale.UK, "%2d", getChannel(id));
            } else {
                buffer += "OSN " + String.format(Locale.UK, "%2d", id) + " :       ";
            }
            buffer += "\n";
        }

        return buffer;
    }

    public static String formatSlots9To16() {
        String buffer = "";

        for (int id = 9; id < 17; id++) {
            if (getChannel(id) != Integer.MIN_VALUE) {
                buffer += "OSN " + String.format(Locale.UK, "%2d", id) + " : CHN " + String.format(Locale.UK, "%2d", getChannel(id));
            } else {
                buffer += "OSN " + String.format(Locale.UK, "%2d", id) + " :       ";
            }
            buffer += "\n";
        }

        return buffer;
    }

    public static String formatSlots17To24() {
        String buffer = "";

        for (int id = 17; id < 25; id++) {
            if (getChannel(id) != Integer.MIN_VALUE) {
                buffer += "OSN " + String.format(Locale.UK, "%2d", id) + " : CHN " + String.format(Locale.UK, "%2d", getChannel(id));
            } else {
                buffer += "OSN " + String.format(Locale.UK, "%2d", id) + " :       ";
            }
            buffer += "\n";
        }

        return buffer;
    }

    /**
     * Returns the channel stored in IonoUtcParams.satelliteMap for this id, or the id itself when
     * the map has no entry, so an empty map leaves every id unchanged.
     */
    public static int remapSvid(int id) {
        return IonoUtcParams.satelliteMap.containsKey(id) ?
                IonoUtcParams.satelliteMap.get(id).channel :
                id;
    }

    /**
     * Emits three text lines of eight slots each, R01–R24, with every channel right-aligned in two
     * columns (-4 prints as "-4", 5 as " 5"); the leading 24 is the slot count, and each line ends
     * with the same label text.
     */
    public static String formatGlonassChannelTable() {
        return " 24 R01 " + String.format(Locale.UK, "%2d", getChannel(1)) + " " +
                "R02 " + String.format(Locale.UK, "%2d", getChannel(2)) + " " +
                "R03 " + String.format(Locale.UK, "%2d", getChannel(3)) + " " +
                "R04 " + String.format(Locale.UK, "%2d", getChannel(4)) + " " +
                "R05 " + String.format(Locale.UK, "%2d", getChannel(5)) + " " +
                "R06 " + String.format(Locale.UK, "%2d", getChannel(6)) + " " +
                "R07 " + String.format(Locale.UK, "%2d", getChannel(7)) + " " +
                "R08 " + String.format(Locale.UK, "%2d", getChannel(8)) + " GLONASS SLOT / FRQ #\n" +
                "    R09 " + String.format(Locale.UK, "%2d", getChannel(9)) + " " +
                "R10 " + String.format(Locale.UK, "%2d", getChannel(10)) + " " +
                "R11 " + String.format(Locale.UK, "%2d", getChannel(11)) + " " +
                "R12 " + String.format(Locale.UK, "%2d", getChannel(12)) + " " +
                "R13 " + String.format(Locale.UK, "%2d", getChannel(13)) + " " +
                "R14 " + String.format(Locale.UK, "%2d", getChannel(14)) + " " +
                "R15 " + String.format(Locale.UK, "%2d", getChannel(15)) + " " +
                "R16 " + String.format(Locale.UK, "%2d", getChannel(16)) + " GLONASS SLOT / FRQ #\n" +
                "    R17 " + String.format(Locale.UK, "%2d", getChannel(17)) + " " +
                "R18 " + String.format(Locale.UK, "%2d", getChannel(18)) + " " +
                "R19 " + String.format(Locale.UK, "%2d", getChannel(19)) + " " +
                "R20 " + String.format(Locale.UK, "%2d", getChannel(20)) + " " +
                "R21 " + String.format(Locale.UK, "%2d", getChannel(21)) + " " +
                "R22 " + String.format(Locale.UK, "%2d", getChannel(22)) + " " +
                "R23 " + String.format(Locale.UK, "%2d", getChannel(23)) + " " +
                "R24 " + String.format(Locale.UK, "%2d", getChannel(24)) + " GLONASS SLOT / FRQ #\n";
    }

    /**
     * Fixed single header line giving 0.000 for the four codes C1C, C1P, C2C and C2P; it reads no
     * state.
     */
    public static String formatCodeBiasHeader() {
        return " C1C    0.000 C1P    0.000 C2C    0.000 C2P    0.000        GLONASS COD/PHS/BIS\n";
    }

    /**
     * Slots 1–4, 9–12 and 17–20 each share a channel with the slot four above them (1 and 5 both
     * give 1, 10 and 14 both give -7); any id outside 1–24 gives Integer.MIN_VALUE, which callers
     * test as the no-channel marker.
     */
    public static int getChannel(int id) {
        switch (id) {
            case 1:
                return 1;
            case 2:
                return -4;
            case 3:
                return 5;
            case 4:
                return 6;
            case 5:
                return 1;
            case 6:
                return -4;
            case 7:
                return 5;
            case 8:
                return 6;
            case 9:
                return -2;
            case 10:
                return -7;
            case 11:
                return 0;
            case 12:
                return -1;
            case 13:
                return -2;
            case 14:
                return -7;
            case 15:
                return 0;
            case 16:
                return -1;
            case 17:
                return 4;
            case 18:
                return -3;
            case 19:
                return 3;
            case 20:
                return 2;
            case 21:
                return 4;
            case 22:
                return -3;
            case 23:
                return 3;
            case 24:
                return 2;
        }

        return Integer.MIN_VALUE;
    }

    public static int getIssueOfData(GnssNavigationMessage navigationMessage) {
        // Low two bits of byte 8 followed by the top three bits of byte 9
        int nav1 = (navigationMessage.getData()[8] & 0b11) << 3;
        // The mask keeps only bits 7..5 after the byte is widened to int, so a negative byte
        // cannot leak sign bits and nav2 is 0–7. Example: byte 8 ending in 10 and byte 9 starting
        // with 101 give 16 | 5 = 21, so results span 0–31. Data shorter than ten bytes throws
        // ArrayIndexOutOfBoundsException.
        int nav2 = (navigationMessage.getData()[9] & 0b11100000) >> 5;

        return nav1 | nav2;
    }
}
