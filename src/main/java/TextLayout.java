/**
 * Measures and draws byte strings with a tile-mapped font. measureRange adds up the glyph advances
 * from font.resolve, skipping trailing -1 bytes, newlines and unmapped glyphs. When the metrics'
 * first byte exceeds 3, it also adds kerning for each pair found in entries. A negative length
 * means reading to the end of the C string, and measure covers the whole string. draw paints the
 * underline band first, then each mapped glyph through RecordCache.drawFrame, advancing x and
 * adding kerning in the same way. The shadow and outline bands are painted after the glyphs.
 */
public final class TextLayout {
	public Resolver font;
	public SpriteFrames fontMetrics;
	public Widget shadow;
	public byte shadowHeight;
	public byte shadowOffset;
	public Widget outline;
	public byte outlineHeight;
	public byte outlineOffset;
	public Widget underline;

	public final int measureRange(NullTermString text, int offset, int length, boolean embolden, boolean fauxBold) {
		if (length == 0)
			return 0;
		SpriteFrames spriteFont = this.fontMetrics;
		TileLookup metrics = (TileLookup) this.font;
		int n = length;
		int result = 0;
		if (length < 0) {
			n = RecordCache.cStringLength(text.bytes) - offset;
		}

		if (n > 0) {
			boolean first = fauxBold;
			byte last;
			// trailing terminators, line breaks and unmapped glyphs are not measured
			while (((last = text.bytes[offset + n - 1]) == -1 || last == 10 || metrics.mapIndex(last) == 255)
					&& --n > 0) {
			}

			int pos = offset + 1;
			byte next = text.bytes[offset];
			while (n-- > 1) {
				byte prevChar = next;
				next = text.bytes[pos++];
				result += metrics.resolve(spriteFont, prevChar, first, false, embolden);
				if (metrics.data[0] > 3) {
					short prevCode = RecordCache.sanitizeChar(prevChar, false);
					int kernIdx;
					if ((kernIdx = metrics.findEntry(prevCode, RecordCache.sanitizeChar(next, n == 1))) != -1) {
						result += (short) metrics.entries[kernIdx][1];
					}
				}
				first = false;
			}
			result += metrics.resolve(spriteFont, next, first, true, embolden);
		}

		return result;
	}

	public final int measure(NullTermString text) {
		return measureRange(text, 0, RecordCache.cStringLength(text.bytes), true, true);
	}

	public final int charWidth(byte ch, boolean embolden, boolean fauxBold, boolean skipKerning) {
		return this.font.resolve(fontMetrics, ch, embolden, fauxBold, skipKerning);
	}

	public final void draw(Sprite2 g, NullTermString text, short x, short y, short w, int offset, int length) {
		if (underline != null) {
			underline.setBounds(x, y, w, (short) (((TileLookup) font).data[1] - ((TileLookup) font).data[2]));
			underline.paint(g);
		}

		SpriteFrames spriteFont = fontMetrics;
		TileLookup metrics = (TileLookup) font;
		short cx = x;
		int n = length;
		if (length != 0) {
			if (length < 0) {
				n = RecordCache.cStringLength(text.bytes) - offset;
			}
			int pos = offset;
			boolean firstChar = true;
			if (metrics.data[0] > 3) {
				int nextPos = offset + 1;
				byte nextChar = RecordCache.sanitizeChar(text.bytes[offset], n == 1);
				for (; n > 1; n--) {
					byte c = nextChar;
					nextChar = RecordCache.sanitizeChar(text.bytes[nextPos++], n == 2);
					int glyph;
					if (c != 0 && (glyph = metrics.mapIndex(c)) != 255) {
						cx = RecordCache.drawFrame(spriteFont, g, glyph, cx, y, firstChar);
						firstChar = false;
						int idx;
						if ((idx = metrics.findEntry(c, nextChar)) != -1) {
							cx += metrics.entries[idx][1];
						}
					}
				}

				int glyph;
				if (nextChar != 0 && (glyph = metrics.mapIndex(nextChar)) != 255) {
					RecordCache.drawFrame(spriteFont, g, glyph, cx, y, firstChar);
				}
			} else if (n > 0) {
				do {
					byte c;
					int glyph;
					if ((c = RecordCache.sanitizeChar(text.bytes[pos++], n == 1)) != 0
							&& (glyph = metrics.mapIndex(c)) != 255) {
						cx = RecordCache.drawFrame(spriteFont, g, glyph, cx, y, firstChar);
						firstChar = false;
					}
				} while (--n != 0);
			}
		}
		if (shadow != null) {
			// The offset shifts y, and the height is the band's height.
			shadow.setBounds(x, (short) (y + shadowOffset), w, shadowHeight);
			shadow.paint(g);
		}
		if (outline != null) {
			outline.setBounds(x, (short) (y + outlineOffset), w, outlineHeight);
			outline.paint(g);
		}
	}
}
