package app.gnss.measure;

import android.location.GnssMeasurementsEvent;

import app.gnss.time.GnssSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps a single profile in api_profile.bin inside the given directory.
 */
public class GnssApiProfileStore {

    File directory;
    ProfileUpdateListener listener;

    private GnssApiProfile profile;

    public GnssApiProfileStore(File directory, ProfileUpdateListener listener) {
        this.directory = directory;
        this.listener = listener;
        // directory is null when shared storage is unavailable
        if (directory != null && !directory.exists()) {
            directory.mkdirs();
        }
        // Load runs in the constructor, so the profile is never null afterwards.
        load();
    }

    /**
     * Any read or cast failure is only printed, and the stream is closed either way. A missing,
     * unreadable or differently versioned file becomes a new empty "1.0" profile.
     */
    private void load() {
        File file = new File(directory, "api_profile.bin");
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file);
                 ObjectInputStream ois = new ObjectInputStream(in)) {
                profile = (GnssApiProfile) ois.readObject();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (profile == null || profile.version == null || !profile.version.equals("1.0")) {
            profile = new GnssApiProfile("1.0");
        }
    }

    /**
     * Overwrites the file entirely; failures are printed and otherwise ignored, so callers cannot
     * tell if saving worked.
     */
    public void save() {
        try (FileOutputStream out = new FileOutputStream(new File(directory, "api_profile.bin"));
             ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(profile);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Consumes new measurements to update the profile
     */
    public void onMeasurements(GnssMeasurementsEvent event, GnssSettings settings) {
        profile.update(event, settings);

        if (listener != null) {
            listener.onProfileUpdated(profile);
        }
    }

    public GnssApiProfile getProfile() {
        return profile;
    }

    public interface ProfileUpdateListener {
        void onProfileUpdated(GnssApiProfile profile);
    }

}
