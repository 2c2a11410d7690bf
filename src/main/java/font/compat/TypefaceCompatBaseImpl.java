/*
 * Writes font bytes to a fresh cache file from TypefaceCompatUtil, loads it with
 * Typeface.createFromFile, and deletes the file whether loading succeeds or fails. findBestFont
 * picks one font from several by a weight-and-slant score, and findBestInfo applies that score to
 * FontInfo entries. The subclass for newer platforms overrides the entry points.
 */
package font.compat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontsContractCompat;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads fonts by copying them into a temporary cache file. createFromFontFamilyFilesResourceEntry
 * and createFromFontInfo have no body here; `throw null` raises a NullPointerException.
 */
class TypefaceCompatBaseImpl {
    /**
     * Reads weight and italic from any font type, so findBestFont can score FontInfo and other
     * entry types the same way.
     */
    private interface StyleExtractor<T> {
        int getWeight(T font);
        boolean isItalic(T font);
    }

    /**
     * Scores each font as twice the weight gap plus one for a slant mismatch; the lowest score
     * wins, and the strict comparison keeps the earliest font on ties. For BOLD (700, upright), a
     * 600 upright font scores 200 and a 700 italic font scores 1, so the italic bold wins. An
     * empty array returns null.
     */
    private static<T> T findBestFont(T[] fonts, int style, StyleExtractor<T> attributes) {
        final int targetWeight = ((style & Typeface.BOLD) == 0) ? 400 : 700;
        final boolean targetItalic = ((style & Typeface.ITALIC) != 0);
        T best = null;
        int bestScore = Integer.MAX_VALUE;
        for (T font : fonts) {
            final int weightDiff = Math.abs(attributes.getWeight(font) - targetWeight);
            final int score = weightDiff * 2 + (attributes.isItalic(font) == targetItalic ? 0 : 1);
            if (best == null || bestScore > score) {
                best = font;
                bestScore = score;
            }
        }
        return best;
    }

    private ConcurrentHashMap<Long, FontResourcesParserCompat.FontFamilyFilesResourceEntry> fontFamilies = new ConcurrentHashMap<>();

    public Typeface createFromFontFamilyFilesResourceEntry(Context context,
            FontResourcesParserCompat.FontFamilyFilesResourceEntry familyResult, Resources resources, int style) {
        throw null;
    }

    protected Typeface createFromInputStream(Context context, InputStream is) {
        // A null file means the cache directory was missing or no free name was found.
        final File file = TypefaceCompatUtil.getTempFile(context);
        if (file == null) {
            return null;
        }
        try {
            // Returns null when copying fails. The finally block deletes the temporary file on
            // every path, including success.
            if (!TypefaceCompatUtil.copyToFile(file, is)) {
                return null;
            }
            return Typeface.createFromFile(file.getPath());
        } catch (RuntimeException e) {
            // Something went wrong during reading the input stream.
            return null;
        } finally {
            file.delete();
        }
    }

    /**
     * Adapts FontInfo to StyleExtractor and returns the closest entry for the style, or null for
     * an empty array.
     */
    protected FontsContractCompat.FontInfo findBestInfo(
            FontsContractCompat.FontInfo[] entries,
            int style) {
        StyleExtractor<FontsContractCompat.FontInfo> attrs =
                new StyleExtractor<FontsContractCompat.FontInfo>() {
            @Override
            public int getWeight(FontsContractCompat.FontInfo font) {
                return font.getWeight();
            }

            @Override
            public boolean isItalic(FontsContractCompat.FontInfo font) {
                return font.isItalic();
            }
        };

        return findBestFont(entries, style, attrs);
    }

    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal,
            FontsContractCompat.FontInfo[] entries, int style) {
        throw null;
    }

    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id,
            String path, int style) {
        // Same steps as createFromInputStream, but the bytes come from the raw resource id; path
        // and style are not used.
        final File file = TypefaceCompatUtil.getTempFile(context);
        if (file == null) {
            return null;
        }
        try {
            if (!TypefaceCompatUtil.copyToFile(file, resources, id)) {
                return null;
            }
            return Typeface.createFromFile(file.getPath());
        } catch (RuntimeException e) {
            // Something went wrong during reading the input stream.
            return null;
        } finally {
            file.delete();
        }
    }
}
