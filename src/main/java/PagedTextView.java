/**
 * Reveals wrapped text one page at a time, character by character. setContent creates five line
 * widgets and 25 line strings and stores the width and text. layoutText then positions the
 * widgets, word-wraps the buffer into lineSlots and sizes the view to the first page. onTick
 * reveals the current page at a rate set by the camera's inputState.start and shows it in full
 * once every character has been reached. currentPage selects which run of visibleLines slots the
 * widgets show, and releaseLines tears everything down.
 */
public final class PagedTextView extends TimedTask {
    private NullTermString buffer;
    /**
     * Read by findFont: when it is 4, the accent font for alignments 0 and 1 moves from index 5 to
     * 6.
     */
    public int mode = 0;
    /**
     * One string per wrapped line; page p uses slots p*visibleLines through p*visibleLines +
     * visibleLines - 1.
     */
    private NullTermString[] lineSlots = null;
    public WrappedText[] lines = null;
    public int currentPage;
    /**
     * Holds the last page index rather than a count: 12 lines on 5-line pages give (12 - 1) / 5 =
     * 2.
     */
    public int pageCount;
    /**
     * Running sum of the elapsed values from onTick; it is multiplied by speed and divided by 1000
     * to get the revealed count.
     */
    public int accumulated;
    /**
     * Gate for refreshLines, which does nothing while this is false.
     */
    public boolean dirty;
    public int visibleLines;
    /**
     * The first indentLimit lines of each page use the indented width that layoutText computes.
     */
    private int indentLimit;
    private short contentWidth = 0;
    /**
     * A value of -1 falls through to the default case in findFont (model index 0), and layoutText
     * treats it like any non-zero value.
     */
    private int alignment = 0xFFFFFFFF;

    @Override
    public final int getKind() {
        return 34;
    }

    public PagedTextView(int id) {
        super(id);
        this.buffer = new NullTermString('\0');
        this.startTimer(id, 0, 0);
        this.buffer.append(new NullTermString(""));
    }

    public final void setContent(NullTermString text, short width, int indentLimit) {
        this.indentLimit = indentLimit;
        // Line arrays are rebuilt only when the visible count differs from 5, so a second call
        // keeps the existing 5 line widgets and slots.
        if(5 != this.visibleLines) {
            this.releaseLines();
            this.lines = new WrappedText[5];
            for(int i = 0; i < this.lines.length; ++i) {
                this.lines[i] = null;
            }

            for(int i = 0; i < 5; ++i) {
                this.lines[i] = new WrappedText();
                this.lines[i].setText(new NullTermString(""), true);
                this.lines[i].setParent(this);
            }

            // 25 slots hold 5 pages of 5 lines; layoutText adds a page of slots for text wrapping
            // past them.
            this.lineSlots = RecordCache.newStrings(25);

            for(int i = 0; i < 25; ++i) {
                this.lineSlots[i].appendBytes(RecordCache.stringToBytes("").bytes);
            }
        }

        this.visibleLines = 5;
        this.contentWidth = width;
        // append copies the text in place of what the buffer held, and layoutText wraps the
        // result.
        this.buffer.append(text);
    }

    public final void onTick(int time, int elapsed) {
        // total is the character count of every line on the current page.
        int total = 0;
        for(int i = 0; i < this.visibleLines; ++i) {
            total += RecordCache.cStringLength(this.lineSlots[i + this.currentPage * this.visibleLines].bytes);
        }

        this.accumulated += elapsed;
        // The limit is one past total, so the reveal can overrun the page, which is the signal for
        // the full refresh below.
        int limit = total + 1;
        // characters revealed per second depend on the difficulty setting
        int speed;
        switch(((GameMain)GameGlobals.state.camera).inputState.start) {
            case 0:
                speed = 20;
                break;
            case 1:
                speed = 40;
                break;
            case 2:
                speed = 100;
                break;
            default:
                speed = 1;
                break;
        }

        int shown;
        // For example, speed 40 and accumulated 500 give 40 * 500 / 1000 = 20 characters.
        if(limit < (shown = speed * this.accumulated / 1000)) {
            shown = limit;
        }

        int remaining = shown;
        int reached = 0;
        int line = 0;
        while(line < this.visibleLines) {
            int slot = line + this.currentPage * this.visibleLines;
            reached += RecordCache.cStringLength(this.lineSlots[slot].bytes);
            if(remaining > reached) {
                ++line;
                continue;
            }

            for(int i = 0; i < line; ++i) {
                int fullSlot = i + this.currentPage * this.visibleLines;
                this.lines[i].setText(new NullTermString(this.lineSlots[fullSlot]), true);
                remaining -= RecordCache.cStringLength(this.lineSlots[fullSlot].bytes);
            }

            NullTermString partial = new NullTermString('\0');
            partial.append(this.lineSlots[slot].substring(0, remaining));
            NullTermString cleaned = RecordCache.cleanTags(partial);
            this.lines[line].setText(cleaned, true);
            break;
        }

        // remaining only exceeds total when no line stopped the loop, that is, once shown reaches
        // total + 1.
        if(remaining > total) {
            this.refreshLines();
        }

        super.onTick(time, elapsed);
    }

    public final void refreshLines() {
        // When dirty, this resets the timing, calls unregister and writes each line of the current
        // page in full.
        if(this.dirty) {
            this.accumulated = 0;
            this.unregister();

            for(int i = 0; i < this.visibleLines; ++i) {
                NullTermString text = new NullTermString(this.lineSlots[i + this.currentPage * this.visibleLines]);
                this.lines[i].setText(text, true);
            }

        }
    }

    public final short layoutText(boolean fixedIndent, short indent, int alignment) {
        // alignment is stored first because findFont reads it.
        this.alignment = alignment;
        TextLayout bodyFont = this.findFont(2);
        // The line height is element 1 of the body font's data.
        short lineHeight = ((TileLookup)bodyFont.font).data[1];
        short top = 0;
        // Leaves a 15-unit margin on each side of the text.
        short textWidth = (short)(this.contentWidth - 30);

        for(int line = 0; line < this.visibleLines; ++line) {
            short left;
            // Indented lines with fixedIndent start at indent and keep a right margin of 15;
            // without it they start at 15 with indent as the right margin. For example, width 200
            // and indent 40 give a line width of 145 either way, while other lines are 170 wide.
            if(line < this.indentLimit && indent != 0) {
                if(fixedIndent) {
                    left = indent;
                } else {
                    left = 15;
                }
            } else {
                left = 15;
            }

            int right;
            if(line < this.indentLimit && indent != 0) {
                if(fixedIndent) {
                    right = this.contentWidth - 15 - textWidth;
                } else {
                    right = indent;
                }
            } else {
                right = this.contentWidth - textWidth - left;
            }

            short rightMargin = (short)right;
            TextLayout accentFont = this.findFont(3);
            TextLayout[] fonts = new TextLayout[2];
            fonts[0] = bodyFont;
            fonts[1] = accentFont;
            this.lines[line].setFonts(fonts, (short)2);
            WrappedText text = this.lines[line];
            int align;
            // Alignment 0 sets line align 1 and any other value sets 0; a line is invalidated only
            // when its align actually changes.
            if(this.alignment == 0) {
                align = 1;
            } else {
                align = 0;
            }

            if(text.align != align) {
                text.align = (byte)align;
                text.invalidate();
            }

            // Lines start blank and hidden; onTick or refreshLines fills them in later.
            this.lines[line].setText(new NullTermString(""), true);
            this.lines[line].updateVisibility(false);
            this.lines[line].setPosition(left, top);
            this.lines[line].setSize((short)(this.contentWidth - left - rightMargin), lineHeight);
            top += lineHeight;
        }

        short firstWidth = this.lines[0].width;
        // The "<1>" and "</>" markup is stripped before measuring, so tags add no width.
        NullTermString openTag = new NullTermString('\0');
        openTag.append(new NullTermString("<"));
        openTag.appendBytes(new NullTermString("1").bytes);
        openTag.appendBytes(new NullTermString(">").bytes);
        TextLayout font = this.findFont(2);
        int position = 0;
        int breakAt = 0;
        int lineStart = 0;
        int lineCount = 0;
        boolean finished = false;
        short fullWidth = (short)(this.contentWidth - 30);

        // word-wrap the buffer into line slots, breaking at spaces or after dashes
        while(!finished) {
            int start = lineStart;
            short maxWidth;
            // The first indentLimit lines of every page use the narrower width.
            if(lineCount % this.visibleLines < this.indentLimit) {
                maxWidth = firstWidth;
            } else {
                maxWidth = fullWidth;
            }

            int measured = 0;
            int words = 0;
            // Adds words until the measured width passes maxWidth or no space is left.
            while(measured <= maxWidth && !finished) {
                int space = this.buffer.indexOfString(new NullTermString(" "), position);
                int dash = this.buffer.indexOfString(new NullTermString("-"), position);
                boolean last = space == -1;
                finished = last;
                breakAt = position;
                NullTermString candidate = new NullTermString('\0');
                candidate.append(this.buffer.substring(lineStart, last ? -1 : space - lineStart));
                candidate.replaceAll(openTag, new NullTermString(""));
                candidate.replaceAll(new NullTermString("</>"), new NullTermString(""));
                measured = font.measure(candidate);
                int step = 1;
                // A dash before the next space ends the word just after the dash; step 0 starts
                // the next search right there.
                if(dash < space && dash != -1) {
                    int afterDash = dash + 1;
                    NullTermString hyphenated = new NullTermString('\0');
                    hyphenated.append(this.buffer.substring(lineStart, finished ? -1 : afterDash - lineStart));
                    hyphenated.replaceAll(openTag, new NullTermString(""));
                    hyphenated.replaceAll(new NullTermString("</>"), new NullTermString(""));
                    measured = font.measure(hyphenated);
                    space = afterDash;
                    step = 0;
                }

                ++words;
                // On overflow the line ends at breakAt, the start of the word that did not fit,
                // and the next line starts there; finished is cleared if text remains.
                if(measured > maxWidth) {
                    if(words == 1) {
                        // a single word wider than the line is cut where it no longer fits
                        int partWidth = 0;
                        int from = lineStart;
                        int count;
                        for(count = 0; partWidth < maxWidth && from + count < RecordCache.cStringLength(this.buffer.bytes); count++, partWidth = font.measure(this.buffer.substring(from, count))) {
                        }

                        // Cuts at the last count measured, one before the loop exit, since the
                        // exit count's width no longer stayed under maxWidth.
                        breakAt = from + (count - 1);
                        step = 0;
                    }

                    lineStart = breakAt;
                    if(breakAt < RecordCache.cStringLength(this.buffer.bytes)) {
                        finished = false;
                        space = position;
                    }
                }

                position = space + step;
            }

            NullTermString lineText = new NullTermString(this.buffer.substring(start, finished ? -1 : breakAt - start));
            NullTermString cleaned = RecordCache.cleanTags(new NullTermString(lineText));
            // A full slot array grows by one page, for example from 25 to 30 slots.
            if(lineCount == this.lineSlots.length) {
                NullTermString[] slots = RecordCache.newStrings(lineCount + this.visibleLines);
                System.arraycopy(this.lineSlots, 0, slots, 0, lineCount);
                this.lineSlots = slots;
            }
            this.lineSlots[lineCount++].append(cleaned);
        }

        // Slots past the text are emptied up to the last one.
        for(int i = lineCount; i < this.lineSlots.length; ++i) {
            this.lineSlots[i].append(new NullTermString(""));
        }

        // The outer loop always stores at least one line, so lineCount - 1 is never negative.
        this.pageCount = (lineCount - 1) / this.visibleLines;
        short height = 0;

        // Visibility and height use the first page's slots only, whatever currentPage is.
        for(int i = 0; i < this.visibleLines; ++i) {
            if(RecordCache.cStringLength(this.lineSlots[i].bytes) == 0) {
                this.lines[i].setVisible(false);
            } else {
                this.lines[i].setVisible(true);
                height += lineHeight;
            }
        }

        short result = height;
        short maxHeight = (short)(this.visibleLines * lineHeight);
        if(height > maxHeight) {
            result = maxHeight;
        }

        this.setSize(this.contentWidth, result);
        return result;
    }

    private TextLayout findFont(int kind) {
        // The handle is released once the font is read from its model.
        ResourceSlot handle = RecordCache.getResources().resolveNode(1081377, (short)11, 0);
        SerialObject model = handle.model;
        int index = 0;
        // Alignments 0 and 1 use body 2 with accent 5 (6 when mode is 4); 2 uses 5 for both; 3 and
        // 4 use 9 and 10 with accent 6; any other value uses index 0.
        switch(this.alignment) {
            case 0:
            case 1:
                index = 2;
                if(kind == 3) {
                    if(this.mode == 4) {
                        index = 6;
                        break;
                    }

                    index = 5;
                }
                break;
            case 2:
                index = 5;
                break;
            case 3:
                index = 9;
                if(kind == 3) {
                    index = 6;
                }
                break;
            case 4:
                index = 10;
                if(kind == 3) {
                    index = 6;
                }
                break;
            default:
                break;
        }

        TextLayout font = (TextLayout)model.getValue(index);
        RecordCache.releaseHandle(handle);
        return font;
    }

    @Override
    public final void resetState() {
        this.mode = 0;
        this.unregister();
        this.accumulated = 0;
        this.dirty = false;
        this.currentPage = 0;
        this.pageCount = 0;
        super.resetState();
    }

    /**
     * lines is cleared up to visibleLines, so it must be released before visibleLines changes; it
     * leaves visibleLines at 0, so the next setContent builds the arrays again.
     */
    private void releaseLines() {
        this.lineSlots = null;
        if(this.lines != null) {
            for(int i = 0; i < this.visibleLines; ++i) {
                if(this.lines[i] != null) {
                    this.lines[i].setParent((Sprite)null);
                    this.lines[i] = null;
                }
            }

            this.lines = null;
        }
        this.visibleLines = 0;
    }

    @Override
    public final void onExit() {
        this.unregister();
        this.dirty = false;
        this.releaseLines();
        super.onExit();
    }

    public final void clearLines() {
        // Blanks the visible widgets only; the slots, page and timing stay as they are.
        for(int i = 0; i < this.visibleLines; ++i) {
            this.lines[i].setText(new NullTermString(""), true);
        }

    }
}
