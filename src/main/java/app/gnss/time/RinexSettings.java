/*
 * Extends the GNSS settings with RINEX output options: header text fields for station, marker,
 * observer, receiver and antenna, antenna offsets, format version and file-splitting flags. The
 * constructor runs the base constructor, then calls loadPreferences when a context and store exist
 * and loadDefaults otherwise. Both overrides run the base loader first, then fill this class's
 * fields, including the rounding fields the base leaves alone. Setters assign and persist under
 * the keys the loader reads, narrowing doubles to float for storage.
 */
package app.gnss.time;

import android.content.Context;
import android.os.Build;

public class RinexSettings extends GnssSettings {
    private String newestFileName;
    private byte rinexVersion;
    private boolean applyRinex3xxPhaseShifting, waitForNativePosition, generateHourlyFiles;
    private String stationIdName, appAgencyName, programName, markerName, markerType, observerName, observerAgencyName;
    private String receiverNumber, receiverType, receiverVersion, antennaNumber, antennaType;
    private double antennaHeightMeters, antennaEccentricityEastMeters, antennaEccentricityNorthMeters;
    private boolean printInvalidADR, removeLLIwhenAdrInvalid;

    /**
     * Public mutable fallbacks for the receiver and antenna strings, read by both loaders. Change
     * them before construction to affect new instances.
     */
    public static String defaultReceiverNumber = "NA", defaultReceiverType = "NA", defaultReceiverVersion = "NA",
            defaultAntennaNumber = "NA", defaultAntennaType = "NA";
    public static boolean defaultRoundEpochTime = true, defaultPrintInvalidADR = false,
            defaultRemoveLLIwhenAdrInvalid = false;
    /**
     * Seven decimal digits of a second is a resolution of 1e-7 s, that is 100 ns.
     */
    public static int defaultSubSecondDecimalDigits = 7;

    public RinexSettings(Context c, String name, int apiLevelBkg, boolean simulatedMeasurementsBkg) {
        super(c, name, apiLevelBkg, simulatedMeasurementsBkg);
        // Both loaders below reassign these five fields. After construction they hold stored
        // values or the static defaults, not these Build strings.
        if (!simulatedMeasurementsBkg) {
            receiverNumber = Build.MODEL;
            receiverType = Build.MANUFACTURER;
            receiverVersion = Build.VERSION.INCREMENTAL;
            antennaNumber = Build.BOARD;
            antennaType = Build.PRODUCT;
        }
        // With no context or store, nothing is read and the in-memory defaults are used.
        if (c != null && prefs != null) {
            loadPreferences();
        } else {
            loadDefaults();
        }
    }

    /**
     * The double is narrowed to float for storage: 1.23456789 is saved as about 1.2345679. The
     * field keeps the full value only until the next reload; the same holds for the other two
     * offsets.
     */
    public void setAntennaEccentricityEastMeters(double antennaEccentricityEastMetersBkg) {
        antennaEccentricityEastMeters = antennaEccentricityEastMetersBkg;
        saveFloat("antennaEccentricityEastMeters", (float) antennaEccentricityEastMetersBkg);
    }

    public void setAntennaEccentricityNorthMeters(double antennaEccentricityNorthMetersBkg) {
        antennaEccentricityNorthMeters = antennaEccentricityNorthMetersBkg;
        saveFloat("antennaEccentricityNorthMeters", (float) antennaEccentricityNorthMetersBkg);
    }

    public void setAntennaHeightMeters(double antennaHeightMetersBkg) {
        antennaHeightMeters = antennaHeightMetersBkg;
        saveFloat("antennaHeightMeters", (float) antennaHeightMetersBkg);
    }

    public void setAntennaNumber(String antennaNumberBkg) {
        antennaNumber = antennaNumberBkg;
        saveString("antennaNumber", antennaNumber);
    }

    public void setAntennaType(String antennaTypeBkg) {
        antennaType = antennaTypeBkg;
        saveString("antennaType", antennaTypeBkg);
    }

    public void setGenerateHourlyFiles(boolean generateHourlyBkg) {
        generateHourlyFiles = generateHourlyBkg;
        saveBoolean("generateHourlyFiles", generateHourlyBkg);
    }

    public void setMarkerName(String markerNameBkg) {
        markerName = markerNameBkg;
        saveString("markerName", markerNameBkg);
    }

    public void setMarkerType(String markerTypeBkg) {
        markerType = markerTypeBkg;
        saveString("markerType", markerTypeBkg);
    }

    public void setObserverAgencyName(String observerAgencyNameBkg) {
        observerAgencyName = observerAgencyNameBkg;
        saveString("observerAgencyName", observerAgencyNameBkg);
    }

    public void setObserverName(String observerNameBkg) {
        observerName = observerNameBkg;
        saveString("observerName", observerNameBkg);
    }

    public void setReceiverNumber(String receiverNumberBkg) {
        receiverNumber = receiverNumberBkg;
        saveString("receiverNumber", receiverNumberBkg);
    }

    public void setReceiverType(String receiverTypeBkg) {
        receiverType = receiverTypeBkg;
        saveString("receiverType", receiverTypeBkg);
    }

    public void setReceiverVersion(String receiverVersionBkg) {
        receiverVersion = receiverVersionBkg;
        saveString("receiverVersion", receiverVersionBkg);
    }

    public void setStationIdName(String stationIdNameBkg) {
        stationIdName = stationIdNameBkg;
        saveString("stationIdName", stationIdNameBkg);
    }

    /**
     * Public although the base method is protected, so callers can reset to defaults. Only memory
     * is changed, so a later loadPreferences brings back the saved values.
     */
    @Override
    public void loadDefaults() {
        // Base defaults first; the lines below then add this class's fields and the rounding
        // fields the base loader skips.
        super.loadDefaults();
        newestFileName = "";
        applyRinex3xxPhaseShifting = true;
        waitForNativePosition = true;
        generateHourlyFiles = true;
        rinexVersion = 2;
        stationIdName = "EXMP";
        programName = "ExampleCorp RINEX Logger";
        appAgencyName = "ExampleCorp";
        markerName = "ExampleCorp";
        markerType = "GEODETIC";
        observerName = "ExampleCorp";
        observerAgencyName = "ExampleCorp";
        receiverNumber = defaultReceiverNumber;
        receiverType = defaultReceiverType;
        receiverVersion = defaultReceiverVersion;
        antennaNumber = defaultAntennaNumber;
        antennaType = defaultAntennaType;
        antennaHeightMeters = 0.0;
        antennaEccentricityEastMeters = 0.0;
        antennaEccentricityNorthMeters = 0.0;
        printInvalidADR = defaultPrintInvalidADR;
        removeLLIwhenAdrInvalid = defaultRemoveLLIwhenAdrInvalid;
        subSecondDecimalDigitToRoundEpochTimeTo = defaultSubSecondDecimalDigits;
        roundEpochTime = defaultRoundEpochTime;
    }

    /**
     * Runs only with a non-null prefs, which the constructor checks. The literal fallbacks here
     * mirror loadDefaults, so a changed default must be changed in both places to keep the two
     * paths consistent.
     */
    @Override
    protected void loadPreferences() {
        super.loadPreferences();
        subSecondDecimalDigitToRoundEpochTimeTo = prefs.getInt("subSecondDecimalDigitToRoundEpochTimeTo", defaultSubSecondDecimalDigits);
        roundEpochTime = prefs.getBoolean("roundEpochTime", defaultRoundEpochTime);
        newestFileName = prefs.getString("newestFileName", "");
        applyRinex3xxPhaseShifting = prefs.getBoolean("applyRinex3xxPhaseShifting", true);
        waitForNativePosition = prefs.getBoolean("waitForNativePosition", true);
        generateHourlyFiles = prefs.getBoolean("generateHourlyFiles", true);
        // Read from "rinexVersionKey", not a key matching the field name, and narrowed to byte.
        rinexVersion = (byte) prefs.getInt("rinexVersionKey", 2);
        stationIdName = prefs.getString("stationIdName", "EXMP");
        programName = prefs.getString("programName", "ExampleCorp RINEX Logger");
        appAgencyName = prefs.getString("appAgencyName", "ExampleCorp");
        markerName = prefs.getString("markerName", "ExampleCorp");
        markerType = prefs.getString("markerType", "GEODETIC");
        observerName = prefs.getString("observerName", "ExampleCorp");
        observerAgencyName = prefs.getString("observerAgencyName", "ExampleCorp");
        receiverNumber = prefs.getString("receiverNumber", defaultReceiverNumber);
        receiverType = prefs.getString("receiverType", defaultReceiverType);
        receiverVersion = prefs.getString("receiverVersion", defaultReceiverVersion);
        antennaNumber = prefs.getString("antennaNumber", defaultAntennaNumber);
        antennaType = prefs.getString("antennaType", defaultAntennaType);
        // Offsets come back as floats widened to double, so reloaded values carry only float
        // precision.
        antennaHeightMeters = prefs.getFloat("antennaHeightMeters", 0.0f);
        antennaEccentricityEastMeters = prefs.getFloat("antennaEccentricityEastMeters", 0.0f);
        antennaEccentricityNorthMeters = prefs.getFloat("antennaEccentricityNorthMeters", 0.0f);
        printInvalidADR = prefs.getBoolean("printInvalidADR", defaultPrintInvalidADR);
        removeLLIwhenAdrInvalid = prefs.getBoolean("removeLLIwhenAdrInvalid", defaultRemoveLLIwhenAdrInvalid);
        subSecondDecimalDigitToRoundEpochTimeTo = prefs.getInt("subSecondDecimalDigitToRoundEpochTimeTo", defaultSubSecondDecimalDigits);
        roundEpochTime = prefs.getBoolean("roundEpochTime", defaultRoundEpochTime);
    }

    public double getAntennaEccentricityEastMeters() {
        return antennaEccentricityEastMeters;
    }

    public double getAntennaEccentricityNorthMeters() {
        return antennaEccentricityNorthMeters;
    }

    public double getAntennaHeightMeters() {
        return antennaHeightMeters;
    }

    public String getAntennaNumber() {
        return antennaNumber;
    }

    public String getAntennaType() {
        return antennaType;
    }

    public String getAppAgencyName() {
        return appAgencyName;
    }

    public String getMarkerName() {
        return markerName;
    }

    public String getMarkerType() {
        return markerType;
    }

    public String getObserverAgencyName() {
        return observerAgencyName;
    }

    public String getObserverName() {
        return observerName;
    }

    public String getProgramName() {
        return programName;
    }

    public String getReceiverNumber() {
        return receiverNumber;
    }

    public String getReceiverType() {
        return receiverType;
    }

    public String getReceiverVersion() {
        return receiverVersion;
    }

    public byte getRinexVersion() {
        return rinexVersion;
    }

    public String getStationIdName() {
        return stationIdName;
    }

    public boolean getApplyRinex3xxPhaseShifting() {
        return applyRinex3xxPhaseShifting;
    }

    public boolean getGenerateHourlyFiles() {
        return generateHourlyFiles;
    }

    public boolean getPrintInvalidADR() {
        return printInvalidADR;
    }

    public boolean getRemoveLLIwhenAdrInvalid() {
        return removeLLIwhenAdrInvalid;
    }
}
