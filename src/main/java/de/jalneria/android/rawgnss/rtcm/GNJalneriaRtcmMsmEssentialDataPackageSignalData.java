/*
 * Observables for one satellite/signal cell. The constructor starts valid at 0x0F, with all four
 * flags set, and zeros the rest; fill overwrites every field.
 */
package de.jalneria.android.rawgnss.rtcm;

public class GNJalneriaRtcmMsmEssentialDataPackageSignalData {

    public byte valid;

    public double pseudoRange;
    public double phaseRange;
    public double cnr;
    public double doppler;

    public long lockTime;

    public char halfCycleAmbiguityIndicator;

    public GNJalneriaRtcmMsmEssentialDataPackageSignalData(){
        valid = 0x0F;

        pseudoRange = 0;
        phaseRange = 0;
        cnr = 0;
        doppler = 0;

        lockTime = 0;

        halfCycleAmbiguityIndicator = 0;
    }
}
