import javax.microedition.rms.RecordStore;

/**
 * Byte blob stored in a named record store, with four header bytes for a checksum. Mode 0 loads
 * the last record and sets valid only if a CRC32 of the contents matches the stored header; modes
 * 1 and 2 start empty and writable. Writes go through transfer, which extends limit and length,
 * and reset stamps the checksum at offset 0 and saves limit bytes for writable modes, then drops
 * the data.
 */
public final class RecordBlob extends BaseHandler
{
  private NullTermString store;
  private int            length;
  private byte           type;
  private byte[]         scratch = new byte[4];
  public boolean         valid;
  private int            capacityLen;
  public byte[]          data;
  private int            limit;
  public int             pos;

  /**
   * Any mode other than 0, 1 or 2 leaves data null and valid false.
   */
  private RecordBlob(NullTermString raw, byte mode, int capacity, byte extra)
  {
    this.type = mode;
    this.length = -1;
    this.store = new NullTermString(raw);
    switch (this.type)
    {
    case 0:
      if (this.length < 0)
      {
        NullTermString name = this.store;
        int size = 0;
        RecordStore recordStore = null;
        try
        {
          // Opening with create true makes the store if absent; an empty store has no record at
          // nextRecordID minus 1, so getRecordSize throws and size stays 0.
          recordStore = RecordStore.openRecordStore(RecordCache.toJavaString(name), true);
          size = recordStore.getRecordSize(recordStore.getNextRecordID() - 1);
        }
        catch (Exception e)
        {
        }
        try
        {
          // Closing sits in its own try so a failed close cannot change size.
          if (recordStore != null)
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
        if (size > 0)
          this.length = size;
      }
      this.capacityLen = this.length;
      // This array only marks that a record exists; the loaded bytes replace it below.
      if (this.capacityLen > 0)
        this.data = new byte[this.capacityLen];
      boolean checksumOk = false;
      if (this.data != null)
      {
        this.data = RecordCache.accessRecordStore(this.store, null, 0, false);
        int loaded;
        if (this.data == null)
          loaded = -1;
        else
        {
          this.capacityLen = this.data.length;
          this.length = this.capacityLen;
          // All lengths follow the loaded array, and reading starts after the four-byte header.
          this.limit = loaded = this.capacityLen;
          this.pos = 4;
        }
        // the first four bytes hold the checksum that the loaded contents must match
        if ((loaded != -1) && (this.length > 4))
        {
          // The checksum covers limit minus 4 bytes, so a 20-byte record passes 16; pos goes to 0
          // only to read the stored value, then back to 4.
          int checksum = (int)RecordCache.crc32(this.data, this.limit - 4);
          this.pos = 0;
          int stored = readInt();
          this.pos = 4;
          checksumOk = checksum == stored;
        }
      }
      // A missing record or one of four bytes or fewer leaves valid false.
      this.valid = checksumOk;
      return;
    case 1:
    case 2:
      // Four extra bytes hold the checksum; pos, length and limit all start past them, so the
      // first write lands at offset 4.
      this.capacityLen = (4 + capacity);
      this.data = new byte[this.capacityLen];
      this.length = 4;
      this.pos = 4;
      this.limit = 4;
      this.valid = true;
      break;
    default:
      break;
    }
  }

  public final int transfer(byte[] src, int len)
  {
    // data is never grown, so writing past capacityLen throws; rewriting earlier bytes leaves
    // limit unchanged.
    System.arraycopy(src, 0, this.data, this.pos, len);
    this.pos += len;
    if (this.pos > this.limit)
    {
      this.limit = this.pos;
      this.length = this.pos;
    }
    return len;
  }

  public final void reset()
  {
    if (this.type != 0)
    {
      // Writing the checksum with pos 0 ends at 4, not past limit, so limit and the saved length
      // stay as the content left them.
      int crc = (int)RecordCache.crc32(this.data, this.limit - 4);
      this.pos = 0;
      writeInt(crc);
      RecordCache.accessRecordStore(this.store, this.data, this.limit, true);
    }
    // Afterwards the blob has no data or name, so further reads or writes throw.
    this.data = null;
    this.store = null;
  }

  public final byte readByte()
  {
    return this.data[this.pos++];
  }

  public final int readInt()
  {
    int i = (this.data[this.pos] & 0xFF) << 24 | (this.data[(this.pos + 1)] & 0xFF) << 16 | (this.data[(this.pos + 2)] & 0xFF) << 8 | this.data[(this.pos + 3)] & 0xFF;
    this.pos += 4;
    return i;
  }

  public final void writeInt(int value)
  {
    byte[] bytes = this.scratch;
    bytes[0] = ((byte)(0xFF & value >> 24));
    bytes[1] = ((byte)(0xFF & value >> 16));
    bytes[2] = ((byte)(0xFF & value >> 8));
    bytes[3] = ((byte)(value & 0xFF));
    // Going through transfer lets an int written at the end extend length like any other write.
    transfer(bytes, 4);
  }

  public RecordBlob(NullTermString raw, byte mode, int capacity)
  {
    this(raw, mode, capacity, (byte)0);
  }
}
