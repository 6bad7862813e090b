/*
 * Writes tagged fields into a Parcel through one ParcelSectionStream, rewinds the Parcel and reads
 * the fields back with a second stream over the same data. seekToField only moves forward: it
 * finds a tag ahead of the position, passing over the fields in between, and returns false for a
 * tag that is absent or already behind it.
 */
package app.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelSectionStreamTest {
    @Test
    public void taggedFieldsReadBackByTagAndAMissingTagIsReported() {
        Parcel parcel = Parcel.obtain();
        ParcelSectionStream out = new ParcelSectionStream(parcel);
        out.beginTag(1);
        out.writeInt(42);
        out.beginTag(2);
        out.writeString("zone");
        out.beginTag(5);
        out.writeByteArray(new byte[]{7, 8});
        out.beginTag(6);
        out.writeByteArray(null);
        // Closes the tag section after its last field, which is a null byte array, before the
        // Parcel is rewound.
        out.endTag();

        // Rewinds so that the reading stream starts at tag 1.
        parcel.setDataPosition(0);
        ParcelSectionStream in = new ParcelSectionStream(parcel);
        // fields are found in stored order; a skipped one is passed over
        assertTrue(in.seekToField(2));
        assertEquals("zone", in.readString());
        assertTrue(in.seekToField(5));
        assertArrayEquals(new byte[]{7, 8}, in.readByteArray());
        assertTrue(in.seekToField(6));
        assertNull(in.readByteArray());
        assertFalse(in.seekToField(9));

        in = new ParcelSectionStream(parcel, 0, parcel.dataSize(), "");
        // This fresh stream covers offsets 0 to dataSize, so it starts again at tag 1, which the
        // first reader had skipped.
        assertTrue(in.seekToField(1));
        assertEquals(42, in.readInt());
        // a field behind the position is not found again
        assertTrue(in.seekToField(6));
        assertFalse(in.seekToField(2));
        parcel.recycle();
    }
}
