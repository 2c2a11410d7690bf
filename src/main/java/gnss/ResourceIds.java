/*
 * Re-exports R.id values as static final ints so code in this package names these views through
 * one class; each field has exactly its id's name, which is why camel-case and upper-case names
 * both appear.
 */
package gnss;

import de.jalneria.rinexlogger.R;

public final class ResourceIds {

    /**
     * View identifiers for the measurements screen, its rows and the sky view.
     */
    public static final int measurementList = R.id.measurementList;
    public static final int titleText = R.id.titleText;
    public static final int subtitleText = R.id.subtitleText;
    public static final int clearButton = R.id.clearButton;
    public static final int selectCheckBox = R.id.selectCheckBox;
    public static final int detailText = R.id.detailText;
    public static final int noteText = R.id.noteText;
    public static final int nameText = R.id.nameText;
    public static final int stateText = R.id.stateText;
    public static final int flagNText = R.id.flagNText;
    public static final int flagMText = R.id.flagMText;
    /**
     * Seventeen views, one per power of two from 1 to 65536; the number in each name is that bit's
     * value, for example bit4096Text is 2 to the 12th.
     */
    public static final int bit1Text = R.id.bit1Text;
    public static final int bit2Text = R.id.bit2Text;
    public static final int bit4Text = R.id.bit4Text;
    public static final int bit8Text = R.id.bit8Text;
    public static final int bit16Text = R.id.bit16Text;
    public static final int bit32Text = R.id.bit32Text;
    public static final int bit64Text = R.id.bit64Text;
    public static final int bit128Text = R.id.bit128Text;
    public static final int bit256Text = R.id.bit256Text;
    public static final int bit512Text = R.id.bit512Text;
    public static final int bit1024Text = R.id.bit1024Text;
    public static final int bit2048Text = R.id.bit2048Text;
    public static final int bit4096Text = R.id.bit4096Text;
    public static final int bit8192Text = R.id.bit8192Text;
    public static final int bit16384Text = R.id.bit16384Text;
    public static final int bit32768Text = R.id.bit32768Text;
    public static final int bit65536Text = R.id.bit65536Text;
    /**
     * Five numbered value views, followed by the count and hidden texts and the checkbox layout.
     */
    public static final int value1Text = R.id.value1Text;
    public static final int value2Text = R.id.value2Text;
    public static final int value3Text = R.id.value3Text;
    public static final int value4Text = R.id.value4Text;
    public static final int value5Text = R.id.value5Text;
    public static final int countText = R.id.countText;
    public static final int hiddenText = R.id.hiddenText;
    public static final int checkboxLayout = R.id.checkboxLayout;
    /**
     * From here on the ids use upper-case names, kept as written because each field must name an
     * existing id.
     */
    public static final int STATUS_ROW = R.id.STATUS_ROW;
    public static final int MESSAGE_ROW = R.id.MESSAGE_ROW;
    public static final int satStatus = R.id.satStatus;
    /**
     * GLONASS has one signal row, L1, with GREEN and BLUE variants beside its label row.
     */
    public static final int GLO_LABEL_ROW = R.id.GLO_LABEL_ROW;
    public static final int GLO_L1_ROW = R.id.GLO_L1_ROW;
    public static final int GLO_L1_GREEN_ROW = R.id.GLO_L1_GREEN_ROW;
    public static final int GLO_L1_BLUE_ROW = R.id.GLO_L1_BLUE_ROW;
    /**
     * Galileo has three signals, E1B, E1C and E5A, each with a plain, GREEN and BLUE row: nine
     * rows plus the label.
     */
    public static final int GAL_LABEL_ROW = R.id.GAL_LABEL_ROW;
    public static final int GAL_E1B_ROW = R.id.GAL_E1B_ROW;
    public static final int GAL_E1C_ROW = R.id.GAL_E1C_ROW;
    public static final int GAL_E5A_ROW = R.id.GAL_E5A_ROW;
    public static final int GAL_E1B_GREEN_ROW = R.id.GAL_E1B_GREEN_ROW;
    public static final int GAL_E1C_GREEN_ROW = R.id.GAL_E1C_GREEN_ROW;
    public static final int GAL_E5A_GREEN_ROW = R.id.GAL_E5A_GREEN_ROW;
    public static final int GAL_E1B_BLUE_ROW = R.id.GAL_E1B_BLUE_ROW;
    public static final int GAL_E1C_BLUE_ROW = R.id.GAL_E1C_BLUE_ROW;
    public static final int GAL_E5A_BLUE_ROW = R.id.GAL_E5A_BLUE_ROW;
    /**
     * GPS repeats the pattern for L1 and L5: six rows plus the label.
     */
    public static final int GPS_LABEL_ROW = R.id.GPS_LABEL_ROW;
    public static final int GPS_L1_ROW = R.id.GPS_L1_ROW;
    public static final int GPS_L5_ROW = R.id.GPS_L5_ROW;
    public static final int GPS_L1_GREEN_ROW = R.id.GPS_L1_GREEN_ROW;
    public static final int GPS_L5_GREEN_ROW = R.id.GPS_L5_GREEN_ROW;
    public static final int GPS_L1_BLUE_ROW = R.id.GPS_L1_BLUE_ROW;
    public static final int GPS_L5_BLUE_ROW = R.id.GPS_L5_BLUE_ROW;
    /**
     * PDR has four numbered groups, each with a label row, a row and a PDRPROG row sharing its
     * index.
     */
    public static final int PDR1_LABEL_ROW = R.id.PDR1_LABEL_ROW;
    public static final int PDR2_LABEL_ROW = R.id.PDR2_LABEL_ROW;
    public static final int PDR3_LABEL_ROW = R.id.PDR3_LABEL_ROW;
    public static final int PDR4_LABEL_ROW = R.id.PDR4_LABEL_ROW;
    public static final int PDR1_ROW = R.id.PDR1_ROW;
    public static final int PDR2_ROW = R.id.PDR2_ROW;
    public static final int PDR3_ROW = R.id.PDR3_ROW;
    public static final int PDR4_ROW = R.id.PDR4_ROW;
    public static final int PDRPROG1_ROW = R.id.PDRPROG1_ROW;
    public static final int PDRPROG2_ROW = R.id.PDRPROG2_ROW;
    public static final int PDRPROG3_ROW = R.id.PDRPROG3_ROW;
    public static final int PDRPROG4_ROW = R.id.PDRPROG4_ROW;
    /**
     * Signal strength has a label row and one content row.
     */
    public static final int SIGNAL_STRENGTH_LABEL_ROW = R.id.SIGNAL_STRENGTH_LABEL_ROW;
    public static final int SIGNAL_STRENGTH_ROW = R.id.SIGNAL_STRENGTH_ROW;
    /**
     * The last four ids are standalone rows: totals, progress and two accuracy rows.
     */
    public static final int TOTALS_ROW = R.id.TOTALS_ROW;
    public static final int PROGRESS_ROW = R.id.PROGRESS_ROW;
    public static final int ACCURACY1_ROW = R.id.ACCURACY1_ROW;
    public static final int ACCURACY2_ROW = R.id.ACCURACY2_ROW;
}
