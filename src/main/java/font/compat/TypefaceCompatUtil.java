package font.compat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class TypefaceCompatUtil {
    /**
     * Gets a bytebuffer for a font by mapping it into memory.
     */
    public static ByteBuffer copyToDirectBuffer(Context context, Resources res, int id) {
        // Returns null when no temp file can be created or the copy fails.
        final File tmpFile = getTempFile(context);
        if (tmpFile == null) {
            return null;
        }
        try {
            return copyToFile(tmpFile, res, id) ? mmap(tmpFile) : null;
        } finally {
            // The file is deleted even on success; the buffer returned is the mapping made before
            // deletion.
            tmpFile.delete();
        }
    }

    /**
     * Copies the contents of a raw resource into the given file.
     */
    public static boolean copyToFile(File tmpFile, Resources res, int id) {
        // Kept null until the open succeeds; closeQuietly accepts null if openRawResource throws.
        InputStream is = null;
        try {
            is = res.openRawResource(id);
            return copyToFile(tmpFile, is);
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Copies the contents of the stream into the given file.
     */
    public static boolean copyToFile(File tmpFile, InputStream is) {
        // The copy writes to disk and may run on a thread that forbids this. Writes are allowed
        // only for this method, and the old policy is restored in finally.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream os = null;
        try {
            // false truncates whatever the file already held.
            os = new FileOutputStream(tmpFile, false);
            byte[] buffer = new byte[1024];
            int readLen;
            // Copies to end of stream in 1024-byte chunks. On an IOException it returns false, and
            // the file may hold a partial copy.
            while ((readLen = is.read(buffer)) != -1) {
                os.write(buffer, 0, readLen);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: "
                    + e.getMessage());
            return false;
        } finally {
            closeQuietly(os);
            // Restored after closing, so any write done by close still runs under the relaxed
            // policy.
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Attempts to create a temporary file in the cache directory.
     *
     * The number of retry is {@code 100}.
     *
     * @return {@code null} if failed to create a new file.
     */
    public static File getTempFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        int pid = android.os.Process.myPid();
        int tid = android.os.Process.myTid();
        // Pid and tid make names such as ".font1234-5678-3", so concurrent threads and processes
        // start from different names.
        String fileNamePrefix = ".font" + pid + "-" + tid + "-";
        // createNewFile creates the file only if it is absent, so each name goes to one caller.
        // Suffixes 0 to 99 are tried, and null is returned when all exist.
        for (int i = 0; i < 100; ++i) {
            File file = new File(cacheDir, fileNamePrefix + String.valueOf(i));
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
                // If one or more threads trying to create the same temp file.
            }
        }
        return null;
    }

    /**
     * Gets a ByteBuffer for a font by mapping it into memory.
     */
    public static ByteBuffer mmap(Context context, CancellationSignal cancellationSignal, Uri uri) {
        final ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r", cancellationSignal)) {
            if (pfd == null) {
                return null;
            }
            try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel channel = fis.getChannel();
                long size = channel.size();
                // A mapping stays valid after its channel is closed, so returning it from inside
                // try-with-resources is fine.
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            }
        } catch (IOException e) {
            // Null covers a failed open, a cancelled request and a failed map.
            return null;
        }
    }

    /**
     * Maps the whole file read-only and returns null on any IOException.
     */
    private static ByteBuffer mmap(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            FileChannel channel = fis.getChannel();
            long size = channel.size();
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Closes closeable, and eats any IOException that is thrown while attempting the close,
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }
}
