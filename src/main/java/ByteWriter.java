// Reads and writes a fixed-size byte buffer.
// Writing only stores bytes that actually changed and marks the
// buffer dirty when something changed.
public final class ByteWriter
{
    public int size;
    public byte buffer[] = null;
    public int position;

    public boolean flagState;
    public boolean dirty;

    public ByteWriter(int sz)
    {
        size = sz;
        buffer = new byte[size];
    }

    public final void setFlag(boolean value) {
        // Mark dirty only if the flag actually changed
        dirty = (flagState != value) || dirty;
        flagState = value;
    }

    public final void writeByte(byte value)
    {
        int idx = position;
        // Only write if value actually changed
        if(buffer[idx] != value) {
            buffer[idx] = value;
            dirty = true;
        }
        position = idx + 1;
    }

    public final void writeShort(short value)
    {
        // Write high byte first, then low byte
        writeByte((byte)(value >> 8));  // high byte
        writeByte((byte)value);          // low byte
    }

    public final void writeInt(int value)
    {
        writeShort((short)(value >> 16));  // high short
        writeShort((short)(value & 0xffff)); // low short
    }

    public final void writeString(NullTermString str, int maxLen)
    {
        // Actual content length
        int contentLen = RecordCache.cStringLength(str.bytes);
        // padCount is zero or below when the content already fills maxLen, and then no padding is
        // added.
        int padCount = maxLen - contentLen;

        // Pad remainder with '0' characters
        NullTermString padded = new NullTermString(str);
        for(int i = 0; i < padCount; i++)
        {
            padded.appendBytes(
                RecordCache.stringToBytes("0").bytes);
        }

        // Write content length and padded length
        writeInt(contentLen);
        int len = RecordCache.cStringLength(padded.bytes);
        writeInt(len);

        // Write each character as a short
        for(int i = 0; i < len; i++)
        {
            // Each byte is widened with its sign, so bytes above 127 are written as negative
            // shorts.
            writeShort(padded.bytes[i]);
        }
    }

    public final void writeShorts(short shorts[], int size)
    {
        // Write count followed by each short value
        writeInt(size);
        for(int i = 0; i < size; i++)
        {
            writeShort(shorts[i]);
        }
    }

    public final byte readByte()
    {
        return buffer[position++];
    }

    public final boolean readBoolean()
    {
        return readByte() != 0;
    }

    public final short readShort()
    {
        // The low byte is masked so its sign cannot spread into the high byte.
        return (short)(readByte() << 8 | readByte() & 0xff);
    }

    public final int readInt()
    {
        return readShort() << 16 | readShort() & 0xffff;
    }

    public final NullTermString readString()
    {
        int contentLen = readInt();
        NullTermString result = new NullTermString('\0');

        // Read padded-length prefix
        int paddedLen = readInt();

        // Reconstruct string character by character
        for(int i = 0; i < paddedLen; i++) {
            result.appendBytes(
                RecordCache.charToString(
                    (byte)readShort()).bytes);
        }

        // Return substring up to actual content length
        return result.substring(0, contentLen);
    }

    public final void readShorts(short result[], int size)
    {
        // The stored count is read only to move past it; the caller's size decides how many values
        // follow.
        readInt(); // skip stored count (use provided size)
        for(int i = 0; i < size; i++) {
            result[i] = readShort();
        }
    }
}
