/*
 * Checks two array helpers: toHex writes each byte as two lowercase hex digits, reading negative
 * bytes as unsigned, and toLongArray widens an int[], returns a given long[] itself and gives null
 * for any other object.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MediaHelpersTest {
    @Test
    public void toHexAndToLongArrayGiveWhatTheirCommentsSay() {
        assertEquals("00ff7f80", MediaHelpers.toHex(new byte[]{0, -1, 127, -128}));
        assertArrayEquals(new long[]{1, -2, Integer.MAX_VALUE}, MediaHelpers.toLongArray(new int[]{1, -2, Integer.MAX_VALUE}));
        long[] longs = {5L};
        assertSame(longs, MediaHelpers.toLongArray(longs));
        assertNull(MediaHelpers.toLongArray("12"));
    }
}
