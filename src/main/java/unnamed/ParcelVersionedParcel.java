/*
 * Reads and writes fields in an Android Parcel as framed records, each a size int, then a key int,
 * then the data. Writing starts each field with startField, which leaves a placeholder size that
 * closeFrame later patches in. Reading calls seekToField, which scans the headers forward and
 * places the parcel at a field's data. createChild opens a nested instance over the current frame,
 * sharing the same Parcel.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

public class ParcelVersionedParcel
        extends VersionedParcel {
    private final int startOffset;

    /**
     * Maps each started field key to the parcel position of its size header, which closeFrame uses
     * for back-patching.
     */
    private final SparseIntArray offsets = new SparseIntArray();
    private final Parcel parcel;
    private final String prefix;
    private int scanPosition;
    /**
     * Exclusive end of the region scanned for headers; scanPosition starts at startOffset and only
     * moves forward toward this end.
     */
    private final int endOffset;
    /**
     * Key of the field most recently started; it stays -1 until startField runs, so closeFrame
     * does nothing before then.
     */
    private int pendingKey = -1;

    public ParcelVersionedParcel(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "");
    }

    ParcelVersionedParcel(Parcel parcel, int offset, int endOffset, String prefix) {
        this.parcel = parcel;
        this.startOffset = offset;
        this.endOffset = endOffset;
        this.scanPosition = this.startOffset;
        this.prefix = prefix;
    }

    // Walks the size/key headers until the given key is found; returns the data position after the header.
    private int findKeyPosition(int key) {
        // scanPosition is kept between calls, so a key whose frame lies behind it is not found
        // again; fields have to be sought in the order they were written.
        while (this.scanPosition < this.endOffset) {
            this.parcel.setDataPosition(this.scanPosition);
            int size = this.parcel.readInt();
            int entryKey = this.parcel.readInt();
            // Frame sizes include their 8 header bytes, so adding the size lands on the next
            // header: frames at 0 (size 24, key 1) and 24 (size 16, key 2) make a search for key 2
            // return 32.
            this.scanPosition += size;
            if (entryKey == key) {
                return this.parcel.dataPosition();
            }
        }
        return -1;
    }

    @Override
    public void writeInt(int value) {
        this.parcel.writeInt(value);
    }

    @Override
    public void writeParcelable(Parcelable parcelable) {
        this.parcel.writeParcelable(parcelable, 0);
    }

    @Override
    public void writeString(String str) {
        this.parcel.writeString(str);
    }

    @Override
    public void writeByteArray(byte[] value) {
        if (value != null) {
            // The length prefix lets readByteArray tell null (-1) apart from an array and size its
            // buffer before reading.
            this.parcel.writeInt(value.length);
            this.parcel.writeByteArray(value);
            return;
        }
        this.parcel.writeInt(-1);
    }

    @Override
    public void closeFrame() {
        if (this.pendingKey >= 0) {
            int offset = this.offsets.get(this.pendingKey);
            // The current end position gives the frame size and is restored afterwards.
            int endPosition = this.parcel.dataPosition();
            this.parcel.setDataPosition(offset);
            // The size covers the two headers as well: a frame started at 100 and ending at 124
            // gets 24.
            this.parcel.writeInt(endPosition - offset);
            this.parcel.setDataPosition(endPosition);
        }
    }

    @Override
    public boolean seekToField(int key) {
        int position = findKeyPosition(key);
        if (position == -1) {
            return false;
        }
        this.parcel.setDataPosition(position);
        return true;
    }

    @Override
    protected VersionedParcel createChild() {
        // The child starts at the current data position and ends at this frame's end once a field
        // was sought, or at this instance's own end if no header was scanned yet; the prefix gains
        // two spaces per nesting level.
        return new ParcelVersionedParcel(this.parcel, this.parcel.dataPosition(), this.scanPosition == this.startOffset ? this.endOffset : this.scanPosition, this.prefix + "  ");
    }

    @Override
    public void startField(int fieldId) {
        // Closing the previous frame here lets fields be written back to back, but the last field
        // still needs an explicit closeFrame.
        closeFrame();
        this.pendingKey = fieldId;
        // Records where the size header goes, then writes a 0 placeholder for it followed by the
        // key.
        this.offsets.put(this.pendingKey, this.parcel.dataPosition());
        writeInt(0);
        writeInt(this.pendingKey);
    }

    @Override
    public int readInt() {
        return this.parcel.readInt();
    }

    @Override
    public String readString() {
        return this.parcel.readString();
    }

    @Override
    public byte[] readByteArray() {
        int length = this.parcel.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        this.parcel.readByteArray(bytes);
        return bytes;
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        // Resolves the parcelable's type with the class loader that loaded this class.
        return this.parcel.readParcelable(getClass().getClassLoader());
    }
}
