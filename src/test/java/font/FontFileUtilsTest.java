/*
 * Round-trips 3000 bytes through FontFileUtils: a hidden temp file is created, filled from a
 * stream and memory-mapped, and the map must keep the full length and the last byte.
 */
package font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.MappedByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class FontFileUtilsTest {
    @Test
    public void copiesBytesToATempFileAndMapsIt() {
        Context context = RuntimeEnvironment.getApplication();
        File file = FontFileUtils.createTempFile(context);
        assertNotNull(file);
        assertTrue(file.getName().startsWith(".font"));
        byte[] font = new byte[3000];
        for (int i = 0; i < font.length; i++) {
            // Each byte depends on its index, so reading index 2999 catches a copy that is cut
            // short or shifted.
            font[i] = (byte) i;
        }
        assertTrue(FontFileUtils.copyToFile(file, new ByteArrayInputStream(font)));
        MappedByteBuffer mapped = FontFileUtils.mapFile(context, Uri.fromFile(file));
        assertEquals(3000, mapped.capacity());
        assertEquals((byte) 2999, mapped.get(2999));
    }
}
