/**
 * Lays out and paints a block of single-byte text, in one or more fonts, inside a widget's box.
 * The text may first be masked with '*' while the clear text is kept aside. It may also be
 * stripped of font tags by parseMarkup, which builds segment tables. computeLines then either
 * measures a single line through measureWidth, or wraps the text into lineBreaks and lineWidths
 * and resizes the widget to fit. paint reads those tables back along one of three paths: a single
 * line, segmented multi-line text, or clipped plain multi-line text. Because text, length, the
 * segment tables and fonts are shared by every step, any change to text or fonts is followed by
 * computeLines before paint uses them.
 */
public class WrappedText extends Widget
{
    public TextLayout font;
    public byte align;
    
    public NullTermString text;
    /**
     * Byte count of text before its terminator. With wrapping off and trimTrailing false,
     * measureWidth shortens it to drop trailing bytes 32 and 29, so paint draws only up to this
     * point.
     */
    private int length;
    public boolean trimTrailing;
    public short lineCount;
    public boolean wrapping;
    /**
     * Index of the first line paint draws; setText resets it to 0.
     */
    private short startLine;
    /**
     * Holds one entry per line plus one past the last. The low 16 bits give the index of the
     * line's first byte and the high 16 bits the index of its last. The extra entry's start is the
     * terminator index, which ends paint's segmented loop.
     */
    public int[] lineBreaks;
    
    /**
     * Pixel width of each line, used for alignment; it has a single entry when wrapping is off.
     */
    private short[] lineWidths;
    /**
     * The width the current lines were wrapped to; onBoundsChanged compares it with width to avoid
     * rewrapping when nothing changed.
     */
    private short maxWidth;
    
    // Segment values.
    private short[] segmentOffsets = null;
    /**
     * segmentOffsets gives each segment's first index in the stripped text, followed by a closing
     * entry equal to length + 1. segmentFontIndex gives each segment's slot in fonts. Both stay
     * null unless markup produced at least two segments.
     */
    private byte[] segmentFontIndex = null;
    /**
     * Holds one font per tag digit; slot 0 is kept equal to font by setFont, setFonts and
     * readState.
     */
    private TextLayout[] fonts = null;
    private boolean masked;
    /**
     * The unmasked text while masked is set; text then holds one '*' per byte.
     */
    private NullTermString clearText;
    
    /**
     * Starts empty with one line and no font, so paint returns at once until a font is set.
     */
    public WrappedText()
    {
        align = 0;
        text = new NullTermString('\0');
        lineCount = 1;
    }
    
    public WrappedText(Sprite parent, TextLayout font, NullTermString text, short w, short h, byte align)
    {
        lineCount = 1;
        setParent(parent);
        setBounds((short)0, (short)0, w, h);
        
        // The font is set before the text so that the computeLines run inside setText has a font
        // to measure with.
        setFont(font);
        setText(text, true);
        
        // Alignment is always set to 1 here; the align argument is not used.
        if (this.align != 1)
        {
            this.align = 1;
            invalidate();
        }
    }
    
    //
    //  Bounds
    //
    
    public final void onBoundsChanged()
    {
        // computeLines calls setSize with the new maxWidth, so afterwards maxWidth equals width
        // and this callback does not rewrap again; a change of height alone does nothing.
        if (wrapping && maxWidth != width) computeLines();
    }
    
    //
    //  Measurement and wrapping
    //
    
    public final void setText(NullTermString text, boolean parseMarkup)
    {
        this.text = text;
        // length must be known before maskText runs, since it writes one star per byte.
        this.length = RecordCache.cStringLength(this.text.bytes);
        
        maskText();
        
        // parseMarkup may replace text and length with a tag-free copy, so lines are computed
        // afterwards on the stripped bytes.
        if (parseMarkup) parseMarkup();
        
        computeLines();
        // The condition never holds, so the first line is always shown first.
        startLine = (lineCount <= 0 && lineCount > 0)? (short)(lineCount-1) : (short)0;
        invalidate();
    }
    
    public final NullTermString getDisplayText()
    {
        // Returns the clear text when masked, since text then holds only stars.
        return masked? clearText : text;
    }

    /**
     * Sets the wrapping flag from the argument; passing the current value does nothing.
     */
    public final void updateVisibility(boolean visible)
    {
        if (visible != wrapping)
        {
            wrapping = visible;
            // Lines are recomputed both ways: the single-line measure taken while off holds no line
            // breaks, and the wrapped lines hold no width of the whole text.
            computeLines();
            invalidate();
        }
    }
    
    public final void setFont(TextLayout font)
    {
        if (this.font != font)
        {
            this.font = font;
            // A null font is stored but layout is skipped, and paint draws nothing until a font
            // arrives.
            if (font == null) return;
            // Slot zero of the segment font table always mirrors the base font, so tags "<0>" and
            // "</>" at the outer level draw in it; it is set before the lines are measured.
            if (fonts != null) fonts[0] = this.font;
            computeLines();
            invalidate();
        }
    }
    
    //
    //  Drawing
    //
    
    public final void paint(Sprite2 g)
    {
        NullTermString str = text;
        TextLayout font = this.font;
        
        if (str.isEmpty() || font == null) return;
        
        // Draws a single line when wrapping is off or wrapping produced at most one line;
        // lineWidths[0] then comes from measureWidth or from that one wrapped line.
        if (!wrapping || lineCount <= 1)
        {
            if (segmentFontIndex != null)
            {
                // Draw as single line with segments.
                drawSegments(g, str, 0, length, left, top, width, 0, 0, lineWidths[0]);
                return;
            }
            // Non segmented.
            g.drawLayer(str, left, top, width, height, font, align, 0, length, lineWidths[0]);
        }
        else if (segmentFontIndex != null)
        {
            // Draw as multiple lines with segments.
            int[] breaks = lineBreaks;
            NullTermString lineText = text;
            int textLength = length;
            int line = startLine;
            // The start is the low half of the entry and the end is the high half, so
            // (breaks[line] >> 16) - start + 1 is the byte count; for example, start 12 and end 25
            // give 14.
            short start = (short) breaks[line];
            short lineHeight = ((TileLookup)this.font.font).data[1];
            short textX = left;
            short textY = top;
            short columnWidth = width;
            do
            {
                drawSegments(g, lineText, start, (breaks[line] >> 16) - start + 1,
                        textX, textY, columnWidth, start,
                        findSegment(start), lineWidths[line]);
                textY += lineHeight;
                ++line;
            }
            while ((start = (short) breaks[line]) < textLength);
            return;
        }
        else
        {
            // Regular text.
            short[] lineWidths = this.lineWidths;
            byte align = this.align;
            short topLine = startLine;
            short boxHeight = height;
            short boxWidth = width;
            short textY = top;
            short textX = left;
            short lines = lineCount;
            int[] lineBreaks = this.lineBreaks;
            
            if (font != null)
            {
                byte lineHeight;
                // firstLineHeight is the line height minus the gap in data[2], the same gap
                // computeLines leaves off the box height.
                int firstLineHeight = (lineHeight = ((TileLookup)font.font).data[1]) - ((TileLookup)font.font).data[2];
                short screenX = (short) (textX + g.offsetX);
                short offsetY = g.offsetY;
                short screenY = (short) (textY + offsetY);
                // True when no pixel of the box lies outside the clip horizontally; the comparison
                // is made in screen space on short values.
                boolean fitsHorizontally = screenX >= g.clipX
                        && (short) (screenX + boxWidth - 1) <= (short) (g.clipX + g.clipWidth - 1);
                short clipTop = g.clipY;
                short clipBottom = (short) (g.clipY + g.clipHeight - 1);
                short bottom = (short) (screenY + boxHeight - 1);
                // Pixels of the box above the clip top; this is positive only when the box starts
                // above it.
                int hiddenPixels = clipTop - screenY;
                int firstLine = topLine;
                int visibleTop = screenY;
                if (hiddenPixels > 0)
                {
                    visibleTop += hiddenPixels;
                    if (hiddenPixels > firstLineHeight)
                    {
                        // Skip the lines above the clip area.
                        firstLine = firstLine + 1 + (hiddenPixels - firstLineHeight) / lineHeight;
                        firstLineHeight = lineHeight;
                    }
                }
                // Nothing is drawn when the clip top lies below the last line.
                if (firstLine <= lines - 1)
                {
                    short visibleBottom = bottom;
                    if (bottom > clipBottom) visibleBottom = clipBottom;
                    int skipped = (firstLine - topLine) * lineHeight;
                    // lineY is back in widget space (screen minus offsetY) and shifted down past
                    // the skipped lines.
                    short lineY = (short) (screenY - g.offsetY + skipped);
                    int relativeTop = visibleTop - offsetY;
                    int relativeBottom = visibleBottom - offsetY;
                    int line = firstLine;
                    int lineTop;
                    int lineEnd = (lineTop = textY + skipped) + firstLineHeight;
                    do
                    {
                        // Lines fully inside the clip area need no clipping.
                        g.drawing = fitsHorizontally && lineTop >= relativeTop && lineEnd - 1 <= relativeBottom;
                        int start;
                        int count = (lineBreaks[line] >> 16) - (start = lineBreaks[line] & 0xFFFF) + 1;
                        // alignOffset offsets each line inside the column by the space its
                        // width leaves, according to align.
                        font.draw(g, str, (short)(textX + RecordCache.alignOffset(align, boxWidth, lineWidths[line])),
                                lineY, lineWidths[line], start, count);
                        lineY += lineHeight;
                        line++;
                        lineTop = lineEnd;
                        lineEnd += lineHeight;
                    }
                    while (line < lines && lineTop <= relativeBottom);
                    // Reset so that later draws through g do not inherit the no-clipping state.
                    g.drawing = false;
                    return;
                }
            }
        }
    }

    //
    //  Fonts
    //
    
    public final void onStateChanged()
    {
        if (visible)
        {
            // A wrapped block is repainted on a state change only while visible.
            if (wrapping) invalidate();
        }
        
        super.onStateChanged();
    }
    
    public final void readState(SerialObject in)
    {
        super.readState(in);
        
        text = null;
        // Values are read in a fixed order that must match the stream: text, font, align, font
        // count, extra fonts, masked flag, one ignored short, then the wrapping flag.
        text = (NullTermString) in.readValue(((byte) 0x23), false);
        length = RecordCache.cStringLength(this.text.bytes);
        font = (TextLayout) in.readValue(((byte) 0x24), false);
        align = in.reader.readByte();
        short n;
        // Only a count above 1 brings extra fonts and markup parsing; slot 0 takes the base font
        // just read rather than a stream value.
        if ((n = in.readShort()) > 1)
        {
            fonts = new TextLayout[n];
            fonts[0] = font;
            for (int i = 1; i < n; ++i)
                fonts[i] = (TextLayout) in.readValue(((byte) 0x24), false);
            parseMarkup();
        }
        masked = in.reader.readByte() != 0;
        
        // masked is read after markup is parsed, so masking applies to the stripped text.
        if (masked) maskText();
        
        in.readShort(); // unused
        
        wrapping = in.reader.readByte() != 0;
        
        // Lines are rebuilt from the loaded flags rather than read from the stream.
        computeLines();
    }

    public final void setFonts(TextLayout[] newFonts, short n)
    {
        // Reset the segments
        fonts = null;

        // If valid fonts, use the first as standard
        if (newFonts != null && n > 0)
        {
            // The first font becomes the base font, and only the first n entries are copied into a
            // new array, so later writes to the caller's array do not reach this widget. With null
            // or n <= 0, fonts stays null while the base font and the segment tables stay as they
            // were.
            font = newFonts[0];
            TextLayout[] copy = new TextLayout[n];
            
            for (int i = 0; i < n; i++)
            {
                copy[i] = newFonts[i];
            }
            
            fonts = copy;
        }

        // Recompute text measurements
        computeLines();
        invalidate();
    }

    /**
     * Draws bytes [substringStartIndex, +substringLength) as runs, one run per segment crossed.
     * For example, with offsets {0,5,9,20}, start 3 and length 8 (end 11): segment 0 draws 3-4,
     * segment 1 draws 5-8, and segment 2's run is clamped to 9-10.
     */
    private int drawSegments(Sprite2 g, NullTermString textToDraw, int substringStartIndex, int substringLength, short x,
            short y, short columnWidth, int segmentStart, int segmentIndex, short lineWidth)
    {
        int end = substringStartIndex + substringLength;
        TextLayout segmentFont = fonts[segmentFontIndex[segmentIndex]];
        short segmentX = (short) (x + RecordCache.alignOffset(align, columnWidth, lineWidth));
        boolean firstSegment = true;
        while (substringStartIndex < end)
        {
            int actualLength;
            // actualLength is what remains of the current segment from segmentStart; an empty
            // segment gives 0 and is skipped.
            if ((actualLength = segmentOffsets[segmentIndex + 1] - segmentStart) > 0)
            {
                // Align the baselines of the segment font and the main font.
                int baselineOffset = ((TileLookup)font.font).data[3]
                        - ((TileLookup)segmentFont.font).data[3];
                // Clamped so that a segment running past the line stops at the line's end.
                if (substringStartIndex + actualLength > end)
                {
                    actualLength = end - substringStartIndex;
                }
                // The last flag marks the run that reaches end and the first flag marks the first
                // run, so the glyphs at the line's edges are measured as line ends.
                short segmentWidth = (short) (segmentFont.measureRange(textToDraw, 
                        substringStartIndex, actualLength, 
                        substringStartIndex + actualLength >= end, firstSegment));

                short leadingOffset = 0;
                if (!firstSegment)
                {
                    // Not the first segment: look up the leading offset of its first glyph.
                    byte c = textToDraw.bytes[substringStartIndex];
                    boolean isLast = substringStartIndex == end - 1;
                    short[] metrics = segmentFont.fontMetrics.frameData;
                    int glyph = ((TileLookup)segmentFont.font).mapIndex(RecordCache.sanitizeChar(c, isLast));
                    
                    // A glyph index of 255 leaves the offset at 0. metrics keeps 8 shorts per
                    // glyph, and slot 4 is the one read.
                    if (glyph != 255)
                        leadingOffset = metrics[(glyph << 3) + 4];
                }
                
                g.drawLayer(textToDraw, segmentX,
                    (short) (y + baselineOffset), segmentWidth, ((TileLookup)segmentFont.font).data[1], segmentFont,
                        align, substringStartIndex, actualLength,
                    (short) (segmentWidth - leadingOffset));
                // Runs are drawn left to right, each starting where the previous run's measured
                // width ends.
                segmentX += segmentWidth;
                firstSegment = false;
                substringStartIndex += actualLength;
            }
            if (substringStartIndex < end)
            {
                segmentStart = segmentOffsets[++segmentIndex];
                segmentFont = fonts[segmentFontIndex[segmentIndex]];
            }
        }
        return segmentIndex;
    }

    public final void updateMaskedChar(boolean showLast)
    {
        // Shows the last byte either in clear or as '*'; it acts only on masked, non-empty text.
        if (masked && length > 0)
        {
            text.bytes[length - 1] = showLast ? clearText.bytes[length - 1]
                    : (byte) '*';
        }
    }

    /**
     * Stores a single-entry width array for the whole text, as used when wrapping is off.
     */
    public final void measureWidth(boolean withKerning)
    {
        NullTermString textToWrap = text;
        int n = length;
        
        if (textToWrap == null || font == null)
        {
            if (textToWrap == null) length = 0;
            return;
        }
        
        if (!trimTrailing)
        {
            while (n > 0 && (textToWrap.bytes[n-1]==32 || textToWrap.bytes[n-1]==29)) n--;
            length = n;
        }
        
        short[] widths = new short[1];
        // With segments, widths are summed byte by byte, switching font whenever the index reaches
        // the next segment start; each byte carries its first-position and last-position flags.
        if (segmentFontIndex != null)
        {
            short measured;
            if (fonts != null && n != 0)
            {
                int total = 0;
                int last = n - 1;
                
                // Get the current segment
                int segmentOffsetIdx = findSegment((short) 0);
                TextLayout segmentFont = fonts[segmentFontIndex[segmentOffsetIdx]];
                int nextSegment;
                short segmentOffset = segmentOffsets[nextSegment = segmentOffsetIdx + 1];
                for (int i = 0; i <= last; i++)
                {
                    if (i >= segmentOffset)
                    {
                        segmentFont = fonts[segmentFontIndex[nextSegment]];
                        segmentOffset = segmentOffsets[++nextSegment];
                    }
                    byte charCode = textToWrap.bytes[i];
                    total += segmentFont.charWidth(charCode, i == 0, i == last, withKerning);
                }
                measured = (short) total;
            }
            else
            {
                // Segment tables without fonts, or empty text, give a width of 0.
                measured = 0;
            }
            widths[0] = measured;
        }
        else
        {
            widths[0] = (short) font.measureRange(textToWrap, 0, n, withKerning, true);
        }
        lineWidths = widths;
    }
    
    /**
     * With wrapping off, measures one line. Otherwise it wraps greedily: each byte is added to the
     * line and the best break opportunity so far is remembered. When a byte overflows, or a forced
     * break occurs, the line is cut at that opportunity and scanning resumes after it. The results
     * set lineBreaks, lineWidths, lineCount and the widget height.
     */
    private void computeLines()
    {
        if (!wrapping)
        {
            lineCount = 1;
            measureWidth(true);
            return;
        }
        short maxWidth = width;
        TextLayout baseFont = font;
        
        // Markup without its fonts cannot be measured.
        if (segmentFontIndex != null && fonts == null) return;
        
        // A zero width or a missing font leaves the previous lines in place.
        if (maxWidth == 0 || baseFont == null) return;
        
        /** Line starts, ends and widths */
        IntCache rows = new IntCache();
        NullTermString textToWrap = text;
        short line = 1;
        // 4 means no break has been seen; 3, 2 and 1 are break classes where lower values win; 0
        // means a forced break or the end of the text. A new opportunity replaces the recorded one
        // only if its class is at least as strong.
        int breakPriority = 4;
        short breakPos = -1;
        int lineWidth = 0;
        int breakWidth = 0;
        boolean convertNLChar = false;
        // spaceCharNum counts the bytes ending at breakPos that are removed from the line width;
        // convertNLChar records a CR that precedes an LF.
        short spaceCharNum = 0;
        RecordCache.ensureCapacity(rows, 2);
        GameGlobals.setTableValue(rows, 0, 0);
        
        short pos = 0;
        byte nextChar = textToWrap.bytes[0];
        TextLayout nextFont = fontAt((short) 0);
        int nextFlags = RecordCache.charClass(nextChar);
        // Empty text yields one row that ends at index 0, followed by a next row starting at 1.
        if (nextChar == 0)
        {
            RecordCache.setWeight(rows, 0, 0);
            GameGlobals.setTableValue(rows, 1, 1);
            line = 2;
        }
        
        while (nextChar != 0)
        {
            byte currentChar = nextChar;
            int flags = nextFlags;
            nextFlags = RecordCache.charClass(nextChar = textToWrap.bytes[pos + 1]);
            TextLayout currentFont = nextFont;
            nextFont = fontAt((short) (pos + 1));
            
            boolean fits = true;
            int widthWithChar;
            // A byte fits if the line, measured with that byte as its last glyph, stays within
            // maxWidth. Landing exactly on maxWidth fits only if the next byte has class bit 8.
            if ((widthWithChar = lineWidth + currentFont.charWidth(currentChar, lineWidth == 0, true, true)) > maxWidth)
            {
                fits = false;
            }
            else if (widthWithChar == maxWidth)
            {
                fits = RecordCache.hasBits(nextFlags, 8);
            }
            
            // lineWidth grows by the byte's mid-line width; the end-of-line measure above serves
            // only the fit test.
            lineWidth += currentFont.charWidth(currentChar, lineWidth == 0, false, true);
            boolean breakFound = false;
            if (currentChar == 13 && nextChar == 10)
            {
                convertNLChar = true;
            }
            else
            {
                if (RecordCache.hasBits(flags, 16))
                {
                    // Forced line break; a preceding CR is dropped with it.
                    short newlineChars = (short) ((convertNLChar ? 1 : 0) + 1);
                    // Dropped bytes directly before this break add up, so all of them leave the
                    // width.
                    if (breakPriority == 1 && breakPos == pos - newlineChars)
                    {
                        spaceCharNum += newlineChars;
                    }
                    else
                    {
                        spaceCharNum = newlineChars;
                    }
                    breakPriority = 0;
                    breakFound = true;
                }
                else if (breakPriority > 0 && RecordCache.hasBits(flags, 8))
                {
                    // A soft hyphen (0xAD) only breaks where it fits.
                    if (currentChar != -83 || fits)
                    {
                        // skipped counts bytes removed from the line width: a break byte is
                        // removed, while a soft hyphen stays visible.
                        int skipped = 1;
                        if (currentChar == -83) skipped = 0;
                        if (breakPriority == 1 && breakPos == pos - 1)
                        {
                            spaceCharNum += skipped;
                        }
                        else
                        {
                            spaceCharNum = (short) skipped;
                        }
                        breakPriority = 1;
                        breakFound = true;
                    }
                }
                else if (breakPriority >= 3 && RecordCache.hasBits(flags, 32))
                {
                    // A class-32 byte removes one byte from the width and replaces only class 3 or
                    // 4.
                    breakPriority = 3;
                    spaceCharNum = 1;
                    breakFound = true;
                }
                
                if (fits)
                {
                    // A break between a byte with bit 4 and one with bit 2 removes nothing and
                    // replaces classes 2 to 4.
                    if (breakPriority >= 2 && RecordCache.hasBits(flags, 4) && RecordCache.hasBits(nextFlags, 2))
                    {
                        breakPriority = 2;
                        spaceCharNum = 0;
                        breakFound = true;
                    }
                    // The end of the text closes the line like a forced break; if no other break
                    // was found at this byte, nothing is removed.
                    if (breakPriority != 0 && nextChar == 0)
                    {
                        breakPriority = 0;
                        if (!breakFound) spaceCharNum = 0;
                        breakFound = true;
                    }
                }
                else if (breakPriority == 4)
                {
                    // No break opportunity yet: break before this character.
                    breakPos = (short) (pos - 1);
                    // breakWidth leaves this byte out, since it starts the next line.
                    breakWidth = lineWidth - currentFont.charWidth(currentChar, lineWidth == 0, false, true);
                }
                
                if (breakFound)
                {
                    breakPos = pos;
                    breakWidth = lineWidth;
                }
                
                // On a forced break or an overflow the line ends, and scanning restarts right
                // after breakPos, so any bytes past it are measured again on the next line.
                if (breakPriority == 0 || !fits)
                {
                    pos = breakPos;
                    byte breakChar = textToWrap.bytes[breakPos];
                    TextLayout breakFont = fontAt(breakPos);
                    // Remove the width of the characters dropped at the break.
                    while (pos - spaceCharNum < breakPos)
                    {
                        // For example, breakPos 10 with spaceCharNum 2 walks back to 8,
                        // subtracting bytes 10 and 9, so the row's stored end is 8 and the next
                        // row starts at 11.
                        breakWidth = breakWidth - breakFont.charWidth(breakChar, breakWidth == 0, false, true);
                        if (--breakPos >= 0)
                        {
                            breakChar = textToWrap.bytes[breakPos];
                            breakFont = fontAt(breakPos);
                        }
                    }
                    // When the row is not empty, its last byte is measured again as a line end.
                    if (breakPos > GameGlobals.getTableValue(rows, line - 1))
                    {
                        // Measure the last character as the end of the line.
                        int trimmed = breakWidth - breakFont.charWidth(breakChar, breakWidth == 0, false, true);
                        breakWidth = trimmed + breakFont.charWidth(breakChar, trimmed == 0, true, true);
                    }
                    RecordCache.ensureCapacity(rows, line + 1);
                    rows.values[(line - 1) * 3 + 2] = breakWidth;
                    RecordCache.setWeight(rows, line - 1, breakPos);
                    GameGlobals.setTableValue(rows, line, pos + 1);
                    line++;
                    nextChar = textToWrap.bytes[pos + 1];
                    nextFont = fontAt((short) (pos + 1));
                    nextFlags = RecordCache.charClass(nextChar);
                    breakPos = -1;
                    lineWidth = 0;
                    convertNLChar = false;
                    breakPriority = 4;
                    spaceCharNum = 0;
                }
            }
            pos++;
        }

        // The closing row starts at the terminator index and has end -1; it becomes the extra
        // lineBreaks entry.
        RecordCache.ensureCapacity(rows, line + 1);
        GameGlobals.setTableValue(rows, line, pos);
        RecordCache.setWeight(rows, line, -1);
        
        int lines;
        int[] breaks = new int[(lines = line - 1) + 1];
        for (int i = 0; i <= lines; i++)
        {
            // Low half: first character, high half: last character.
            breaks[i] = breaks[i] & ~0xFFFF | (short) GameGlobals.getTableValue(rows, i);
            // For example, a row from 12 to 25 packs as (25 << 16) | 12.
            breaks[i] = breaks[i] & 0xFFFF | rows.values[i * 3 + 1] << 16;
        }
        
        short[] widths = new short[lines];
        for (int i = 0; i < lines; i++)
        {
            widths[i] = (short) rows.values[i * 3 + 2];
        }

        lineBreaks = breaks;
        lineWidths = widths;
        this.maxWidth = maxWidth;
        lineCount = (short) lines;
        // The height is lines times the line height, less the gap from data[2] unless segmented;
        // for example, 3 lines of height 12 with gap 2 give 34. The width stays maxWidth.
        int textHeight = lines * ((TileLookup)this.font.font).data[1];
        byte lineGap;
        if (segmentFontIndex != null)
        {
            lineGap = 0;
        }
        else
        {
            lineGap = ((TileLookup)this.font.font).data[2];
        }
        setSize(maxWidth, (short) (textHeight - lineGap));
    }

    // Strips "<0>".."<9>" and "</>" tags and records the font segments they mark.
    private void parseMarkup()
    {
        // The tables are cleared first, so text of 3 bytes or fewer ends with no segments.
        segmentFontIndex = null;
        segmentOffsets = null;
        
        int n;
        if ((n = length) > 3)
        {
            int capacity;
            // The capacity n / 4 + 2 sizes the segment, start and stack arrays together.
            byte[] segmentFonts = new byte[capacity = (n >> 2) + 2];
            short[] segmentStarts = new short[capacity];
            
            // Parsing works on a copy, and this.text is replaced by that copy at the end.
            NullTermString text = new NullTermString(this.text);
            int depth = 0;
            int textLength = RecordCache.cStringLength(text.bytes);
            byte[] fontStack = new byte[capacity];
            byte[] stripped = new byte[textLength];
            segmentStarts[0] = 0;
            int segmentCount = 1;
            segmentFonts[0] = 0;
            fontStack[0] = 0;
            short outLength = 0;

            // For example, "a<1>bc</>d" strips to "abcd" with offsets {0,1,3,5} and fonts
            // {0,1,0,0}.
            for (short pos = 0; pos < (short) textLength; pos++)
            {
                // A tag is '<', one byte, then '>'; any other byte in that middle position leaves
                // the '<' as a literal.
                if (pos + 3 <= (short) textLength && text.bytes[pos] == 60 && text.bytes[pos + 2] == 62)
                {
                    // Closing tag: return to the enclosing font; one at the outer level stays in the
                    // base font.
                    if (text.bytes[pos + 1] == 47)
                    {
                        if (depth > 0) depth--;
                        // A new segment opens only when the current one already holds bytes and
                        // uses a different font; otherwise the current segment just takes the new
                        // font, so adjacent tags leave no empty segments.
                        if (segmentStarts[segmentCount - 1] != outLength && segmentFonts[segmentCount - 1] != fontStack[depth])
                        {
                            segmentStarts[segmentCount] = outLength;
                            segmentFonts[segmentCount++] = fontStack[depth];
                        }
                        else
                        {
                            segmentFonts[segmentCount - 1] = fontStack[depth];
                        }
                        pos += 2;
                    }
                    // Digit tag: switch to that font.
                    else if (text.bytes[pos + 1] >= 48 && text.bytes[pos + 1] <= 57)
                    {
                        byte fontIndex = (byte) (text.bytes[pos + 1] - 48);
                        if (segmentStarts[segmentCount - 1] != outLength && segmentFonts[segmentCount - 1] != fontIndex)
                        {
                            segmentStarts[segmentCount] = outLength;
                            segmentFonts[segmentCount++] = fontIndex;
                        }
                        else
                        {
                            segmentFonts[segmentCount - 1] = fontIndex;
                        }
                        depth++;
                        // The stack records the font of each open tag so that a closing tag can
                        // restore the enclosing one.
                        fontStack[depth] = fontIndex;
                        pos += 2;
                    }
                    else
                    {
                        stripped[outLength++] = text.bytes[pos];
                    }
                }
                else
                {
                    stripped[outLength++] = text.bytes[pos];
                }
            }

            // The closing entry is one past the terminator, so findSegment also stops for the
            // terminator index that computeLines looks up.
            segmentStarts[segmentCount] = (short) (outLength + 1);
            int total = segmentCount + 1;
            segmentFonts[segmentCount] = 0;

            if (total > 2) text.setBytes(stripped, 0, outLength);

            int count = (short) total;
            this.text = text;
            this.length = RecordCache.cStringLength(this.text.bytes);
            
            if (count > 2)
            {
                byte[] fontIndexes = new byte[count];
                short[] offsets = new short[count];
                while (--count >= 0)
                {
                    fontIndexes[count] = segmentFonts[count];
                    offsets[count] = segmentStarts[count];
                }

                segmentFontIndex = fontIndexes;
                segmentOffsets = offsets;
            }
        }
    }

    /**
     * A linear scan that stops at the first offset above position, using the closing entry as its
     * bound; with offsets {0,1,3,5}, position 2 gives 1 and position 4 gives 2.
     */
    private int findSegment(short position)
    {
        int i = 0;
        while (position >= segmentOffsets[i + 1])
        {
            i++;
        }
        return i;
    }
    
    /**
     * Returns the base font when there is no markup, and otherwise the font of the segment holding
     * position.
     */
    private TextLayout fontAt(short position)
    {
        TextLayout result = this.font;
        if (segmentFontIndex != null)
        {
            TextLayout[] fonts = this.fonts;
            int segment = findSegment(position);
            result = fonts[segmentFontIndex[segment]];
        }
        return result;
    }
    
    /**
     * Acts only when masked: it keeps the clear text and replaces text with length '*' bytes,
     * leaving length unchanged.
     */
    private void maskText()
    {
        if (masked && text != null)
        {
            clearText = text;
            NullTermString maskedText = new NullTermString('\0');
            NullTermString star = RecordCache.charToString((byte) '*');
            for (int i = 0; i < length; i++) maskedText.appendBytes(star.bytes);
            text = maskedText;
        }
    }
}
