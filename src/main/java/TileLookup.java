/**
 * Bitmap font metrics: the glyph frames, the character-to-glyph map and the kerning pairs.
 * header[0] is the first code, header[1] the span and header[2 + code - first] the glyph index
 * (or -1). data[1] is the line height, data[2] the gap below the baseline and data[3] the
 * baseline; data[0] above 3 means the kerning entries are present.
 */
public final class TileLookup extends Resolver {
	public short[] offsets;
	public short[] header;
	public byte[] data;
	public short count;
	// Each entry holds the pair (first code << 16 | second code) and the adjustment.
	public int[][] entries;

	/**
	 * Glyph index of a code, or 255 when the font has no glyph for it.
	 */
	public final int mapIndex(byte c) {
		// The byte is taken as 0 to 255 before the first code is subtracted. For example, with a
		// first code of 32, 'A' (65) gives slot 33 and is read from header[35].
		int idx = (c & 255) - header[0];
		if (idx < 0 || idx >= header[1])
			return 255;
		short glyph = header[2 + idx];
		return glyph < 0 ? 255 : glyph;
	}

	/**
	 * Index of the kerning pair for two codes, or -1.
	 */
	public final int findEntry(short prev, short next) {
		// The second code is masked so that a negative short does not fill the top half. This
		// keeps the key laid out like the stored pairs.
		int pair = prev << 16 | (next & 0xFFFF);
		for (int i = 0; i < count; i++) {
			int[] entry = entries[i];
			if (entry != null && entry[0] == pair)
				return i;
		}
		return -1;
	}

	/**
	 * Advance of one character, as RecordCache.drawFrame moves x: the frame width, plus the draw
	 * offset unless it is the first glyph drawn. A soft hyphen counts only at the very end.
	 */
	public final int resolve(SpriteFrames frames, byte code, boolean first, boolean last, boolean atEnd) {
		byte c = RecordCache.sanitizeChar(code, last && atEnd);
		int glyph;
		if (c == 0 || (glyph = mapIndex(c)) == 255)
			return 0;
		short[] fd = frames.frameData;
		// Each glyph has 8 shorts in frameData. For glyph 3, the width is at 30 and the draw
		// offset is at 28.
		int width = fd[(glyph << 3) + 6];
		if (!first)
			width += fd[(glyph << 3) + 4];
		return width;
	}
}
