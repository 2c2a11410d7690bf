/*
 * Per-satellite MSM data: the prn, GLONASS frequency channel (0 otherwise), rough range and
 * Doppler, the satellite's cell mask with its set-bit count, and its signal entries in cell order.
 */
package de.jalneria.android.rawgnss.rtcm;

import java.util.ArrayList;

public class GNJalneriaRtcmMsmEssentialDataPackageSvData {

    public char prn;
    public short freqNumber;

    public double roughRange;
    public double roughDoppler;

    public int numObs;
    public int cellMaskSv;

    public ArrayList<GNJalneriaRtcmMsmEssentialDataPackageSignalData> signalObs = new ArrayList<GNJalneriaRtcmMsmEssentialDataPackageSignalData>();

    public GNJalneriaRtcmMsmEssentialDataPackageSvData(){
        freqNumber = 0;

        signalObs.clear();
    }

}
