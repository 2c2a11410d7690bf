/*
 * Builds Typeface objects through the platform Font and FontFamily builders instead of temporary
 * files. The two multi-font paths add every font that loads into one family, skip any that throw
 * IOException, and return null when none loaded. The requested style is then matched within that
 * family by Typeface.CustomFallbackBuilder, so findBestInfo is not used here.
 */
package font.compat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontsContractCompat;

import java.io.IOException;

public class TypefaceCompatApi29Impl extends TypefaceCompatBaseImpl {
    @Override
    public Typeface createFromFontFamilyFilesResourceEntry(Context context,
            FontResourcesParserCompat.FontFamilyFilesResourceEntry familyResult, Resources resources, int style) {
        // Stays null until the first font builds, because FontFamily.Builder takes its first font
        // in the constructor; later fonts are added to it.
        FontFamily.Builder familyBuilder = null;
        for (FontResourcesParserCompat.FontFileResourceEntry entry : familyResult.getEntries()) {
            try {
                // Each entry keeps its own weight, italic flag, collection index and variation
                // settings, so one family can hold several faces.
                Font font = new Font.Builder(resources,
                        entry.getResourceId()).setWeight(entry.getWeight())
                        .setSlant(entry.isItalic() ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                        .setTtcIndex(entry.getTtcIndex())
                        .setFontVariationSettings(entry.getVariationSettings())
                        .build();
                if (familyBuilder == null) {
                    familyBuilder = new FontFamily.Builder(font);
                } else {
                    familyBuilder.addFont(font);
                }
            } catch (IOException e) {
                // Ignoring this font.
            }
        }
        if (familyBuilder == null) {
            return null;
        }

        // Maps the style bits to a target: Typeface.BOLD selects weight 700, otherwise 400, and
        // Typeface.ITALIC selects the italic slant. BOLD_ITALIC sets both bits, giving 700 italic,
        // and setStyle lets the platform pick the closest font in the family.
        int weight = (style & Typeface.BOLD) == 0 ? FontStyle.FONT_WEIGHT_NORMAL : FontStyle.FONT_WEIGHT_BOLD;
        boolean italic = (style & Typeface.ITALIC) != 0;
        FontStyle fontStyle = new FontStyle(weight,
                italic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);
        return new Typeface.CustomFallbackBuilder(familyBuilder.build())
                .setStyle(fontStyle)
                .build();
    }

    @Override
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal,
            FontsContractCompat.FontInfo[] entries, int style) {
        ContentResolver resolver = context.getContentResolver();
        FontFamily.Builder familyBuilder = null;
        for (FontsContractCompat.FontInfo entry : entries) {
            // Opens each font read-only with the cancellation signal. try-with-resources closes
            // the descriptor after its Font is built, and the outer catch skips only the entry
            // whose open or close failed.
            try (ParcelFileDescriptor pfd =
                         resolver.openFileDescriptor(entry.getUri(), "r", cancellationSignal)) {
                // A provider may return a null descriptor; that entry is skipped.
                if (pfd == null) {
                    continue;
                }
                try {
                    Font font = new Font.Builder(pfd)
                            .setWeight(entry.getWeight())
                            .setSlant(entry.isItalic()
                                    ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                            .setTtcIndex(entry.getTtcIndex())
                            .build();
                    if (familyBuilder == null) {
                        familyBuilder = new FontFamily.Builder(font);
                    } else {
                        familyBuilder.addFont(font);
                    }
                } catch (IOException e) {
                    // Ignoring this font.
                }
            } catch (IOException e) {
                // Ignoring this entry.
            }
        }
        if (familyBuilder == null) {
            return null;
        }

        int weight = (style & Typeface.BOLD) == 0 ? FontStyle.FONT_WEIGHT_NORMAL : FontStyle.FONT_WEIGHT_BOLD;
        boolean italic = (style & Typeface.ITALIC) != 0;
        FontStyle fontStyle = new FontStyle(weight,
                italic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);
        return new Typeface.CustomFallbackBuilder(familyBuilder.build())
                .setStyle(fontStyle)
                .build();
    }

    @Override
    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id,
            String path, int style) {
        final Font font;
        final FontFamily family;
        try {
            // Builds a one-font family. The typeface takes the style read from the font itself, so
            // the style and path arguments are not used.
            font = new Font.Builder(resources, id).build();
            family = new FontFamily.Builder(font).build();
        } catch (IOException e) {
            return null;
        }

        return new Typeface.CustomFallbackBuilder(family)
                .setStyle(font.getStyle())
                .build();
    }

    @Override
    protected FontsContractCompat.FontInfo findBestInfo(
            FontsContractCompat.FontInfo[] entries, int style) {
        // Always throws. createFromFontInfo above hands all entries to the platform instead of
        // choosing one FontInfo.
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }
}
