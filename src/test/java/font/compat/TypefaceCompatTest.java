/*
 * Checks two parts of the font compatibility code. The first is picking a font info for a
 * requested style; the second is writing font bytes to a hidden temporary file in the app cache.
 * The three infos differ only in weight and italic flag, so each expected pick shows which of the
 * two the matching favours.
 */
package font.compat;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;

import androidx.core.provider.FontsContractCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TypefaceCompatTest {

    @Test
    public void closestWeightAndSlantWinAndFontsCopyToCacheFiles() throws Exception {
        FontsContractCompat.FontInfo regular = new FontsContractCompat.FontInfo(Uri.EMPTY, 0, 400, false, 0);
        FontsContractCompat.FontInfo boldUpright = new FontsContractCompat.FontInfo(Uri.EMPTY, 0, 700, false, 0);
        FontsContractCompat.FontInfo semiboldItalic = new FontsContractCompat.FontInfo(Uri.EMPTY, 0, 600, true, 0);
        FontsContractCompat.FontInfo[] fonts = {regular, boldUpright, semiboldItalic};
        TypefaceCompatBaseImpl impl = new TypefaceCompatBaseImpl();
        // Bold italic asks for weight 700 and italic. The upright 700 is expected over the italic
        // 600, so an exact weight outranks a matching slant that is 100 off.
        assertEquals(boldUpright, impl.findBestInfo(fonts, Typeface.BOLD | Typeface.ITALIC));
        // Normal asks for 400 upright, which the regular entry matches exactly.
        assertEquals(regular, impl.findBestInfo(fonts, Typeface.NORMAL));

        Context context = RuntimeEnvironment.getApplication();
        // The temp file must sit directly in the cache directory with a name starting ".font".
        // copyToFile must report true, and the bytes read back must match exactly.
        File file = TypefaceCompatUtil.getTempFile(context);
        assertEquals(context.getCacheDir(), file.getParentFile());
        assertTrue(file.getName().startsWith(".font"));
        assertTrue(TypefaceCompatUtil.copyToFile(file, new ByteArrayInputStream(new byte[]{1, 2, 3})));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
    }
}
