package unnamed;

import android.os.Parcelable;

/**
 * Writes and reads fields framed by a field id, so a reader can seek to a field by its id.
 */
public abstract class VersionedParcel {
    public abstract void writeInt(int value);

    public abstract void writeParcelable(Parcelable parcelable);

    public abstract void writeString(String str);

    public abstract void writeByteArray(byte[] value);

    public abstract void closeFrame();

    public abstract boolean seekToField(int key);

    protected abstract VersionedParcel createChild();

    public abstract void startField(int fieldId);

    public abstract int readInt();

    public abstract String readString();

    public abstract byte[] readByteArray();

    public abstract <T extends Parcelable> T readParcelable();
}
