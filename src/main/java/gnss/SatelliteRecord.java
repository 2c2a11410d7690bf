package gnss;

import android.location.GnssMeasurement;

import app.gnss.time.GnssSettings;

/**
 * The measurements of one satellite in one epoch, one slot per signal in the order of the
 * system's "SYS / # / OBS TYPES" line.
 */
public abstract class SatelliteRecord {

    private final byte[] slotKeys;
    private final GnssMeasurement[] slots;

    /**
     * Slot i holds the measurement whose signal key equals slotKeys[i], so the order of the keys
     * passed here is the slot order the getters read.
     */
    SatelliteRecord(byte... slotKeys) {
        this.slotKeys = slotKeys;
        this.slots = new GnssMeasurement[slotKeys.length];
    }

    /**
     * A measurement whose signal has no slot in this system is dropped.
     */
    public void addMeasurement(GnssMeasurement measurement, GnssSettings settings) {
        // Every slot with a matching key is filled, and a later measurement of the same key in one
        // epoch replaces the earlier one.
        byte key = GnssMeasurementUtil.signalKey(measurement, settings);
        for (int i = 0; i < slotKeys.length; i++) {
            if (slotKeys[i] == key) {
                slots[i] = measurement;
            }
        }
    }

    /**
     * An index past the slot count gives null instead of throwing. GPS has two slots, so its
     * getThirdMeasurement() is always null.
     */
    private GnssMeasurement slot(int index) {
        return index < slots.length ? slots[index] : null;
    }

    public GnssMeasurement getFirstMeasurement() {
        return slot(0);
    }

    public GnssMeasurement getSecondMeasurement() {
        return slot(1);
    }

    public GnssMeasurement getThirdMeasurement() {
        return slot(2);
    }

    /** L1C, L5Q. */
    public static class GpsSatellite extends SatelliteRecord {
        public GpsSatellite() {
            super((byte) 10, (byte) 15);
        }
    }

    /** E1B, E1C, E5Q. */
    public static class GalileoSatellite extends SatelliteRecord {
        public GalileoSatellite() {
            super((byte) 60, (byte) 61, (byte) 65);
        }
    }

    /** L1C. */
    public static class GlonassSatellite extends SatelliteRecord {
        public GlonassSatellite() {
            super((byte) 30);
        }
    }

    /** L1C, L5Q. */
    public static class QzssSatellite extends SatelliteRecord {
        public QzssSatellite() {
            super((byte) 40, (byte) 45);
        }
    }

    /** B1I, B1C, B2a. */
    public static class BeidouSatellite extends SatelliteRecord {
        public BeidouSatellite() {
            super((byte) 50, (byte) 51, (byte) 55);
        }
    }
}
