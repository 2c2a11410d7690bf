package testing;

import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.gnss.time.RinexSettings;
import stubs.GnssReceiverStandIn;

/**
 * Raw logs for tests, in the receiver stand-in's format.
 */
public final class Logs {

    public static final File SAMPLE = new File("stubs/sample_raw.txt");
    /**
     * 2026-12-13 09:00:04 GPS (week 2449, 32404 s into it), in ns since the GPS epoch.
     */
    public static final long GPS_NANOS = 1481187604L * 1_000_000_000L;
    public static final long TIME_NANOS = 1_000_000_000_000L;
    /**
     * Chosen so that TimeNanos - (FullBiasNanos + BiasNanos) gives back exactly GPS_NANOS, because
     * the bias in CLOCK is 0.0.
     */
    public static final long FULL_BIAS = TIME_NANOS - GPS_NANOS;
    public static final String CLOCK = "Clock," + TIME_NANOS + "," + FULL_BIAS + ",0.0,10.0,0.0,0,18";

    public static List<GnssReceiverStandIn.Epoch> epochs(String... lines) throws IOException {
        File file = File.createTempFile("raw", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), Arrays.asList(lines));
        return GnssReceiverStandIn.read(file);
    }

    public static GnssMeasurementsEvent event(String... lines) throws IOException {
        // Throws IndexOutOfBoundsException if the lines hold no Clock record, since the parser
        // then returns no epoch.
        return epochs(lines).get(0).event;
    }

    /**
     * The measurements of Raw lines, in order, in one epoch at CLOCK.
     */
    public static List<GnssMeasurement> measurements(String... rawLines) throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        lines.add(CLOCK);
        lines.addAll(Arrays.asList(rawLines));
        // Copied into a list so tests can index measurements by position.
        return new ArrayList<>(event(lines.toArray(new String[0])).getMeasurements());
    }

    public static GnssMeasurement measurement(String rawLine) throws IOException {
        return measurements(rawLine).get(0);
    }

    public static GnssClock clock() throws IOException {
        return event(CLOCK).getClock();
    }

    /**
     * Settings on built-in defaults, not stored, for API level 35.
     */
    public static RinexSettings settings() {
        return new RinexSettings(null, "TEST", 35, true);
    }

    public static List<GnssReceiverStandIn.Epoch> sample() throws IOException {
        return GnssReceiverStandIn.read(SAMPLE);
    }
}
