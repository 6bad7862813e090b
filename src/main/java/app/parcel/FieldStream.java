package app.parcel;

import android.os.Parcelable;

/**
 * A stream of tagged fields: beginTag starts a field with an id, seekToField finds one by id.
 */
public abstract class FieldStream {
    public abstract FieldStream readParcelSection();

    public abstract int readInt();

    public abstract String readString();

    public abstract byte[] readByteArray();

    public abstract <T extends Parcelable> T readParcelable();

    public abstract void beginTag(int tag);

    public abstract void writeInt(int v);

    public abstract void writeString(String s);

    public abstract void writeByteArray(byte[] value);

    public abstract void writeParcelable(Parcelable parcelable);

    public abstract boolean seekToField(int targetField);
}
