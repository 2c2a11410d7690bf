/*
 * Turns raw measurement callbacks into RINEX observation output for one recording session at a
 * time. start resets state and creates the session folder, and stop closes the file. For each
 * accepted set, onMeasurements prunes it, fixes the clock bias to use, opens a new file with a
 * header when needed and appends one epoch. Between epochs it keeps which phases were written and
 * when each began, which the writer uses to mark new phases; start, stop, reset and onMeasurements
 * synchronize on the instance.
 */
package stream;

import android.content.Context;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;

import app.gnss.time.GnssSettings;
import app.gnss.time.MockLocationSettings;
import app.gnss.time.RinexSettings;
import app.logs.LogFragment;
import de.jalneria.android.rawgnss.services.GNAndroidRawGNSSService;
import gnss.GnssMeasurementUtil;
import gnss.GnssSignalFilter;
import gnss.MeasurementPruner;
import gnss.RinexWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Writes the measurement sets it receives between start() and stop() as a RINEX observation file
 * in a new session folder, <output dir>/<settings name>/<session>.
 */
public class RinexStreamer implements GnssListener {

    private final RinexSettings settings;
    private final GNAndroidRawGNSSService.ServiceCallback callback;
    private final File outputDir;
    private final GNAndroidRawGNSSService service;
    private final MockLocationSettings mockSettings;
    private final String deviceInfo;
    private final String appVersion;

    private boolean enabled;
    private File sessionDir;
    private FileWriter writer;
    private String fileName;
    /**
     * Clock biases of the first accepted epoch after a reset; a null full bias means no such epoch
     * has arrived yet.
     */
    private Long firstFullBias;
    private double firstBias;
    /**
     * svid -> signal keys whose phase was written in the previous epoch.
     */
    private final HashMap<Integer, HashSet<Byte>> phaseWritten = new HashMap<>();
    /**
     * svid -> signal key -> full bias at which that phase began.
     */
    private final HashMap<Integer, HashMap<Byte, Long>> phaseStarts = new HashMap<>();

    public RinexStreamer(Context context, RinexSettings settings, GNAndroidRawGNSSService.ServiceCallback callback, LogFragment debugLog,
                         File outputDir, GNAndroidRawGNSSService service, MockLocationSettings mockSettings, String deviceInfo,
                         String gnssHardwareModel, String appVersion) {
        this.settings = settings;
        this.callback = callback;
        this.outputDir = outputDir;
        this.service = service;
        this.mockSettings = mockSettings;
        this.deviceInfo = deviceInfo;
        this.appVersion = appVersion;
    }

    /**
     * Begins a session folder named by local date and time, e.g. 2026-12-13,10_15_30_MESZ.
     */
    @Override
    public synchronized void start() {
        // Closes any file from an earlier session and clears the phase state, so phase tracking
        // restarts with the new folder.
        reset();
        String session = new SimpleDateFormat("yyyy-MM-dd,HH_mm_ss_z").format(new Date());
        sessionDir = new File(new File(outputDir, settings.getSettingsName()), session);
        // The result of mkdirs is not checked; if the folder is missing, opening the file later
        // throws an IOException, which is reported through the callback.
        sessionDir.mkdirs();
        enabled = true;
    }

    @Override
    public synchronized void stop() {
        enabled = false;
        closeFile();
    }

    @Override
    public synchronized void reset() {
        closeFile();
        fileName = null;
        firstFullBias = null;
        phaseWritten.clear();
        phaseStarts.clear();
    }

    /**
     * A failed close is reported and the writer is still dropped, so the next file opens afresh.
     */
    private void closeFile() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ex) {
                callback.onError(ex);
            }
            writer = null;
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public GnssSettings getSettings() {
        return settings;
    }

    @Override
    public synchronized void onMeasurements(HashSet<GnssMeasurement> measurements, GnssMeasurementsEvent event) {
        GnssClock clock = event.getClock();
        // Epochs without a full bias are skipped before pruning, so they can never latch the first
        // bias.
        if (!enabled || !clock.hasFullBiasNanos()) {
            return;
        }
        MeasurementPruner.pruneMeasurements(measurements, settings, service, service.getMeasurementsListener().getLogger().getProfile(), clock);
        // Only the first accepted epoch since a reset latches the biases; every later epoch leaves
        // them as they are.
        if (firstFullBias == null) {
            firstFullBias = clock.getFullBiasNanos();
            firstBias = clock.getBiasNanos();
        }
        // With an update mode off, every epoch reuses the latched value, so the times stay
        // referenced to the first epoch's bias.
        long fullBias = settings.getUpdateFullBiasNanosMode() ? clock.getFullBiasNanos() : firstFullBias;
        double bias = settings.getUpdateFloatBiasNanosMode() ? clock.getBiasNanos() : firstBias;
        boolean round = settings.getRoundEpochTime();
        int decimals = settings.getSubSecondDecimalDigitToRoundEpochTimeTo();
        try {
            String name = RinexWriter.observationFileName(clock.getTimeNanos(), fullBias, settings.getStationIdName(), round, decimals, settings);
            // A new file opens for the first epoch of a session and, with hourly files, whenever
            // the computed name changes; otherwise the name is only compared.
            if (fileName == null || (settings.getGenerateHourlyFiles() && !name.equals(fileName))) {
                closeFile();
                fileName = name;
                // Opened in append mode, so a file of the same name already in the folder is
                // extended and receives a second header.
                writer = new FileWriter(new File(sessionDir, name), true);
                writer.write(RinexWriter.header(settings.getRinexVersion(), clock, fullBias, appVersion, settings, mockSettings, deviceInfo, settings));
                writer.write(RinexWriter.specialRecord(settings, clock.getTimeNanos(), fullBias, round, decimals));
            }
            // Built fresh for each epoch and swapped into phaseWritten only after the epoch is
            // written, because the filter and the writer must still see the previous epoch's set.
            HashMap<Integer, HashSet<Byte>> written = new HashMap<>();
            for (GnssMeasurement m : measurements) {
                byte key = GnssMeasurementUtil.signalKey(m, settings);
                // A phase that was not written the epoch before, or was reset, begins here.
                if (GnssSignalFilter.isDeltaRangeUnusable(m, phaseWritten, settings)) {
                    phaseStarts.computeIfAbsent(m.getSvid(), s -> new HashMap<>()).put(key, fullBias);
                }
                // A phase counts as written when it is valid, or when invalid phases are printed
                // too.
                if (GnssMeasurementUtil.isCarrierPhaseValid(m) || settings.getPrintInvalidADR()) {
                    written.computeIfAbsent(m.getSvid(), s -> new HashSet<>()).add(key);
                }
            }
            writer.write(RinexWriter.observationEpoch(clock, fullBias, bias, measurements, settings, phaseStarts, phaseWritten, fullBias, bias, 1.0));
            writer.flush();
            // Reached only when writing succeeds; after an IOException the previous epoch's set
            // stays in place.
            phaseWritten.clear();
            phaseWritten.putAll(written);
        } catch (IOException ex) {
            callback.onError(ex);
        }
    }
}
