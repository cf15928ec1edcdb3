/**
 * Reads and writes big-endian values at a cursor pos over a buffer set by the caller; each call
 * moves pos past the bytes it touched, and only the array's own bounds limit it.
 */
public final class ByteReader extends BaseHandler
{
  public  byte[] buffer;
  public  int    pos;
  private byte[] scratch = new byte[4];

  public ByteReader()
  {
    this.buffer = null;
    this.pos = 0;
  }

  public final int transfer(byte[] out, int len)
  {
    // Copies len bytes out from pos; returns 0 whatever len is.
    System.arraycopy(this.buffer, this.pos, out, 0, len);
    this.pos += len;
    return 0;
  }

  public final byte readByte()
  {
    return this.buffer[this.pos++];
  }

  public final int readInt()
  {
    // Byte at pos is most significant: bytes 00 00 01 02 give 258; masking with 0xFF stops
    // negative bytes from sign-extending.
    int i = (this.buffer[this.pos] & 0xFF) << 24 | (this.buffer[(this.pos + 1)] & 0xFF) << 16 | (this.buffer[(this.pos + 2)] & 0xFF) << 8 | this.buffer[(this.pos + 3)] & 0xFF;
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
    // Overwrites the four bytes at pos in place.
    System.arraycopy(bytes, 0, this.buffer, this.pos, 4);
    this.pos += 4;
  }
}
