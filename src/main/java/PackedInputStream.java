import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a gzip member (RFC 1952) and inflates its deflate data (RFC 1951) as it is read, using
 * the length and distance tables and the fixed Huffman tables of GameGlobals. Huffman tables are
 * those of RecordCache.buildHuffmanTable: 512 entries looked up by the next 9 bits, each
 * symbol << 4 | length, or a negated overflow base << 4 | longest length for longer codes.
 */
public final class PackedInputStream extends InputStream {
	private InputStream in;
	private int bitBuffer;
	private int bitCount;
	private int padding;

	// 0 gzip header, 1 block header, 2 stored block, 3 Huffman block, 4 finished
	private int state;
	private boolean lastBlock;
	private int storedLeft;
	private short[] litTable;
	private short[] distTable;

	private byte[] window = new byte[32768];
	private int windowPos;
	private int copyLeft;
	private int copyDistance;
	private byte[] single = new byte[1];

	public PackedInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * Makes at least n bits available; past the end of the input, zero bits stand in, as far as a
	 * lookahead can need them.
	 */
	private void fill(int n) throws IOException {
		while (bitCount < n) {
			int b = in.read();
			if (b < 0) {
				// decode asks for 15 bits even when the last code is shorter, so up to 4 zero
				// bytes are allowed past the end. A fifth means the data itself is cut short.
				if (++padding > 4)
					throw new IOException("unexpected end of packed data");
				b = 0;
			}
			// New bytes go above the bits already held, lowest bit first, which is the order
			// deflate packs them.
			bitBuffer |= b << bitCount;
			bitCount += 8;
		}
	}

	private int getBits(int n) throws IOException {
		// Extra-bit counts of 0 are common, and no input is read for them.
		if (n == 0)
			return 0;
		fill(n);
		int value = bitBuffer & ((1 << n) - 1);
		bitBuffer >>>= n;
		bitCount -= n;
		return value;
	}

	private int decode(short[] table) throws IOException {
		fill(15);
		// The entry comes from the next 9 bits. A negative entry points into an overflow table at
		// its base, indexed by bits 9 and up; for example, longest 11 adds bits 9 and 10, giving 0
		// to 3.
		int entry = table[bitBuffer & 511];
		if (entry < 0) {
			int longest = entry & 15;
			entry = table[-(entry >> 4) | ((bitBuffer & ((1 << longest) - 1)) >> 9)];
		}
		int len = entry & 15;
		// Length 0 marks a bit pattern that no code uses.
		if (len == 0)
			throw new IOException("bad code");
		bitBuffer >>>= len;
		bitCount -= len;
		return entry >> 4;
	}

	private void readHeader() throws IOException {
		if (getBits(8) != GameGlobals.gzipMagic[0] || getBits(8) != GameGlobals.gzipMagic[1])
			throw new IOException("not gzip");
		// Compression method 8 is deflate, the only method gzip defines.
		if (getBits(8) != 8)
			throw new IOException("not deflate");
		int flags = getBits(8);
		// mtime, extra flags and os
		for (int i = 0; i < 6; i++)
			getBits(8);
		// FEXTRA is a 2-byte length followed by that many bytes.
		if ((flags & 4) != 0) {
			int extra = getBits(16);
			while (extra-- > 0)
				getBits(8);
		}
		// file name and comment end with a zero byte
		if ((flags & 8) != 0)
			while (getBits(8) != 0) {
			}
		if ((flags & 16) != 0)
			while (getBits(8) != 0) {
			}
		// The header CRC is skipped, not checked.
		if ((flags & 2) != 0)
			getBits(16);
	}

	private void readBlockHeader() throws IOException {
		lastBlock = getBits(1) != 0;
		int type = getBits(2);
		if (type == 0) {
			// Stored data starts on a byte boundary. bitCount & 7 drops the rest of the current
			// byte, even when lookahead bytes are held.
			getBits(bitCount & 7);
			storedLeft = getBits(16);
			// The second length must be the one's complement of the first, for example 5 and
			// 0xFFFA.
			if ((getBits(16) ^ 0xFFFF) != storedLeft)
				throw new IOException("bad stored length");
			state = 2;
		} else if (type == 1) {
			litTable = GameGlobals.fixedLitTable;
			distTable = GameGlobals.fixedDistTable;
			state = 3;
		} else if (type == 2) {
			// This gives 257 to 288 literal/length codes, 1 to 32 distance codes and 4 to 19
			// code-length codes.
			int litCount = getBits(5) + 257;
			int distCount = getBits(5) + 1;
			int lenCount = getBits(4) + 4;
			byte[] codeLengths = new byte[19];
			for (int i = 0; i < lenCount; i++)
				codeLengths[GameGlobals.codeLengthOrder[i]] = (byte) getBits(3);
			short[] lenTable = RecordCache.buildHuffmanTable(codeLengths, 19);
			byte[] lengths = new byte[litCount + distCount];
			int i = 0;
			while (i < lengths.length) {
				int sym = decode(lenTable);
				if (sym < 16) {
					lengths[i++] = (byte) sym;
				} else {
					// 16 repeats the previous length, 17 and 18 give runs of zeros
					sym -= 16;
					int repeat = GameGlobals.clenCopyParams[sym] + getBits(GameGlobals.clenRepeatParams[sym]);
					byte value = 0;
					// Code 16 copies the previous length, which the first entry does not have.
					if (sym == 0) {
						if (i == 0)
							throw new IOException("bad repeat");
						value = lengths[i - 1];
					}
					// A run may not pass the end of the table, but it may cross from literal into
					// distance lengths.
					if (i + repeat > lengths.length)
						throw new IOException("bad repeat");
					while (repeat-- > 0)
						lengths[i++] = value;
				}
			}
			byte[] distLengths = new byte[distCount];
			// The distance lengths follow the literal lengths in one sequence.
			System.arraycopy(lengths, litCount, distLengths, 0, distCount);
			litTable = RecordCache.buildHuffmanTable(lengths, litCount);
			distTable = RecordCache.buildHuffmanTable(distLengths, distCount);
			state = 3;
		} else {
			throw new IOException("bad block type");
		}
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = 0;
		while (n < len) {
			if (copyLeft > 0) {
				// The window is a 32 KB ring. A distance shorter than the length repeats bytes
				// just written; distance 1 with length 5 gives five copies of the last byte.
				byte value = window[(windowPos - copyDistance) & 32767];
				window[windowPos] = value;
				windowPos = (windowPos + 1) & 32767;
				b[off + n++] = value;
				copyLeft--;
			} else if (state == 0) {
				readHeader();
				state = 1;
			} else if (state == 1) {
				readBlockHeader();
			} else if (state == 2) {
				if (storedLeft == 0) {
					state = lastBlock ? 4 : 1;
				} else {
					byte value = (byte) getBits(8);
					window[windowPos] = value;
					windowPos = (windowPos + 1) & 32767;
					b[off + n++] = value;
					storedLeft--;
				}
			} else if (state == 3) {
				int sym = decode(litTable);
				if (sym < 256) {
					byte value = (byte) sym;
					window[windowPos] = value;
					windowPos = (windowPos + 1) & 32767;
					b[off + n++] = value;
				} else if (sym == 256) {
					state = lastBlock ? 4 : 1;
				} else {
					sym -= 257;
					int extra = GameGlobals.lengthExtra[sym];
					if (extra > 5)
						throw new IOException("bad length code");
					copyLeft = GameGlobals.lengthBase[sym] + getBits(extra);
					int dist = decode(distTable);
					// Distance codes 30 and 31 never occur in well-formed deflate data.
					if (dist >= 30)
						throw new IOException("bad distance code");
					copyDistance = GameGlobals.distBase[dist] + getBits(GameGlobals.distExtra[dist]);
				}
			} else {
				break;
			}
		}
		// -1 is returned only when nothing could be produced, which happens once state 4 is
		// reached.
		if (n == 0 && len > 0)
			return -1;
		return n;
	}

	public int read() throws IOException {
		// The bulk read here returns either -1 or at least one byte.
		if (read(single, 0, 1) <= 0)
			return -1;
		return single[0] & 255;
	}

	public void close() throws IOException {
		// Closing this stream closes the wrapped one.
		in.close();
	}
}
