/*
 * Reads and writes a sequence of tagged fields in an Android Parcel, where each field is a length
 * int, then an id int, then its payload. When writing, beginTag records where a field starts and
 * writes a zero length placeholder. The next beginTag or endTag goes back to that slot and fills
 * in the field's real byte count. When reading, seekToField walks these headers from position
 * toward end, skipping whole fields by their stored length. readParcelSection hands out a nested
 * stream with a deeper indent for a sub-section.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

public final class ParcelSectionStream extends FieldStream {
    public final Parcel parcel;
    /**
     * start and end are byte offsets in the parcel that bound this section.
     */
    public final int start;
    public final int end;
    /**
     * Read cursor for seekToField; it always sits on a field header, because it only ever advances
     * by whole field lengths.
     */
    public int position;

    public ParcelSectionStream(Parcel parcel) {
        // Covers everything from the parcel's current data position to its data size.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "");
    }

    public ParcelSectionStream(Parcel parcel, int start, int end,
            String indent) {
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.indent = indent;
    }

    /**
     * Maps each tag id to the offset of its length slot; beginning the same tag again overwrites
     * the earlier offset.
     */
    public final SparseIntArray positions = new SparseIntArray();
    public int currentTag = -1;
    public final String indent;

    @Override
    public final ParcelSectionStream readParcelSection() {
        // The child section starts at the parcel's current position. It ends at this stream's end
        // while no field has been skipped yet (position still equals start). Otherwise it ends at
        // position, which after a successful seekToField is the end of the field just found.
        return new ParcelSectionStream(parcel, parcel.dataPosition(),
                position == start ? end : position, indent + "  ");
    }

    @Override
    public final int readInt() {
        return parcel.readInt();
    }

    @Override
    public final String readString() {
        return parcel.readString();
    }

    @Override
    public final byte[] readByteArray() {
        // Arrays carry their own length int, with -1 meaning null, matching writeByteArray.
        final int length = parcel.readInt();
        if (length < 0) {
            return null;
        }
        final byte[] out = new byte[length];
        parcel.readByteArray(out);
        return out;
    }

    @Override
    public final <T extends Parcelable> T readParcelable() {
        return parcel.readParcelable(ParcelSectionStream.class.getClassLoader());
    }

    /**
     * Begins a field with the given id. Closes the previous field first, then
     * writes a length placeholder followed by the id.
     */
    @Override
    public final void beginTag(int tag) {
        endTag();
        currentTag = tag;
        int length = 0;
        // The offset saved is that of the length int itself, so the length written later includes
        // the 8 header bytes.
        positions.put(tag, parcel.dataPosition());
        writeInt(length);
        writeInt(tag);
    }

    /**
     * Finishes the most recently begun field: writes its length at the
     * field's start and restores the parcel position.
     */
    public final void endTag() {
        if (currentTag < 0)
            return;
        int tagStart = positions.get(currentTag);
        int tagStop = parcel.dataPosition();
        parcel.setDataPosition(tagStart);
        // Example: a tag begun at offset 100 with one int of payload ends at 112, so 12 is written
        // at 100.
        parcel.writeInt(tagStop - tagStart);
        // Moving back to the end lets later writes append after the finished field instead of
        // overwriting it.
        parcel.setDataPosition(tagStop);
    }

    @Override
    public final void writeInt(int v) {
        parcel.writeInt(v);
    }

    @Override
    public final void writeString(String s) {
        parcel.writeString(s);
    }

    @Override
    public final void writeByteArray(byte[] value) {
        if (value != null) {
            parcel.writeInt(value.length);
            parcel.writeByteArray(value);
        } else {
            parcel.writeInt(-1);
        }
    }

    @Override
    public final void writeParcelable(Parcelable parcelable) {
        parcel.writeParcelable(parcelable, 0);
    }

    @Override
    public final boolean seekToField(int targetField) {
        int targetPosition = -1;

        while (position < end) {
            parcel.setDataPosition(position);
            final int fieldSize = parcel.readInt();
            final int fieldId = parcel.readInt();
            // Because the stored length includes the header, adding it lands on the next header; a
            // 12-byte field at 100 moves position to 112.
            position += fieldSize;
            if (fieldId == targetField) {
                // After the two header reads, dataPosition points at the found field's payload.
                targetPosition = parcel.dataPosition();
                break;
            }
        }
        if( targetPosition != -1 ) {
            parcel.setDataPosition(targetPosition);
            return true;
        }
        // On a miss, position has reached end, so later seeks in this section also return false.
        return false;
    }
}
