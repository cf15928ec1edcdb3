/**
 * Decodes length characters from data starting at offset. When the low seven flag bits are zero,
 * each character is two big-endian bytes; otherwise each is one byte, and values above 127 are
 * mapped through GameGlobals.shortBuffer starting at index 0.
 */
public final class PackedText {
	public byte[] data;
	public int offset;
	public short length;
	public byte flags;

	public final String toString() {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < length) {
			int c;
			if ((flags & 0x7F) == 0) {
				int pos = offset + (i << 1);
				c = (data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF);
			} else {
				c = data[offset + i] & 0xFF;
			}
			if (c > 127 && (flags & 0x7F) != 0) {
				c = GameGlobals.shortBuffer[c - 128];
			}
			sb.append((char) c);
			++i;
		}
		return sb.toString();
	}
}
