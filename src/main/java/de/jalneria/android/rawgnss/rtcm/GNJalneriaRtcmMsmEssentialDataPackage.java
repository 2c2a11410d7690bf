/*
 * Data holder for one constellation's MSM package. The constructor sets fixed header defaults:
 * station id 1234, msmFlags 0x7F, clock steering indicator 2 and the other indicators 0. fill then
 * sets the system, epoch time, multiple message bit and satellite list. getSystemString maps the
 * system code back to a short name, and any unlisted code gives "UNKNOWN".
 */
package de.jalneria.android.rawgnss.rtcm;

import java.util.ArrayList;

/**
 * Holds the header and cell data for one constellation's MSM message in one epoch. The counts and
 * masks are filled by fillGNJalneriaRtcmMsmEssentialDataPackage.
 */
public class GNJalneriaRtcmMsmEssentialDataPackage {
    public short referenceStationID;
    public byte msmFlags;

    public int numberOfSatellites;
    public int numberOfSignals;
    public int numberOfCellFields;

    public byte multipleMessageBit;
    public byte issueOfDataStation;
    public byte clockSteeringIndicator;
    public byte externalClockIndicator;
    public byte smoothingIndicator;

    public double epochTimeTowInSeconds;

    public byte system;

    /**
     * A long because satellite bits reach bit 63; bit 64 - svidIndex is set for each satellite.
     */
    public long satelliteMask;
    public int signalMask;
    /**
     * Only the low numberOfCellFields bits are used, with the first satellite's first signal in
     * the highest of them.
     */
    public long cellMask;

    /**
     * One entry per satellite, in ascending satellite id order.
     */
    public ArrayList<GNJalneriaRtcmMsmEssentialDataPackageSvData> svDataList = new ArrayList<GNJalneriaRtcmMsmEssentialDataPackageSvData>();

    public GNJalneriaRtcmMsmEssentialDataPackage(){
        referenceStationID = 1234;
        msmFlags = 0x7F;

        numberOfSatellites = 0;
        numberOfSignals = 0;
        numberOfCellFields = 0;

        issueOfDataStation = 0;
        clockSteeringIndicator = 2;
        externalClockIndicator = 0;
        smoothingIndicator = 0;
    }

    public String getSystemString(){
        switch (system){
            case GNAndroidRawGnssEpoch2JalneriaRtcmMsms.GNSS_SYSTEM_GPS:
                return "GPS";
            case GNAndroidRawGnssEpoch2JalneriaRtcmMsms.GNSS_SYSTEM_GLONASS:
                return "GLO";
            case GNAndroidRawGnssEpoch2JalneriaRtcmMsms.GNSS_SYSTEM_GALILEO:
                return "GAL";
            case GNAndroidRawGnssEpoch2JalneriaRtcmMsms.GNSS_SYSTEM_BDS:
                return "BDS";
            case GNAndroidRawGnssEpoch2JalneriaRtcmMsms.GNSS_SYSTEM_QZSS:
                return "QZSS";
            case GNAndroidRawGnssEpoch2JalneriaRtcmMsms.GNSS_SYSTEM_SBAS:
                return "SBAS";
            case GNAndroidRawGnssEpoch2JalneriaRtcmMsms.GNSS_SYSTEM_IRNSS:
                return "IRNSS";
        }
        return "UNKNOWN";
    }
}
