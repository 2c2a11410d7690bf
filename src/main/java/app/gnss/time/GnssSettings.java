/*
 * Holds GNSS measurement-processing options in memory and mirrors them to a named preference store
 * through the save helpers inherited from PrefsBase. Each setter assigns its field and then
 * persists it under a string key. loadPreferences reads those keys back, falling back to the
 * literals loadDefaults assigns. RinexSettings, for example, calls one of the two loaders after
 * this constructor returns. The API level and the simulated flag come only from the constructor
 * and are never persisted.
 */
package app.gnss.time;

import android.content.Context;
import app.resources.PrefsBase;

public abstract class GnssSettings extends PrefsBase {
    /**
     * setFilteringMode widens the byte to an int for storage and loadPreferences casts it back, so
     * any byte value round-trips unchanged.
     */
    private byte filteringMode;
    private boolean kinematicMode, updateFloatBiasNanosMode, updateFullBiasNanosMode;
    /**
     * Protected so a subclass can give it its own default; neither loader in this class assigns
     * roundEpochTime or subSecondDecimalDigitToRoundEpochTimeTo.
     */
    protected boolean roundEpochTime;
    protected boolean simulated;
    private boolean discardMultipathIndicatedMeasurements;
    private boolean considerFullBNDifferenceInPhaseMeasurements, considerFloatBNDifferenceInPhaseMeasurements;
    /**
     * Both default to Float.MAX_VALUE, so an unset threshold sits above any finite uncertainty
     * value.
     */
    private float adrUncertaintyMetersThreshold, biasUncertaintyNanosThreshold;
    protected int subSecondDecimalDigitToRoundEpochTimeTo;
    private int apiLevel;
    private boolean applyCarrierFreqFloatConvBugfix, forceE1c, ignoreADRSCycleSlip, indicateCycleSlipWhenADRSReset;

    /**
     * Public mutable statics used as fallbacks by the loaders. Assigning one before an instance
     * loads changes what that instance gets. Assigning it afterwards leaves already-loaded fields
     * as they are.
     */
    public static boolean defaultUpdateFullBiasNanosMode = true, defaultUpdateFloatBiasNanosMode = true,
            defaultForceE1c = false, defaultIgnoreADRSCycleSlip = false,
            defaultApplyCarrierFreqFloatConvBugfix = false, defaultIndicateCycleSlipWhenADRSReset = true;

    /**
     * Only records the two constructor-only values. No loader runs here, so every other field
     * keeps its Java default (false, 0 or 0.0f) until a subclass loads.
     */
    public GnssSettings(Context c, String name, int apiLevelBkg, boolean simulatedMeasurementsBkg) {
        super(c, name);
        simulated = simulatedMeasurementsBkg;
        apiLevel = apiLevelBkg;
    }

    public void setFilteringMode(byte mode) {
        filteringMode = mode;
        saveInt("filteringMode", mode);
    }

    public void setKinematicMode(boolean kinematicModeBkg) {
        kinematicMode = kinematicModeBkg;
        saveBoolean("kinematicMode", kinematicModeBkg);
    }

    public void setRoundEpochTime(boolean roundEpochTimeBkg) {
        roundEpochTime = roundEpochTimeBkg;
        saveBoolean("roundEpochTime", roundEpochTimeBkg);
    }

    public void setSubSecondDecimalDigitToRoundEpochTimeTo(int digits) {
        subSecondDecimalDigitToRoundEpochTimeTo = digits;
        saveInt("subSecondDecimalDigitToRoundEpochTimeTo", digits);
    }

    public void setUpdateFullBiasNanosMode(boolean updateFullBiasNanosModeBkg) {
        updateFullBiasNanosMode = updateFullBiasNanosModeBkg;
        saveBoolean("updateFullBiasNanosMode", updateFullBiasNanosModeBkg);
    }

    /**
     * Assigns defaults in memory without touching storage. forceE1c, roundEpochTime and the
     * rounding digit count are left unchanged here.
     */
    protected void loadDefaults() {
        updateFullBiasNanosMode = defaultUpdateFullBiasNanosMode;
        updateFloatBiasNanosMode = defaultUpdateFloatBiasNanosMode;
        filteringMode = 4;
        discardMultipathIndicatedMeasurements = true;
        kinematicMode = true;
        considerFullBNDifferenceInPhaseMeasurements = true;
        considerFloatBNDifferenceInPhaseMeasurements = true;
        adrUncertaintyMetersThreshold = Float.MAX_VALUE;
        biasUncertaintyNanosThreshold = Float.MAX_VALUE;
        applyCarrierFreqFloatConvBugfix = defaultApplyCarrierFreqFloatConvBugfix;
        ignoreADRSCycleSlip = defaultIgnoreADRSCycleSlip;
        indicateCycleSlipWhenADRSReset = defaultIndicateCycleSlipWhenADRSReset;
    }

    /**
     * Needs a non-null prefs. Each fallback equals the value loadDefaults would assign, so a
     * missing key gives the same result as a fresh install.
     */
    protected void loadPreferences() {
        updateFullBiasNanosMode = prefs.getBoolean("updateFullBiasNanosMode", defaultUpdateFullBiasNanosMode);
        updateFloatBiasNanosMode = prefs.getBoolean("updateFloatBiasNanosMode", defaultUpdateFloatBiasNanosMode);
        // A stored int outside the byte range wraps on this cast; for example, 300 reloads as 44.
        filteringMode = (byte) prefs.getInt("filteringMode", 4);
        discardMultipathIndicatedMeasurements = prefs.getBoolean("discardMultipathIndicatedMeasurements", true);
        kinematicMode = prefs.getBoolean("kinematicMode", true);
        considerFullBNDifferenceInPhaseMeasurements = prefs.getBoolean("considerFullBNDifferenceInPhaseMeasurements", true);
        considerFloatBNDifferenceInPhaseMeasurements = prefs.getBoolean("considerFloatBNDifferenceInPhaseMeasurements", true);
        adrUncertaintyMetersThreshold = prefs.getFloat("adrUncertaintyMetersThreshold", Float.MAX_VALUE);
        biasUncertaintyNanosThreshold = prefs.getFloat("biasUncertaintyNanosThreshold", Float.MAX_VALUE);
        applyCarrierFreqFloatConvBugfix = prefs.getBoolean("applyCarrierFreqFloatConvBugfix", defaultApplyCarrierFreqFloatConvBugfix);
        forceE1c = prefs.getBoolean("forceE1c", defaultForceE1c);
        ignoreADRSCycleSlip = prefs.getBoolean("ignoreADRSCycleSlip", defaultIgnoreADRSCycleSlip);
        indicateCycleSlipWhenADRSReset = prefs.getBoolean("indicateCycleSlipWhenADRSReset", defaultIndicateCycleSlipWhenADRSReset);
    }

    public void setConsiderFloatBNDifferenceInPhaseMeasurements(boolean considerFloatBNDifferenceInPhaseMeasurementsIn) {
        considerFloatBNDifferenceInPhaseMeasurements = considerFloatBNDifferenceInPhaseMeasurementsIn;
        saveBoolean("considerFloatBNDifferenceInPhaseMeasurements", considerFloatBNDifferenceInPhaseMeasurementsIn);
    }

    public void setConsiderFullBNDifferenceInPhaseMeasurements(boolean considerFullBNDifferenceInPhaseMeasurementsIn) {
        considerFullBNDifferenceInPhaseMeasurements = considerFullBNDifferenceInPhaseMeasurementsIn;
        saveBoolean("considerFullBNDifferenceInPhaseMeasurements", considerFullBNDifferenceInPhaseMeasurementsIn);
    }

    public int getApiLevel() {
        return apiLevel;
    }

    public float getAdrUncertaintyMetersThreshold() {
        return adrUncertaintyMetersThreshold;
    }

    public float getBiasUncertaintyNanosThreshold() {
        return biasUncertaintyNanosThreshold;
    }

    public byte getFilteringMode() {
        return filteringMode;
    }

    public String getSettingsName() {
        return name;
    }

    public int getSubSecondDecimalDigitToRoundEpochTimeTo() {
        return subSecondDecimalDigitToRoundEpochTimeTo;
    }

    public boolean getApplyCarrierFreqFloatConvBugfix() {
        return applyCarrierFreqFloatConvBugfix;
    }

    public boolean getConsiderFloatBNDifferenceInPhaseMeasurements() {
        return considerFloatBNDifferenceInPhaseMeasurements;
    }

    public boolean getConsiderFullBNDifferenceInPhaseMeasurements() {
        return considerFullBNDifferenceInPhaseMeasurements;
    }

    public boolean getDiscardMultipathIndicatedMeasurements() {
        return discardMultipathIndicatedMeasurements;
    }

    public boolean getForceE1c() {
        return forceE1c;
    }

    public boolean getIgnoreADRSCycleSlip() {
        return ignoreADRSCycleSlip;
    }

    public boolean getIndicateCycleSlipWhenADRSReset() {
        return indicateCycleSlipWhenADRSReset;
    }


    public boolean getKinematicMode() {
        return kinematicMode;
    }

    public boolean getRoundEpochTime() {
        return roundEpochTime;
    }

    public boolean getUpdateFloatBiasNanosMode() {
        return updateFloatBiasNanosMode;
    }

    public boolean getUpdateFullBiasNanosMode() {
        return updateFullBiasNanosMode;
    }
}
