import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class RecordCache {

    /** Shift for the high short of a (group|index) record key. */
    private static final int SHIFT_KEY = 16;
    /** Empty-slot sentinel for keys and counts. */
    private static final int EMPTY_INT = -1;
    /** Shift for the high short of a (group|index) index key. */
    private static final int SHIFT_KEY_COMPACT = 16;

    public SparseTable index;
    public CacheList store;
    private int indexCount;
    private int storeCount;

    /**
     * Constructor with index entry count and store entry count.
     */
    public RecordCache(int indexCount, int storeCount) {
        this.indexCount = indexCount;
        this.storeCount = storeCount;
    }

    /**
     * Allocate index and store tables.
     */
    public final void allocate() {
        this.index = new SparseTable(this.indexCount);
        this.store = new CacheList(this.storeCount);
    }

    /**
     * Release all resources.
     */
    public final void release() {
        if (this.index != null) {
            this.index.reset();
            this.index = null;
        }
        if (this.store != null) {
            this.store.reset();
            this.store = null;
        }
    }

    // ---- Entry accessors (short keys) ----

    /**
     * Store a short value under a key packed from two shorts.
     *
     * @param hi  group, message, entry code
     * @param lo  index
     * @param e   short value to store
     */
    public final void putIndexEntry(short hi, short lo, short e) {
        // The high short is shifted into the upper 16 bits and the low short is added. The low
        // short is sign-extended, so a negative lo borrows from the high half; hi 1 with lo -1
        // gives 0xFFFF, not 0x1FFFF.
        this.index.setShort((hi << SHIFT_KEY_COMPACT) + lo, e);
    }

    /**
     * Get a short value stored under a key packed from two shorts.
     *
     * @param hi  group, message, entry code
     * @param lo  index
     * @return the short value
     */
    public final short getIndexEntry(short hi, short lo) {
        return this.index.getShort((hi << SHIFT_KEY_COMPACT) + lo);
    }

    // ---- Record accessors ----

    /**
     * Store a string record.
     *
     * @param hi    group, id, or entry code
     * @param lo    index
     * @param data  string to store
     */
    public final void putRecord(short hi, short lo, NullTermString data) {
        // The store uses the same packing as the index; with hi 0 and lo 100 the key is 100.
        this.store.setLabel((hi << SHIFT_KEY) + lo, data);
    }

    /**
     * Retrieve a record.
     *
     * @param hi    group, id, or entry code
     * @param lo    index
     * @return copy of the record, or null if not found
     */
    public final NullTermString getRecord(short hi, short lo) {
        ContentPanel e = (ContentPanel) this.store.lookup(
            (hi << SHIFT_KEY) + lo, false);
        if (e != null) {
            // Callers get their own copy, so changing it leaves the cached content alone.
            return new NullTermString(new NullTermString(e.content));
        }
        return null;
    }

    /**
     * Insert a record pair, create new record if not found.
     *
     * @param nameData  name string
     * @param infoData  info string
     */
    public final void insertRecordPair(NullTermString nameData, NullTermString infoData) {
        // Index entry (0,100) holds the number of stored name/info pairs; pair i sits at record
        // slots 100+2i (name) and 101+2i (info), so pair 2 uses slots 104 and 105.
        short count = getIndexEntry((short) 0, (short) 100);
        short slot = (short) (count + 101);
        boolean found;

        // With count 0, or -1 for an empty entry, the scan is skipped and slot stays at count+101,
        // which is 101 for 0 and 100 for -1.
        if (count > 0) {
            found = false;
            for (int i = 0; i < count; i++) {
                // Only even slots from 100 hold names, so the scan steps by two to compare names
                // only.
                slot = (short) (100 + (i << 1));
                NullTermString existing = getRecord((short) 0, slot);
                if (existing != null && existing.contentEquals(nameData)) {
                    found = true;
                    // A matching name is overwritten in place; the decrement cancels the increment
                    // below so the stored count stays the same.
                    count--;
                    break;
                }
            }
            if (!found) {
                // No match was found, so the new pair is appended right after the last one, at
                // 100+2*count.
                slot = (short) (100 + (count << 1));
            }
        }
        putRecord((short) 0, slot, nameData);
        putRecord((short) 0, (short) (slot + 1), infoData);
        // An empty entry (-1) becomes 1; otherwise the count goes up by one, which gives the
        // unchanged value after a match.
        putIndexEntry((short) 0, (short) 100,
            (short) (count == RecordCache.EMPTY_INT ? 1 : count + 1));
    }

    // ---- Record copy between caches ----

    /**
     * Copy a record group from another record cache.
     *
     * @param source  source RecordCache
     * @param group    group to copy
     */
    public final void copyRecords(RecordCache source, short group) {
        // The group is copied only when its record 4004 exists; index entries 4003 and 4005
        // through 4046 go with it, and any other key of the group is left alone.
        NullTermString name = source.getRecord(group, (short) 4004);
        if (name != null) {
            putRecord(group, (short) 4004, name);
            putIndexEntry(group, (short) 4003,
                source.getIndexEntry(group, (short) 4003));
            // The upper bound is exclusive, so 42 entries are copied, 4005 to 4046.
            for (short i = 4005; i < 4047; i++) {
                putIndexEntry(group, i, source.getIndexEntry(group, i));
            }
        }
    }

    // ---- Bulk load from stream ----

    /**
     * Load all index and store entries from a stream.
     */
    public final void load(ByteWriter stream) {
        // Load index entries.
        for (int i = 0; i < this.indexCount; i++) {
            // Each index slot takes a 4-byte key and a 2-byte value; keys of -1 are padding that
            // save writes for unused slots.
            int key = stream.readInt();
            short value = stream.readShort();
            // Padding slots are still read so the stream stays aligned with the store section that
            // follows.
            if (key != EMPTY_INT) {
                this.index.setShort(key, value);
            }
        }

        // Load store entries.
        for (int i = 0; i < this.storeCount; i++) {
            int key = stream.readInt();
            NullTermString raw = new NullTermString(stream.readString());
            NullTermString data = new NullTermString(raw);

            // Store slots are read the same way, a key and then a string, and -1 keys are skipped
            // once they have been consumed.
            if (key != EMPTY_INT) {
                this.store.setLabel(key, data);
            }
        }
    }

    // ---- Bulk save to stream ----

    /**
     * Save all index and store entries to a stream, padding unused slots.
     *
     * @param stream  output stream
     */
    public final void save(ByteWriter stream) {
        // forEachEntry writes the live index entries and returns how many there were; the rest up
        // to indexCount is padded so load() always reads exactly indexCount slots.
        int count = this.index.forEachEntry(stream);
        for (int i = count; i < this.indexCount; i++) {
            stream.writeInt(EMPTY_INT);
            stream.writeShort((short) -1);
        }

        count = 0;
        CacheList s = this.store;
        // Each bucket of the store is walked through its chain of entries, so every stored record
        // is written once.
        for (int i = 0; i < s.capacity; i++) {
            for (ContentPanel e = (ContentPanel) s.items.elementAt(i); e != null; e = (ContentPanel) e.next) {
                int key = e.key;
                NullTermString data = new NullTermString(e.content);
                stream.writeInt(key);
                // Strings are written with a fixed width of 15, so each store slot has a fixed
                // size.
                stream.writeString(data, 15);
                count++;
            }
        }
        // Unused store slots are padded to storeCount with a -1 key and a 15-character filler that
        // load() discards.
        for (int i = count; i < this.storeCount; i++) {
            stream.writeInt(RecordCache.EMPTY_INT);
            stream.writeString(RecordCache.stringToBytes("000000000000000"), 15);
        }
    }

    // ---- Static layout + utility ----

    /**
     * Arrange a tree-view child panel.
     *
     * @param panel       tree-view panel (type 5 has an icon)
     * @param x           X position
     * @param y           Y position
     * @param width       available width
     * @param layout      layout mode: 0 = centered, 2 = full width
     * @param highlight  which of the two backgrounds is shown (0 or 1)
     * @return y position below the panel
     */
    public static short layoutChild(Cannon panel, short x, short y, short width, int layout, int highlight) {
        // Only type-5 panels have an icon as child 3; its width plus a 2-pixel gap is reserved to
        // the left of the text.
        boolean isFolder = panel.layer == 5;
        short iconWidth = 0;
        Widget icon = null;
        if (isFolder) {
            icon = (BorderedSprite) panel.getChild(3);
            iconWidth = (short) (icon.width + 2);
        }

        Sprite normalBack = (Sprite) panel.getChild(0);
        normalBack.setVisible(highlight == 0);
        Sprite focusedBack = (Sprite) panel.getChild(1);
        focusedBack.setVisible(highlight == 1);

        ScrollingLayer textContainer = (ScrollingLayer) panel.getChild(2);
        WrappedText textDisplay = (WrappedText) textContainer.getChild(0);
        TextLayout normalFont = GameGlobals.loadRowFont(0);
        TextLayout focusedFont = GameGlobals.loadRowFont(1);
        TextLayout font = highlight == 1 ? focusedFont : normalFont;
        int normalW = normalFont.measure(textDisplay.getDisplayText());
        int focusedW = focusedFont.measure(textDisplay.getDisplayText());
        // The text is measured in both fonts and the wider result is used, so the row keeps its
        // size when highlighting switches fonts.
        short measuredWidth = (short) (focusedW > normalW ? focusedW : normalW);
        short textWidth = measuredWidth;
        // Mode 2 stretches the text area to the full width minus 30 pixels of frame. In every mode
        // the width is then capped so frame, icon and text fit in width.
        if (layout == 2) {
            textWidth = (short) (width - 30);
        }
        if (textWidth > width - 30 - iconWidth) {
            textWidth = (short) (width - 30 - iconWidth);
        }

        // The label keeps its full measured width, while the marquee container gets the possibly
        // narrower textWidth and scrolls any overflow.
        textDisplay.setSize(measuredWidth,
            (short) (((TileLookup) font.font).data[1]
                - ((TileLookup) font.font).data[2]));
        textContainer.setSize(textWidth, textDisplay.height);
        textDisplay.setFont(font);

        // 30 pixels of width and 9 of height cover the frame around the text; with textWidth 100,
        // no icon and a 12-pixel line the panel is 130 by 21.
        panel.setSize((short) (textWidth + 30 + iconWidth), (short) (9 + textDisplay.height));

        normalBack.setSize(panel.width, panel.height);
        focusedBack.setSize(panel.width, panel.height);

        // Center icon + text within wrapper width
        textDisplay.setPosition((short) 0, (short) 0);
        // Icon plus text are centred together inside the wrapper, and the icon is then placed just
        // left of the text.
        short contentX = (short) (iconWidth
            + (normalBack.width - (textWidth + iconWidth)) / 2);
        short contentY = (short) ((normalBack.height - textDisplay.height) / 2);
        textContainer.setPosition(contentX, contentY);

        if (isFolder) {
            icon.setPosition((short) (contentX - iconWidth),
                (short) ((normalBack.height
                    - icon.height) / 2));
        }

        // Mode 0 centres the row horizontally in the given width; any other mode puts it at x.
        if (layout == 0) {
            panel.setPosition(
                (short) (x + (width - panel.width) / 2), y);
        } else {
            panel.setPosition(x, y);
        }

        // The 3 extra pixels are added after the wrappers are sized, so they only count toward the
        // spacing to the next row.
        panel.setSize(panel.width, (short) (panel.height + 3));
        short totalHeight = (short) (y + panel.height);

        // The frame grids are built only the first time, while a wrapper has no children; later
        // calls just move and resize.
        if (normalBack.countChildren() == 0) {
            layoutGrid(normalBack, getBackgroundFrames(0), (short) 0, (short) 0,
                normalBack.width, normalBack.height);
            textContainer.start(textDisplay, 50, 0);
        }
        if (focusedBack.countChildren() == 0) {
            layoutGrid(focusedBack, getBackgroundFrames(1), (short) 0, (short) 0,
                focusedBack.width, focusedBack.height);
            textContainer.start(textDisplay, 50, 0);
        }
        panel.setVisible(true);
        return totalHeight;
    }

    /**
     * Find the section that contains a position in a section index,
     * trying the cached section and its successor before a binary search.
     *
     * @param position  target position
     * @param ctx      section index context array
     * @return section index, or -1
     */
    public static int findIndex(int position, short[] ctx) {
        // ctx[7] caches the last section found. The cached section and then the next one are
        // checked first, which suits forward sequential lookups.
        if (ctx[7] != EMPTY_INT) {
            short cached = ctx[7];
            // The section after the last one counts as 0, which means the section has no upper
            // bound.
            short next = cached < ctx[0] - 1 ? (short) (cached + 1) : 0;
            // Section starts are stored at ctx[8+i] and scaled by a left shift of ctx[4]; with a
            // shift of 2, a stored 5 means position 20.
            if (ctx[cached + 8] << ctx[4] <= position
                    && (next == 0 || ctx[next + 8] << ctx[4] > position)) {
                return cached;
            }
            short after = next < ctx[0] - 1 ? (short) (next + 1) : 0;
            if (ctx[next + 8] << ctx[4] <= position
                    && (after == 0 || ctx[after + 8] << ctx[4] > position)) {
                ctx[7] = next;
                return next;
            }
        }
        // The binary search keeps lo as a section whose start is at or below the target. A step of
        // at least 1 makes sure the loop finishes.
        int mid = ctx[0] >> 1;
        int hi = ctx[0] - 1;
        int lo = 0;
        while (hi != lo) {
            int value = ctx[mid + 8] << ctx[4];
            if (value < position) {
                lo = mid;
                int step = hi - mid >> 1;
                if (step <= 0) {
                    step = 1;
                }
                mid += step;
                continue;
            }
            if (value <= position) {
                /* exact match — update cache */
                ctx[7] = (short) mid;
                return mid;
            }
            hi = mid - 1;
            mid = hi - (hi - lo >> 1);
        }
        // When the target lies before the first section, the search is retried with the default
        // position in ctx[6]. The check against position stops it from calling itself forever.
        if (lo == 0 && ctx[8] << ctx[4] > position) {
            /* before the first section: fall back to the stored default position */
            ctx[7] = -1;
            int candidate;
            if (ctx[6] != 0 && ctx[6] != position) {
                candidate = findIndex(ctx[6], ctx);
            } else {
                candidate = -1;
            }
            return candidate;
        }
        ctx[7] = (short) lo;
        return lo;
    }

    /**
     * Initialize a text panel with its scroll buttons.
     *
     * @param panel      the panel to initialize
     * @param text       text to show, or null
     */
    public static void bindPanel(Channel panel, NullTermString text) {
        Sprite viewport = (Sprite) panel.getChild(0);
        Sprite buttons = (Sprite) panel.getChild(1);
        Cannon downButton = (Cannon) buttons.getChild(0);
        Cannon upButton = (Cannon) buttons.getChild(1);
        buttons.setVisible(false);
        buttons.setSize((short) 0, (short) 0);

        short w = panel.width;
        short h;
        // textH starts at the full panel height and is only reduced when the text will not fit.
        int textH = h = panel.height;
        short buttonsH = buttons.height;

        panel.upButton = upButton;
        panel.downButton = downButton;
        panel.container = viewport;

        WrappedText textItem = (WrappedText) panel.children[0];
        textItem.setParent(viewport);

        if (text != null) {
            textItem.setSize(w, (short) textH);
            textItem.setText(new NullTermString(text), true);
        }
        // metrics[1] is treated as the line height.
        short lineH = (short) ((TileLookup) textItem.font.font).data[1];

        // When the text has more lines than the panel can show, the height of the button area is
        // taken off and rounded down to whole lines; for example, a height of 100 with a button
        // area of 20 and a line height of 12 gives 72. The buttons are then moved to the bottom.
        if (textItem.lineCount > textH / lineH) {
            textH = lineH * ((textH - buttonsH) / lineH);
            buttons.setPosition(buttons.left, (short) (h - buttonsH));
        }
        viewport.setSize(w, (short) textH);
        panel.arrange();
    }

    /**
     * Create and attach two framed cells to a parent panel.
     *
     * @param parent    the parent panel to attach the cells to
     * @param isOdd     true for odd rows (other frames)
     * @param firstLayer     last argument for the first cell
     * @param secondLayer    last argument for the second cell
     * @param firstId     third argument for the first cell
     * @param secondId    third argument for the second cell
     */
    public static void setupPanels(Sprite parent, boolean isOdd,
            int firstLayer, int secondLayer, int firstId, int secondId) {
        // Create two row containers
        Cannon firstRow = new Cannon();
        firstRow.setParent(parent);

        Cannon secondRow = new Cannon();
        secondRow.setParent(parent);

        // Create two frame cells
        AnimatedTile firstCell = new AnimatedTile();
        AnimatedTile secondCell = new AnimatedTile();

        // Retrieve the frames model
        ResourceSlot framesModel = getResources()
            .resolveNode(229383,
                (short) 11,
                0);
        SerialObject blocks = framesModel.model;

        // Pick frame indexes depending on odd/even
        int idx1 = 7;
        int idx2 = 10;
        if (isOdd) {
            idx1 = 1;
            idx2 = 4;
        }

        // Configure cell1
        firstCell.frame = (SpriteFrames) blocks
            .getValue(idx1);
        // Setting the current frame again after assigning frames looks like a refresh for the new
        // frame set; setFrame(0) then picks the first frame.
        firstCell.setFrame(firstCell.frameIndex);
        firstCell.setFrame(0);

        // Configure cell2
        secondCell.frame = (SpriteFrames) blocks
            .getValue(idx2);
        secondCell.setFrame(secondCell.frameIndex);
        secondCell.setFrame(0);

        // Attach cells to containers
        GameGlobals.attachCell(firstRow, firstCell, firstId, firstLayer);
        GameGlobals.attachCell(secondRow, secondCell, secondId, secondLayer);

        // Every resolveNode handle is released once it has been used, so its reference count stays
        // balanced.
        releaseHandle(framesModel);
    }

    /**
     * Switch the active sound player and update looping state.
     *
     * @param session  the new sound handle (or null)
     * @param player   the AudioPlayerController instance to update
     */
    public static void switchDisplay(Session session, AudioPlayerController player) {
        // Every path through this method leaves through the decrement at the end, which matches
        // this acquire.
        acquireLock();
        if (player.mediaHandle != null) {
            if (player.isStarted()) {
                player.stop();
            } else {
                // This nested acquire is undone right away by the manual decrement below, so it
                // only waits for the other thread and keeps the count balanced.
                acquireLock();
                boolean wasStopped = player.stopped;
                int[] lockCounts = GameGlobals.scores;
                int slot = threadSlot(Thread.currentThread());
                lockCounts[slot]--;
                // A stopped player is stopped again only while the app is not paused.
                if (wasStopped && !GameGlobals.midletHost.paused) {
                    player.stop();
                }
            }
            if (player.mediaHandle.player != null) {
                player.mediaHandle.release();
            }
        }

        player.player = session;
        // A new session starts with its retry count at zero.
        player.retryCount = 0;

        if (player.player != null) {
            player.mediaHandle = session.store;
            // The media handle is created only when it has no player, so a handle that is already
            // live is reused.
            if (player.mediaHandle.player == null) {
                player.mediaHandle.create();
            }
            player.setLooping(player.looping);
        } else {
            player.mediaHandle = null;
        }
        int[] lockCounts = GameGlobals.scores;
        int slot = threadSlot(Thread.currentThread());
        lockCounts[slot]--;
    }

    /** Ensure the table holds at least `capacity * 3` ints and set its size to that. */
    public static void ensureCapacity(IntCache tbl, int capacity) {
        // Each entry uses three ints. The array never shrinks, and when it grows it grows by at
        // least tbl.capacity ints, so small growth requests do not reallocate every time.
        int existing = tbl.values == null ? 0 : tbl.values.length;
        int target = capacity * 3;
        if (existing > target) {
            target = existing;
        }
        int newSize = target;
        if (existing < target) {
            if (target - existing < tbl.capacity) {
                target = existing + tbl.capacity;
            }
            int[] newVals = new int[target];
            // Only the first tbl.size ints are copied over, since they are the ones in use.
            for (int i = 0; i < tbl.size; i++) {
                newVals[i] = tbl.values[i];
            }
            tbl.values = newVals;
        }
        // size is set to the requested length, or to the old array length if that was larger, and
        // never to the padded allocation.
        tbl.size = newSize;
    }

    /** Set the second int of entry {@code entry} in a three-int-per-entry table. */
    public static void setWeight(IntCache tbl, int entry, int value) {
        tbl.values[entry * 3 + 1] = value;
    }

    /**
     * Sequential stream skipping.
     */
    private static int skipBytes(InputStream stream, int count)
            throws IOException {
        int i = 0;
        while (i < count) {
            int res = stream.read();
            // The method stops early at end of stream and returns how many bytes were actually
            // skipped.
            if (res == -1) {
                break;
            }
            i++;
        }
        return i;
    }

    /**
     * Load a character map from a resource file.
     *
     * @param charSet  upper bound of the flagged character sets counted before this map
     */
    public static void loadCharMap(byte charSet) {
        int offset = 0;
        // Each flagged character set below charSet has a 256-byte block in the resource before this
        // one, so two earlier flagged sets mean skipping 512 bytes.
        for (int i = 1; i < charSet; i++) {
            if ((GameGlobals.charSetFlags & (1 << i)) != 0) {
                offset++;
            }
        }
        if (GameGlobals.shortBuffer == null) {
            GameGlobals.shortBuffer = new short[128];
        }
        try {
            InputStream is = GameGlobals.midlet
                .getClass().getResourceAsStream("/charmap");
            skipBytes(is, offset << 8);
            for (int i = 0; i < 128; i++) {
                // Each map entry is two bytes combined big-endian through the shared buffer.
                GameGlobals.tempBuffer[0] = (byte) is.read();
                GameGlobals.tempBuffer[1] = (byte) is.read();
                GameGlobals.shortBuffer[i] = shortFromBytes(GameGlobals.tempBuffer, 0);
            }
            is.close();
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Compute CRC32 over a range of bytes starting at offset 4.
     *
     * @param data    byte array
     * @param length  number of bytes to process
     * @return CRC32 value as long
     */
    public static long crc32(byte[] data, int length) {
        // The table is rebuilt on every call, using the reflected CRC-32 polynomial.
        long[] table = new long[256];
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xEDB88320L ^ (c >> 1);
                } else {
                    c = c >> 1;
                }
            }
            table[n] = c;
        }
        long crc = 0xFFFFFFFFL;
        // The first 4 bytes of data are not included; bytes 4 to length+3 are summed, so data must
        // hold length+4 bytes.
        for (int n = 4; n < length + 4; n++) {
            // data[n] is sign-extended, but masking after the XOR keeps the table index between 0
            // and 255.
            crc = table[(int) (crc ^ data[n]) & 0xFF] ^ (crc >> 8);
        }
        return crc ^ 0xFFFFFFFFL;
    }

    /**
     * Decode one row of packed values from a section index array.
     *
     * @param rowIndex  target row index
     * @param dest      destination array to fill
     * @param destOffset   offset into the destination array
     * @param ctx       section index context array
     */
    public static void decodeRow(int rowIndex, int[] dest, int destOffset,
            short[] ctx) {
        short sections = ctx[0];
        short sampleSize = ctx[2];
        short pixelsPerRow = ctx[1];
        // Packed row data starts after the 8 header shorts and the ctx[0] section entries.
        int offset = 8 + sections;

        // Clamp rowIndex to valid range
        int sourcePos = clampIndex(rowIndex, ctx) * sampleSize * pixelsPerRow;
        if (sampleSize > 1) {
            // With 2-byte samples each sample is one whole short, so the halved bit position plus
            // offset is a direct index. The 1-byte case instead indexes from offset by sourcePos
            // >> 1.
            sourcePos = (sourcePos >> 1) + offset;
        }

        for (int i = 0; i < pixelsPerRow; i++) {
            short pixel;
            if (sampleSize == 2) {
                pixel = ctx[sourcePos];
            } else {
                // Even positions take the high byte of the short and odd positions take the low
                // byte, sign-extended through the byte cast.
                pixel = (byte) (ctx[offset + (sourcePos >> 1)] >> ((~sourcePos & 1) << 3));
            }
            sourcePos++;
            dest[i + destOffset] = pixel;
        }
    }

    /**
     * Read a boolean value by reading a byte (non-zero = true).
     *
     * @return the boolean value
     */
    public static boolean readBool(ByteReader stream) {
        byte[] buffer = new byte[1];
        stream.transfer(buffer, 1);
        return buffer[0] != 0;
    }

    /** Acquire the shared lock (re-entrant). */
    public static void acquireLock() {
        Thread nativeThread = Thread.currentThread();
        int slot = threadSlot(nativeThread);
        // A thread that already holds the lock only raises its own count.
        if (GameGlobals.scores[slot] > 0) {
            GameGlobals.scores[slot]++;
        } else {
            // other is the opposite slot from threadSlot: the midlet thread is slot 1 and its peer
            // is 0.
            int other = nativeThread == GameGlobals.midlet.thread ? 0 : 1;

            GameGlobals.scores[slot] = 1;
            // Handing the turn to the other slot and waiting while it also wants the lock is a
            // two-party mutual exclusion in the Peterson style between the midlet thread and one
            // other thread.
            GameGlobals.lockTurn = other;
            while (GameGlobals.scores[other] > 0 && GameGlobals.lockTurn != slot) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    /** Resolve the thread-lock slot for a native thread: 1 = midlet thread, 0 = any other. */
    public static int threadSlot(Thread nativeThread) {
        return nativeThread == GameGlobals.midlet.thread ? 1 : 0;
    }

    /**
     * Convert a NullTermString to a Java String.
     */
    public static String toJavaString(NullTermString s) {
        int len = cStringLength(s.bytes);
        char[] chars = new char[len];
        int pos = 0;
        for (int i = 0; i < len; i++) {
            // Each byte becomes a char from 0 to 255, so only Latin-1 text comes through
            // unchanged.
            chars[i] = (char) (s.bytes[pos++] & 0xFF);
        }
        return new String(chars);
    }

    // ---- Static array/value factories ----

    /**
     * Clamp an index to the valid range, wrapping when ctx[6] is set.
     *
     * @param index    index
     * @param context  section index context array
     * @return clamped index
     */
    public static int clampIndex(int index, short[] context) {
        int len = context[0];
        if (index < 0) {
            // When ctx[6] is non-zero, indexes outside the range wrap around; otherwise they are
            // clamped. For example, -1 becomes len-1 when wrapping and 0 when clamping.
            index = context[6] != 0 ? len - 1 : 0;
        } else if (index >= len) {
            index = context[6] != 0 ? 0 : len - 1;
        }
        return index;
    }

    /**
     * Map a grid cell index (0-8) to its action code (18-26).
     *
     * @param cell  grid cell index
     * @return action code, or 0
     */
    public static int keyToAction(short cell) {
        switch (cell) {
            case 0: return 18;
            case 1: return 19;
            case 2: return 20;
            case 3: return 21;
            case 4: return 22;
            case 5: return 23;
            case 6: return 24;
            case 7: return 25;
            case 8: return 26;
            default: return 0;
        }
    }

    /**
     * Build a label string: value + "/" + 6.
     *
     * @param value  value before the slash
     * @return configured label
     */
    public static NullTermString makeLabel(int value) {
        NullTermString label = new NullTermString(value);
        label.appendBytes(new NullTermString("/").bytes);
        label.appendBytes(new NullTermString(6).bytes);
        return label;
    }

    /**
     * Create a model entry; index 0 gets the reference "default",
     * other indexes get none.
     *
     * @param index  entry index
     * @return new model holder
     */
    public static ModelHolder makeDefaultEntry(int index) {
        NullTermString ref = null;
        if (index == 0) {
            // The reference starts empty and the text is appended to it; entries other than 0 get
            // a null reference.
            ref = new NullTermString((char) 0);
            ref.appendBytes(new NullTermString("default").bytes);
        }
        return new ModelHolder(ref);
    }

    /**
     * Copy a null-terminated C-string.
     * Stops after copying the '\0' terminator.
     *
     * @param dst   destination buffer
     * @param src   source buffer
     * @param dstOff  dest offset
     * @param srcOff  source offset
     * @param maxLen  max length
     */
    public static void copyCString(byte[] dst, byte[] src,
            int dstOff, int srcOff, int maxLen) {
        // Up to maxLen bytes are copied, including the terminator; if no zero byte is found within
        // maxLen, dst is left without a terminator.
        for (int i = 0; i < maxLen; i++) {
            dst[dstOff + i] = src[srcOff + i];
            if (src[srcOff + i] == '\0') {
                return;
            }
        }
    }

    /**
     * Convert string to a NullTermString.
     *
     * @param str  the input string
     * @return NullTermString with same content
     */
    public static NullTermString stringToBytes(String str) {
        byte[] bytes = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            // Chars above 255 are cut down to their low byte.
            bytes[i] = (byte) str.charAt(i);
        }
        NullTermString nts = new NullTermString((char) 0);
        nts.setBytes(bytes, 0, bytes.length);
        return nts;
    }

    /**
     * Map a code to its value: 220 for 0-1, 175 for 2-5.
     *
     * @param code  code (0-5)
     * @return value, or 0
     */
    public static int colorForCode(byte code) {
        switch (code) {
            case 0: return 0xDC;
            case 1: return 0xDC;
            case 2: return 0xAF;
            case 3: return 0xAF;
            case 4: return 0xAF;
            case 5: return 0xAF;
            default: return 0;
        }
    }

    /**
     * Count the number of "|"-separated elements in a NullTermString.
     * Returns 1 (for single element) plus 1 per "|" found.
     *
     * @param data  NullTermString to scan
     * @return number of entries (e.g. "A|B|C" → 3)
     */
    public static int countSeparators(NullTermString data) {
        int start = 0;
        int idx = 0;
        int count = 1;
        // A match at position p moves the search to p+1, so separators that sit next to each other
        // are each counted. The loop ends when -1 is returned.
        while (idx != RecordCache.EMPTY_INT) {
            idx = data.indexOfString(new NullTermString("|"), start);
            if (idx != RecordCache.EMPTY_INT) {
                count++;
            }
            start = idx + 1;
        }
        return count;
    }

    /**
     * Load a bitmap from a resource path.
     *
     * @param path  resource path, or null
     * @return the bitmap, or null if it has no image
     */
    public static ImageSprite loadBitmap(String path) {
        ImageSprite bitmap = null;
        if (path != null) {
            ImageSprite loaded = new ImageSprite(stringToBytes(path));
            bitmap = loaded;
            // A bitmap whose image failed to load is returned as null, so callers only need one
            // check.
            if (loaded.image == null) {
                bitmap = null;
            }
        }
        return bitmap;
    }

    // ---- Small shared primitives ----

    /** Create and return a 3-element short[] with the given values. */
    public static short[] newShortArray3(int a, int b, int c) {
        short[] arr = new short[3];
        arr[0] = (short) a;
        arr[1] = (short) b;
        arr[2] = (short) c;
        return arr;
    }

    /** Create a 2-element short[]. */
    public static short[] newShortPair(short a, short b) {
        short[] arr = new short[2];
        arr[0] = a;
        arr[1] = b;
        return arr;
    }

    /** Create a 2-element short[] from the first two values of another short[]. */
    public static short[] copyShortPair(short[] src) {
        short[] arr = new short[2];
        arr[0] = src[0];
        arr[1] = src[1];
        return arr;
    }

    /**
     * Pack x and y into one int.
     */
    public static int packPoint(short x, short y) {
        // x takes bits 18 and up and y takes bits 4 and up; a y wider than 14 bits overlaps x, and
        // negative values spread sign bits upward.
        return (x << 18) | (y << 4);
    }

    /**
     * Configure a text label with alignment 1 and default height.
     */
    public static void setupItem(WrappedText item, NullTermString text,
            TextLayout font, Sprite parent, boolean multiline, short width) {
        configureItem(item, text, font, parent, multiline, (byte) 1,
                width, (short) -1);
    }

    /**
     * Check if an object is non-null and active.
     *
     * @param track  the object to check
     * @return true if track != null && track.isActive()
     */
    public static boolean isReady(AnimationTrack track) {
        return track != null && track.isActive();
    }

    /** Create a text label with default height. */
    public static WrappedText createItem(NullTermString text, TextLayout font, Sprite parent,
            boolean multiline, byte align, short width) {
        return newItem(text, font, parent, multiline, align, width,
                (short) -1);
    }

    /** Bridge to the root view. */
    public static PlayerState getRootView() {
        return ((GameMain) GameGlobals.state.camera).frameBox;
    }

    /** Bridge to the group-resource lookup. */
    public static NodeCache getResources() {
        return ((GameMain) GameGlobals.state.camera).pauseMenu;
    }

    /** Bridge to the spawn/match registry. */
    public static ShapeBuffer[] getSlots() {
        return ((GameMain) GameGlobals.state.camera).spriteTable;
    }

    /** Bridge to the loading overlay. */
    public static DialogToggler getPanel() {
        return ((GameMain) GameGlobals.state.camera).scoreMenu;
    }

    // ---- Grid layout for 3x3 frame cell grid ----

    /**
     * Layout a 3x3 grid of frame cells within a panel.
     * Creates rows of left/middle/right cells using the given frame model.
     *
     * @param panel   the container panel
     * @param model   frames model for the cells
     * @param padding  horizontal inset
     * @param top      top offset
     * @param totalW   total width
     * @param totalH   total height
     */
    public static void layoutGrid(Sprite panel, SpriteFrames model,
            short padding, short top, short totalW, short totalH) {
        // The middle column width is what remains after the left and right edge frames (3 and 4)
        // and padding on both sides.
        int colWidth = totalW - model.getCornerX(3)
            - model.getCornerX(4)
            - padding * 2;
        // The middle row height is what remains after the top frame (0), the bottom frame (5) and
        // the top offset.
        int rowHeight = totalH - model.getCornerY(0)
            - model.getCornerY(5) - top;

        int xCursor = padding;
        int yCursor = 0;

        // Row 0: corner |edge (fill width)| corner
        for (int i = 0; i < 3; i++) {
            AnimatedTile cell
                = new AnimatedTile();
            cell.frame = model;
            cell.setFrame(cell.frameIndex);
            // Only the middle cell of the top row tiles across the column width; the corners keep
            // their own size.
            if (i == 1) {
                cell.flipH = true;
                cell.setSize((short) colWidth, cell.height);
            }
            cell.setPosition((short) xCursor, (short) top);
            cell.setFrame(i);
            cell.setParent(panel);
            yCursor = top + cell.height;
            xCursor += cell.width;
        }

        // Row 1: edge |fill (expand)| edge
        xCursor = padding;
        for (int i = 0; i < 3; i++) {
            int idx;
            switch (i) {
                case 0: idx = 3; break;
                case 1: idx = 8; break;
                default: idx = 4; break;
            }
            AnimatedTile cell
                = new AnimatedTile();
            cell.frame = model;
            cell.setFrame(cell.frameIndex);
            cell.setPosition((short) xCursor, (short) yCursor);
            cell.setFrame(idx);
            cell.setParent(panel);

            int elemW = cell.width;
            // Frame 8 is the filled centre. Frames 3 and 4 tile vertically to the row height.
            if (idx == 8) {
                cell.disable();
                elemW = colWidth;
            } else {
                cell.flipV = true;
            }
            cell.setSize((short) elemW, (short) rowHeight);
            xCursor += cell.width;
        }

        // Row 2: corner |edge (fill width)| corner
        xCursor = padding;
        // The bottom row is anchored to the bottom edge using the height of frame 5.
        yCursor = totalH - model.getCornerY(5);
        for (int i = 5; i < 8; i++) {
            AnimatedTile cell
                = new AnimatedTile();
            cell.frame = model;
            cell.setFrame(cell.frameIndex);
            if (i == 6) {
                cell.flipH = true;
                cell.setSize((short) colWidth, cell.height);
            }
            cell.setPosition((short) xCursor, (short) yCursor);
            cell.setFrame(i);
            cell.setParent(panel);
            xCursor += cell.width;
        }

        panel.setSize(totalW, totalH);
    }

    // ---- Global state reset / clear ----

    /**
     * Ensure a text resource is loaded for the given index.
     * Handles both cached (fast path) and uncached (load from JAR) cases.
     *
     * @param index  resource index
     * @return resource length
     */
    public static int loadResource(int index) {
        // A group already held in its slot is reused unless GameGlobals.loading is set.
        if (isCached(index) && !GameGlobals.loading) {
            return GameGlobals.groupSizes[index];
        }
        try {
            InputStream is = null;
            int language = 0;
            // Groups flagged 64 always load from language 0, and the others load from the current
            // language.
            if ((GameGlobals.groupFlags[index] & 64) == 0) {
                language = GameGlobals.currentLanguage;
            }
            // With storage mode 0 all groups share one file per language, and earlier groups are
            // skipped using their offset tables ((size+1)*2 bytes) and text lengths. With mode 1
            // each group has its own file.
            if (GameGlobals.pageMode == 0) {
                is = GameGlobals.midlet
                    .getClass()
                    .getResourceAsStream("/t_" + GameGlobals.languageCodes[language]);
                int skip = 1;
                while (skip < index) {
                    // Groups flagged 64 are not in a non-default language file, so they are left
                    // out of the skip.
                    if ((GameGlobals.groupFlags[skip]
                        & 64) != 0 && language != 0) {
                        skip++;
                        continue;
                    }
                    int len = GameGlobals.groupSizes[skip];
                    skipBytes(is, (len + 1) << 1);
                    int compressed = GameGlobals.textLengths[language][skip] & 0xFFFF;
                    skipBytes(is, compressed);
                    skip++;
                }
            } else if (GameGlobals.pageMode == 1) {
                is = GameGlobals.midlet
                    .getClass().getResourceAsStream("/t_" + GameGlobals.languageCodes[language] + index);
            }
            int cacheSlot = GameGlobals.groupSlot[index];
            // Slot buffers are sized by loadTextIndex for the largest group mapped to the slot, so
            // they are allocated once and reused.
            if (GameGlobals.pageShorts[cacheSlot] == null) {
                GameGlobals.pageShorts[cacheSlot] = new short[GameGlobals.slotOffsetSizes[cacheSlot]];
            }
            int len = GameGlobals.groupSizes[index] + 1;
            for (int i = 0; i < len; i++) {
                int lo = is.read();
                int hi = is.read();
                GameGlobals.tempBuffer[0] = (byte) lo;
                GameGlobals.tempBuffer[1] = (byte) hi;
                GameGlobals.pageShorts[cacheSlot][i] = shortFromBytes(GameGlobals.tempBuffer, 0);
            }
            if (GameGlobals.pageBytes[cacheSlot] == null) {
                GameGlobals.pageBytes[cacheSlot] = new byte[GameGlobals.slotTextSizes[cacheSlot] & 0xFFFF];
            }
            byte[] buf = GameGlobals.pageBytes[cacheSlot];
            int textLen = GameGlobals.textLengths[language][index] & 0xFFFF;
            for (int i = 0; i < textLen; i++) {
                int b = is.read();
                if (b == -1) {
                    break;
                }
                buf[i] = (byte) b;
            }
            // The slot records which group it now holds, which replaces any earlier group in the
            // same slot.
            GameGlobals.slotGroup[cacheSlot] = (byte) index;
            is.close();
        } catch (IOException e) {
            // ignore
        }
        return GameGlobals.groupSizes[index];
    }

    /**
     * Check if a resource index is already cached.
     *
     * @param index resource index
     * @return true if text data for this index is in cache
     */
    public static boolean isCached(int index) {
        int slot = GameGlobals.groupSlot[index];
        return GameGlobals.pageBytes[slot] != null && GameGlobals.slotGroup[slot] == index;
    }

    /**
     * Canonical Huffman build: per-length code
     * start positions + contiguous code assignment.
     *
     * @param lengths  code lengths per symbol
     * @param count    number of symbols in this set
     * @return decode[0..511] direct-lookup, decode[512..] overflow entries
     */
    public static short[] buildHuffmanTable(byte[] lengths, int count) {
        int[] countPerLen = new int[16];
        int[] startPos = new int[16];
        for (int i = 0; i <= 15; i++) {
            countPerLen[i] = 0;
        }
        // Every lengths entry must be between 0 and 15; length 0 means the symbol has no code.
        for (int i = 0; i < count; i++) {
            byte len = lengths[i];
            countPerLen[len]++;
        }
        int code = 0;
        int maxStart = 0;
        for (int i = 1; i <= 15; i++) {
            startPos[i] = code;
            // Codes are aligned to 16 bits, so each length-i code takes up 2^(16-i) of the code
            // space.
            code += countPerLen[i] << (16 - i);
            // Codes longer than 9 bits do not fit in the 512-entry direct table. maxStart adds up
            // the overflow space they need per 9-bit prefix.
            if (i > 9) {
                maxStart
                    += (code & 0xFFF80) - (startPos[i]
                        & 0xFFF80)
                            >> (16 - i);
            }
        }
        short[] table = new short[512 + maxStart];
        int nextOverflow = 512;
        for (int i = 15; i > 9; i--) {
            int end = code & 0xFFF80;
            code -= countPerLen[i] << (16 - i);
            for (int j = code & 0xFFF80; j < end; j += 128) {
                // A direct entry that points to overflow stores the negated overflow base in its
                // upper bits and the longest length in its lower 4 bits. Entries are built from
                // the longest length down, so shorter lengths that share a prefix overwrite it.
                table[reverseBits(j)] = (short) (-nextOverflow << 4
                    | i);
                nextOverflow
                    += 1 << (i - 9);
            }
        }
        for (int i = 0; i < count; i++) {
            byte len = lengths[i];
            if (len == 0) {
                continue;
            }
            int start = startPos[len];
            int peek = reverseBits(start);
            if (len <= 9) {
                // A short code fills every direct slot whose low len bits match its bit-reversed
                // code, stepping by 2^len.
                do {
                    table[peek] = (short) (i << 4 | len);
                } while ((peek
                    += 1 << len) < 512);
            } else {
                short link = table[peek & 0x1FF];
                int linkSize = 1 << (link & 15);
                int linkIdx = -(link >> 4);
                do {
                    table[linkIdx
                        | peek >> 9] = (short) (i << 4 | len);
                } while ((peek
                    += 1 << len) < linkSize);
            }
            // The next symbol of this length gets the following code in canonical order.
            startPos[len] = start + (1 << (16 - len));
        }
        return table;
    }

    // ---- String utility ----

    /**
     * Append ctx and lng query parameters to a URL.
     * Uses the context value from the settings state and the detected language code.
     *
     * @param url  base URL string
     * @return URL with appended params
     */
    public static NullTermString appendQuery(NullTermString url) {
        SoundState settings = ((GameMain) GameGlobals.state.camera).settingsState;
        NullTermString amp = new NullTermString(
            stringToBytes("&"));
        NullTermString eq = new NullTermString(
            stringToBytes("="));
        // 63 is '?'; parameters are joined with '?' when the URL has no query yet and with '&'
        // otherwise.
        if (url.indexOf((byte) 63, 0) < 0) {
            url.appendBytes(stringToBytes("?").bytes);
        } else {
            url.appendBytes(amp.bytes);
        }
        url.appendBytes(stringToBytes("ctx").bytes);
        url.appendBytes(eq.bytes);
        // The url is changed in place and also returned.
        url.appendBytes(settings.buffer.bytes);
        url.appendBytes(amp.bytes);
        // When no language code starts with "en", findLanguage returns -1 and the index here would
        // be out of range.
        int langIdx = findLanguage();
        url.appendBytes(
            stringToBytes("lng").bytes);
        url.appendBytes(eq.bytes);
        url.appendBytes(
            stringToBytes(GameGlobals.languageCodes[langIdx]).bytes);
        return url;
    }

    /**
     * Wrap the first case-insensitive match in "<1>" ... "</>" tags.
     *
     * @param text    NullTermString to process
     * @param match   substring to find (uppercased in place)
     * @param from  position to start searching from
     * @param boldStart  true = insert the uppercased match, false = keep the original text
     */
    public static void wrapTag(NullTermString text, NullTermString match,
            int from, boolean boldStart) {
        NullTermString tagged = new NullTermString((char) 0);
        NullTermString closeTag = new NullTermString((char) 0);
        tagged.append(new NullTermString("<"));
        tagged.appendBytes(
            new NullTermString("1").bytes);
        tagged.appendBytes(
            new NullTermString(">").bytes);
        closeTag.append(
            stringToBytes("</>"));
        NullTermString copy = new NullTermString(text);
        copy.toUpperCase();
        // Both strings are uppercased so the search ignores case; the caller's match is uppercased
        // too.
        match.toUpperCase();
        int idx = copy.indexOfString(match, from);
        int matchLen = cStringLength(match.bytes);

        if (boldStart) {
            tagged.appendBytes(match.bytes);
        } else {
            NullTermString sub = text.substring(idx, matchLen);
            tagged.appendBytes(sub.bytes);
        }
        tagged.appendBytes(closeTag.bytes);
        // The matchLen characters at idx are replaced by the tagged text.
        text.copyFrom(idx, tagged, matchLen);
    }

    /**
     * Swap the palettes of the shared frame images.
     *
     * @param highlighted  true for the highlighted palettes
     */
    public static void applyPalettes(boolean highlighted) {
        ResourceSlot handle = getResources().resolveNode(229383, (short) 11, 0);
        SerialObject blocks = handle.model;
        // The same frame model used by setupPanels supplies the palettes: 16 and 23 for
        // highlighted, 17 and 24 otherwise.
        int paletteIdx = highlighted ? 16 : 17;
        byte[] palette = (byte[]) blocks.getValue(paletteIdx);
        ImageLoader first = (ImageLoader) blocks.getValue(0);
        first.applyData(first.sprite, palette);
        ImageLoader second = (ImageLoader) blocks.getValue(3);
        second.applyData(second.sprite, palette);
        int altIdx = highlighted ? 23 : 24;
        byte[] altPalette = (byte[]) blocks.getValue(altIdx);
        ImageLoader third = (ImageLoader) blocks.getValue(22);
        third.applyData(third.sprite, altPalette);
        releaseHandle(handle);
    }

    /**
     * Remove an item from a panel and move the following items up.
     *
     * @param panel  the panel
     * @param index  item to remove
     */
    public static void removeAt(Channel panel, int index) {
        Widget removed = panel.children[index];
        removed.setVisible(false);
        int count = panel.count;
        short rowHeight = removed.height;
        // The following items move up one place and are laid out again at index*rowHeight, which
        // assumes all rows have the height of the removed one.
        for (; index < count - 1; index++) {
            panel.children[index] = panel.children[index + 1];
            panel.children[index].setPosition((short) 0, (short) (index * rowHeight));
        }
        panel.count = count - 1;
        panel.arrange();
    }

    /**
     * Configure a text label's font, size, alignment, parent and text.
     * A height of -1 uses the font's line height unless multiline.
     */
    public static void configureItem(WrappedText item, NullTermString text, TextLayout font,
            Sprite parent, boolean multiline, byte align, short width, short height) {
        item.setFont(font);
        // Single-line labels with height -1 take the font line height. Multiline labels given an
        // explicit height get 0.
        if (!multiline && height == -1) {
            height = (short) ((TileLookup) font.font).data[1];
        }
        if (multiline && height != -1) {
            height = 0;
        }
        item.setSize(width, height);
        item.updateVisibility(multiline);
        // The label is laid out again only when the alignment actually changes.
        if (item.align != align) {
            item.align = align;
            item.invalidate();
        }
        item.setParent(parent);
        item.setText(text, true);
    }

    /** Dispose the instances of the first two model entries. */
    public static void resetModels() {
        ModelHolder[] entries = ((GameMain) GameGlobals.state.camera).itemGrid.channels;
        for (int i = 0; i < 2; i++) {
            ResourceStream slot;
            if (entries[i] != null && (slot = entries[i].holder).reader != null) {
                StreamBlockReader instance = slot.reader;
                // The frame markers are reset before dispose, and the slot drops the instance
                // afterwards.
                instance.pos = -1;
                instance.blockEnd = -1;
                instance.blockIndex = -1;
                instance.close();
                slot.reader = null;
            }
        }
    }

    /**
     * Map a screen point to a cell of the 3x3 grid.
     *
     * @return cell index (0-8), or -1 outside the grid
     */
    public static short cellAt(int px, int py) {
        int cell = -1;
        // The grid covers 240 by 154 pixels, excluding the edges. Columns split at 85 and 158 and
        // rows at 46 and 94, and cells are numbered row by row.
        if (px > 0 && px < 240 && py > 0 && py < 154) {
            if (px < 85) {
                if (py < 46) {
                    cell = 0;
                } else if (py < 94) {
                    cell = 3;
                } else {
                    cell = 6;
                }
            } else if (px < 158) {
                if (py < 46) {
                    cell = 1;
                } else if (py < 94) {
                    cell = 4;
                } else {
                    cell = 7;
                }
            } else if (py < 46) {
                cell = 2;
            } else if (py < 94) {
                cell = 5;
            } else {
                cell = 8;
            }
        }
        return (short) cell;
    }

    /**
     * Write a record store (replacing it) or read its last record.
     *
     * @param name    record store name
     * @param data    data to write
     * @param length  bytes to write, -1 for all
     * @param write   true to write, false to read
     * @return the data read or written; null if writing failed
     */
    public static byte[] accessRecordStore(NullTermString name, byte[] data, int length, boolean write) {
        String storeName = toJavaString(name);
        RecordStore store = null;
        if (write) {
            // Writing replaces the store: the old one is deleted first and a missing store is
            // ignored.
            try {
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {
                // ignore
            }
        }
        try {
            // Reads do not create the store. A failed read returns the caller's data unchanged,
            // while a failed write returns null.
            store = RecordStore.openRecordStore(storeName, write);
            if (write) {
                if (length == -1) {
                    length = data.length;
                }
                store.addRecord(data, 0, length);
            } else {
                // The last record is taken to be the one with ID getNextRecordID()-1.
                data = store.getRecord(store.getNextRecordID() - 1);
            }
        } catch (Exception e) {
            if (write) {
                data = null;
            }
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // ignore
        }
        return data;
    }

    /**
     * Draw one frame and return the x position after it.
     *
     * @param alignRight  true to draw left of x
     */
    public static short drawFrame(SpriteFrames frames, Sprite2 g, int frame, short x, short y,
            boolean alignRight) {
        short[] data = frames.frameData;
        // Each frame uses 8 shorts: index 4 is the x offset, 6 the width and 7 the height.
        int base = frame << 3;
        short frameW = data[base + 6];
        short offsetX = data[base + 4];
        if (alignRight) {
            x -= offsetX;
        }
        frames.drawFrame(frame, g, x, y, frameW, data[base + 7], false, false, false, false);
        return (short) (x + frameW + offsetX);
    }

    /**
     * Map an action code (18-26) to its grid cell index (0-8).
     *
     * @return cell index, or -1
     */
    public static short actionToKey(int action) {
        int key;
        switch (action) {
            case 18:
                key = 0;
                break;
            case 19:
                key = 1;
                break;
            case 20:
                key = 2;
                break;
            case 21:
                key = 3;
                break;
            case 22:
                key = 4;
                break;
            case 23:
                key = 5;
                break;
            case 24:
                key = 6;
                break;
            case 25:
                key = 7;
                break;
            case 26:
                key = 8;
                break;
            default:
                key = -1;
                break;
        }
        return (short) key;
    }

    /**
     * Map an action code to the code a text field takes: the directions 1 (up), 2 (down), 3 (left)
     * and 4 (right) become 5 to 8; the other codes stay as they are.
     */
    public static int normalizeKey(int action) {
        if (action >= 1 && action <= 4) {
            return action + 4;
        }
        return action;
    }

    /**
     * Create an empty section index context for the given section count.
     */
    public static short[] newSectionIndex(short sections) {
        // The context has 8 header shorts, then the section starts, then packed data. For 4
        // sections that is 8+4+8 = 20 shorts.
        short[] ctx = new short[((sections << 1 << 1) + 1 >> 1) + (sections + 8)];
        ctx[0] = sections;
        ctx[2] = 2;
        ctx[3] = 0;
        ctx[4] = 0;
        ctx[1] = 2;
        ctx[5] = 1;
        ctx[6] = 0;
        ctx[7] = -1;
        return ctx;
    }

    /**
     * Replace control characters: line breaks and markers become 0,
     * non-breaking spaces become spaces, soft hyphens become '-' or 0.
     *
     * @param keepHyphen  true to turn a soft hyphen into '-'
     */
    public static byte sanitizeChar(byte b, boolean keepHyphen) {
        int code = b & 0xff;
        // Bytes 10, 13, 29, 31 and 255 are removed (set to 0); 160 and 30 become spaces.
        if (code != 10 && code != 13 && code != 31 && code != 29 && code != 255) {
            if (code != 160 && code != 30) {
                if (code == 173) {
                    if (keepHyphen) {
                        b = 45;
                    } else {
                        b = 0;
                    }
                }
            } else {
                b = 32;
            }
        } else {
            b = 0;
        }
        return b;
    }

    /**
     * Scroll a panel by a delta along its axis and notify it.
     */
    public static void scrollBy(Channel panel, short delta) {
        // A zero delta returns early, so no scroll event is sent.
        if (delta != 0) {
            short target = (short) (panel.getScroll() + delta);
            short scrollX = 0;
            short scrollY = 0;
            if (panel.vertical) {
                scrollY = target;
            } else {
                scrollX = target;
            }
            panel.container.setPosition2(scrollX, scrollY);
            panel.dispatchEvent(panel, -105, 0);
        }
    }

    /** Make model entry 0 the active one, creating it if needed. */
    public static void selectDefaultModel(int index) {
        SlotPool2 models = ((GameMain) GameGlobals.state.camera).itemGrid;
        if (models.currentIndex != 0) {
            if (models.channels[0] == null) {
                models.channels[0] = makeDefaultEntry(0);
            }
            models.currentIndex = 0;
        }
    }

    /**
     * Check whether a point lies inside a rectangle.
     */
    public static boolean containsPoint(short left, short top, short w, short h, short px, short py) {
        // The rectangle includes its left and top edges, and w and h are sizes, so the last pixel
        // inside is left+w-1.
        return left <= px && px <= left + w - 1 && top <= py && py <= top + h - 1;
    }

    /**
     * Check whether a row has two background panels and a marquee as its first children.
     */
    public static boolean isListRow(Cannon row) {
        if (row.countChildren() >= 3) {
            return row.getChild(0) instanceof Sprite && row.getChild(1) instanceof Sprite
                && row.getChild(2) instanceof ScrollingLayer;
        }
        return false;
    }

    /**
     * Get a string from a resource group.
     */
    public static NullTermString getText(int group, int entry) {
        ResourceSlot handle = getResources().resolveNode(group, (short) 11, 0);
        NullTermString text = (NullTermString) handle.model.getValue(entry);
        releaseHandle(handle);
        return text;
    }

    /** Get the default frame set. */
    public static SpriteFrames getDefaultFrames() {
        ResourceSlot handle = getResources().resolveNode(393228, (short) 11, 0);
        SpriteFrames frames = (SpriteFrames) handle.model.getValue(0);
        releaseHandle(handle);
        return frames;
    }

    /** Check whether an action code is one of the grid actions (18-26). */
    public static boolean isDialAction(int action) {
        return action == 18 || action == 19 || action == 20 || action == 21 || action == 22
                || action == 23 || action == 24 || action == 25 || action == 26;
    }

    /** Read width * height bytes. */
    public static byte[] readBytes(ByteReader reader, short width, short height) {
        // width*height is computed in int, so a 300 by 300 read takes 90000 bytes.
        int size = width * height;
        byte[] data = new byte[size];
        reader.transfer(data, size);
        return data;
    }

    /** Create and configure a new text label. */
    public static WrappedText newItem(NullTermString text, TextLayout font, Sprite parent,
            boolean multiline, byte align, short width, short height) {
        WrappedText item = new WrappedText();
        configureItem(item, text, font, parent, multiline, align, width, height);
        return item;
    }

    /** Stop a row's marquee if it is running. */
    public static void stopMarquee(Cannon row) {
        ScrollingLayer marquee = (ScrollingLayer) row.getChild(2);
        if (marquee.isRunning()) {
            marquee.state = 0;
            marquee.unregister();
            marquee.reset();
        }
    }

    /** Read a big-endian short. */
    public static short shortFromBytes(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    /**
     * Offset for aligning content in a space: 0 = start, 1 = center, other = end.
     */
    public static short alignOffset(byte align, short space, short size) {
        short offset = 0;
        if (align != 0) {
            offset = (short) (space - size);
            if (align == 1) {
                offset >>= 1;
            }
        }
        return offset;
    }

    /** Create an array of empty strings. */
    public static NullTermString[] newStrings(int count) {
        NullTermString[] strings = new NullTermString[count];
        for (int i = 0; i < count; i++) {
            strings[i] = new NullTermString('\0');
        }
        return strings;
    }

    /** Check whether the type field in bits 16-18 is 2 or 3. */
    public static boolean isSecondFlagSet(int flags) {
        int masked = flags & 0x70000;
        // 196608 is 0x30000 and 131072 is 0x20000.
        return masked == 196608 || masked == 131072;
    }

    /** Create a one-character string. */
    public static NullTermString charToString(byte c) {
        byte[] data = new byte[2];
        data[0] = c;
        data[1] = 0;
        return new NullTermString(data);
    }

    /** Get the shared service hub, creating it on first use. */
    public static EventRegistrar getServiceHub() {
        GameState state = GameGlobals.state;
        if (state.map == null) {
            state.map = new EventRegistrar();
        }
        return state.map;
    }

    /** Check whether any of the mask bits are set. */
    public static boolean hasBits(int value, int mask) {
        return (value & mask) != 0;
    }

    /** Bridge to the controller. */
    public static SlotPool getController() {
        return ((GameMain) GameGlobals.state.camera).imageCache;
    }

    /**
     * Parse the text index header and set up the text tables.
     *
     * @param header  index data
     * @return number of languages, or 0 for an unknown version
     */
    public static int loadTextIndex(byte[] header) {
        if (header[0] != 1) {
            return 0;
        }
        GameGlobals.pageMode = header[1];
        // The charSetFlags mask is a 24-bit big-endian value from bytes 2-4; loadCharMap tests its
        // bits.
        GameGlobals.charSetFlags = (header[2] & 0xff) << 16 | (header[3] & 0xff) << 8 | header[4] & 0xff;
        short sharedCount = shortFromBytes(header, 5);
        byte languages = header[7];
        byte slots = header[8];
        int pos = 10;
        // The header stores the highest index, so a stored 3 means 4 slots; the same goes for
        // groups.
        int slotCount = slots + 1;
        int groupCount = header[9] + 1;
        GameGlobals.languageCharSets = new byte[languages];
        GameGlobals.languageCodes = new String[languages];
        GameGlobals.languageData = new byte[languages];
        GameGlobals.groupSizes = new short[groupCount];
        GameGlobals.groupFlags = new byte[groupCount];
        GameGlobals.groupSlot = new byte[groupCount];
        GameGlobals.textLengths = new short[languages][groupCount];
        GameGlobals.slotTextSizes = new short[groupCount];
        GameGlobals.slotOffsetSizes = new short[groupCount];
        GameGlobals.slotGroup = new byte[groupCount];
        GameGlobals.pageBytes = new byte[slotCount][];
        GameGlobals.pageShorts = new short[slotCount][];
        GameGlobals.groupSizes[0] = sharedCount;
        short perLanguage = (short) (sharedCount + 1);
        for (int lang = 0; lang < languages; lang++) {
            GameGlobals.languageCodes[lang] = new String(header, pos, 5).trim();
            GameGlobals.languageCharSets[lang] = header[pos + 5];
            GameGlobals.languageData[lang] = header[pos + 6];
            pos += 7;
            if (sharedCount > 0) {
                if (GameGlobals.pageShorts[0] == null) {
                    // Group 0's offsets are kept for every language in slot 0, perLanguage entries
                    // each, and the last offset gives the size of the shared data.
                    GameGlobals.pageShorts[0] = new short[languages * perLanguage];
                }
                for (int i = 0; i < perLanguage; i++) {
                    GameGlobals.pageShorts[0][lang * perLanguage + i] = shortFromBytes(header, pos);
                    pos += 2;
                }
            }
        }
        if (sharedCount > 0) {
            short sharedLength = GameGlobals.pageShorts[0][languages * perLanguage - 1];
            GameGlobals.pageBytes[0] = new byte[sharedLength];
            System.arraycopy(header, pos, GameGlobals.pageBytes[0], 0, sharedLength);
            pos += sharedLength;
        }
        for (int group = 1; group < groupCount; group++) {
            // The top two bits of each group byte are flags (64 means language-independent), and
            // the lower six select the slot.
            GameGlobals.groupFlags[group] = (byte) (header[pos] & 0xc0);
            GameGlobals.groupSlot[group] = (byte) (header[pos] & 0x3f);
            pos++;
            GameGlobals.groupSizes[group] = shortFromBytes(header, pos);
            pos += 2;
            // Each slot's capacities grow to the largest group and language mapped to it, so
            // loadResource can allocate once.
            if (GameGlobals.groupSizes[group] + 1 > GameGlobals.slotOffsetSizes[GameGlobals.groupSlot[group]]) {
                GameGlobals.slotOffsetSizes[GameGlobals.groupSlot[group]] = (short) (GameGlobals.groupSizes[group] + 1);
            }
            for (int lang = 0; lang < languages; lang++) {
                GameGlobals.textLengths[lang][group] = shortFromBytes(header, pos);
                if ((GameGlobals.textLengths[lang][group] & 0xffff) > (GameGlobals.slotTextSizes[GameGlobals.groupSlot[group]] & 0xffff)) {
                    GameGlobals.slotTextSizes[GameGlobals.groupSlot[group]] = GameGlobals.textLengths[lang][group];
                }
                pos += 2;
            }
        }
        // Only character sets above 1 need a mapping table.
        if (GameGlobals.languageCharSets[GameGlobals.currentLanguage] > 1) {
            loadCharMap(GameGlobals.languageCharSets[GameGlobals.currentLanguage]);
        }
        return languages;
    }

    /**
     * Place every item of a horizontal list side by side, then reposition the
     * viewport and arrow buttons.
     *
     * @param list       the selection list
     * @param restoreSel previous selection index to restore
     */
    public static void arrangeRow(SelectionList list, int restoreSel) {
        Sprite viewport = (Sprite) list.getChild(0);
        Sprite buttons = (Sprite) list.getChild(1);
        Widget firstItem
            = list.getItem(0);
        Cannon downButton = (Cannon) buttons.getChild(0);
        Cannon upButton = (Cannon) buttons.getChild(1);

        int availW = list.width;
        int availH = list.height;
        int itemW = firstItem.width;
        int itemH = firstItem.height;
        int itemY = firstItem.top;
        // The arrow buttons sit on each side of the centred item viewport and are vertically
        // centred on the first item.
        int buttonWidth = downButton.width;
        int buttonY = itemY + (itemH
            - downButton.height) / 2;
        int viewX = (availW - itemW) / 2;
        int x = 0;

        // Position wrapper cells for horizontal scroll effect
        viewport.setPosition((short) viewX, (short) 0);
        viewport.setSize((short) itemW, (short) itemH);
        list.upButton = upButton;
        list.downButton = downButton;
        list.container
            = viewport;
        buttons.setSize((short) availW, (short) availH);
        buttons.setPosition((short) 0, (short) 0);
        downButton.setPosition((short) (viewX - buttonWidth),
            (short) buttonY);
        upButton.setPosition((short) (viewX + itemW), (short) buttonY);

        // Attach all items to the viewport and position them
        int count = list.count;
        for (int i = 0; i < count; i++) {
            Cannon panel = list.getItem(i);
            panel.setParent(viewport);
            // Items are placed in one strip at itemW spacing, so every item is assumed to be as
            // wide as the first.
            panel.setPosition((short) x, (short) itemY);
            x += itemW;

            Widget item = panel.getChild(0);
            if (item instanceof WrappedText) {
                WrappedText txt = (WrappedText) item;
                txt.setPosition(txt.left, (short) ((itemH - txt.height) / 2));
            }
        }

        list.arrange();
        list.setSelected(restoreSel, false);
    }

    /**
     * Decode a palettized image into an ARGB bitmap.
     *
     * @return bitmap with decoded ARGB pixels
     */
    public static ImageResource makeBitmap(byte[] pixelData,
            byte[] paletteData, int width, int height,
            short[] transparentColor) {
        ImageSprite result
            = new ImageSprite();
        short w = (short) width;
        short h = (short) height;
        int colorCount = paletteData.length / 3;
        int transparentIndex = -1;

        // Find transparent color index in palette
        int i = 0;
        while (i < colorCount) {
            int idx = i * 3;
            if ((paletteData[idx] & 0xFF) == transparentColor[0]
                && (paletteData[idx + 1] & 0xFF) == transparentColor[1]
                && (paletteData[idx + 2] & 0xFF) == transparentColor[2]) {
                transparentIndex = i;
                break;
            }
            i++;
        }

        boolean useTransparent = transparentIndex != -1;
        int pixelCount = w * h;
        int[] rgba = new int[pixelCount];
        // A palette index that matches the transparent colour becomes fully transparent; the
        // others become opaque ARGB.
        for (int j = pixelCount; --j >= 0;) {
            int colorIdx = pixelData[j] & 0xFF;
            if (colorIdx == transparentIndex) {
                rgba[j] = 0;
            } else {
                int paletteIdx = colorIdx * 3;
                int r = paletteData[paletteIdx] & 0xFF;
                int g = paletteData[paletteIdx
                    + 1] & 0xFF;
                int b = paletteData[paletteIdx
                    + 2] & 0xFF;
                rgba[j] = r << 16
                    | g << 8 | b | 0xFF000000;
            }
        }
        result.image
            = Image.createRGBImage(rgba, w, h, useTransparent);
        result.width = w;
        result.height = h;
        return result;
    }

    /**
     * Fix up format tags in a NullTermString.
     * Cuts an unfinished tag at the end and balances opening and closing tags.
     *
     * @param text  NullTermString to clean
     * @return cleaned NullTermString
     */
    public static NullTermString cleanTags(NullTermString text) {
        NullTermString lt = new NullTermString("<");
        NullTermString start = new NullTermString((char) 0);
        start.append(
            new NullTermString("<"));
        start.appendBytes(
            new NullTermString("1").bytes);
        start.appendBytes(
            new NullTermString(">").bytes);
        NullTermString end = new NullTermString("</>");
        int len = cStringLength(text.bytes);

        // Only the last 3 characters are searched for a '<' that would start a tag cut off at the
        // end.
        int sub = len - 3;
        if (sub < 0) {
            sub = 0;
        }
        int idx = text.indexOfString(lt, sub);

        // Cut an unfinished '<' tag at the end
        if ((len <= 3 || len - idx <= 3)
            && idx != -1 && len > idx) {
            NullTermString trimmed = text.substring(0, len - (len - idx));
            text.append(trimmed);
        }

        // Balance tags
        boolean first = true;
        int startIdx = 0;
        int endIdx = 0;
        while (true) {
            if (startIdx == -1 || endIdx == -1) {
                break;
            }
            // Start and end tags are scanned in pairs; a start with no following end gets "</>"
            // appended, and the loop ends once either search fails.
            startIdx = text.indexOfString(start, endIdx);
            endIdx = text.indexOfString(end, endIdx + 1);
            if (endIdx == -1 && startIdx != -1) {
                text.appendBytes(end.bytes);
            }
            // On the first pass, an end tag before any start tag gets a start tag added in front.
            if (first) {
                if ((startIdx == -1 && endIdx != -1)
                    || (startIdx > endIdx && endIdx != -1)) {
                    NullTermString saved = new NullTermString(text);
                    text.append(start);
                    text.appendBytes(saved.bytes);
                }
            }
            first = false;
        }
        return text;
    }

    /**
     * Locate a text entry in the loaded text slots.
     *
     * @param textId  global text index
     * @return slice of the slot data holding the text
     */
    public static PackedText getTextSlice(int textId) {
        int group = -1;
        int end = 0;
        // Text IDs count through groups in order; ID 15 with group sizes 10 and 8 falls in group 1
        // at local index 5. An ID past the total leaves group at -1.
        for (int i = 0; i < GameGlobals.groupSizes.length; i++) {
            end += GameGlobals.groupSizes[i];
            if (textId < end) {
                group = i;
                break;
            }
        }
        int local = textId - (end - GameGlobals.groupSizes[group]);
        byte slot = GameGlobals.groupSlot[group];
        PackedText slice = new PackedText();
        slice.data = GameGlobals.pageBytes[slot];
        slice.offset = GameGlobals.pageShorts[slot][local] & 0xffff;
        // An entry's length is the difference between two neighbouring offsets, which is why each
        // group has size+1 offsets.
        slice.length = (short) ((GameGlobals.pageShorts[slot][local + 1] & 0xffff)
            - (GameGlobals.pageShorts[slot][local] & 0xffff));
        byte charSet = GameGlobals.languageCharSets[GameGlobals.currentLanguage];
        // Flagged groups always use character set 0, where the length is halved, so it is counted
        // in 2-byte units.
        if ((GameGlobals.groupFlags[group] & ~0x3f) != 0) {
            charSet = 0;
        }
        if (charSet == 0) {
            slice.length >>= 1;
        }
        slice.flags = charSet;
        return slice;
    }

    /**
     * Lay out a list row again, starting or stopping its marquee.
     *
     * @param mode  1 = keep the row's own x and width, 12 = centered
     * @param row   the row
     */
    public static void relayoutRow(int mode, Cannon row) {
        if (isListRow(row)) {
            int highlight = 0;
            if (row.selected) {
                highlight = 1;
                ScrollingLayer marquee = (ScrollingLayer) row.getChild(2);
                if (!marquee.isRunning()) {
                    marquee.onUpdate();
                }
            } else {
                stopMarquee(row);
            }
            int layout;
            // Mode 12 centres the row in its parent; other modes use layout 1, placed at x.
            if (mode == 12) {
                layout = 0;
            } else {
                layout = 1;
            }
            Widget parent = row.parent;
            short rowWidth;
            if (mode == 1) {
                rowWidth = row.width;
            } else {
                rowWidth = parent.width;
            }
            short rowX;
            if (mode == 1) {
                rowX = row.left;
            } else {
                rowX = 0;
            }
            layoutChild(row, rowX, row.top, rowWidth, layout, highlight);
            row.getChild(3).setVisible(false);
        }
    }

    /**
     * Release a resource handle and, recursively, the handles it depends on.
     */
    public static void releaseHandle(ResourceSlot handle) {
        NodeCache cache = getResources();
        // Whatever the count, the dependents are still walked and released recursively.
        handle.index--;
        int refs = handle.index;
        int id = handle.type;
        if (refs == 0) {
            SerialObject data = handle.model;
            if (data != null) {
                // Pooled data is taken out of the shared pool. Cached data only drops its payload.
                if (data.isLoaded() || data.isLoading()) {
                    if (data.isLoading()) {
                        GameGlobals.state.deferredNodes.removeElement(data);
                        data.state = 0;
                    } else {
                        data.values = null;
                        data.state = 0;
                    }
                }
                handle.model = null;
            }
            handle.index = 0;
        }
        int[] dependents = new int[8];
        int found = NodeCache.fillChildIds(id, dependents);
        for (int i = 0; i < found; i++) {
            releaseHandle(cache.getNode(dependents[i]));
        }
    }

    /**
     * Classify a character for text layout.
     */
    public static int charClass(byte b) {
        int code = b & 0xff;
        int result;
        if (b == 0) {
            result = 14;
        } else if (b != 32 && b != 29 && b != -83 && b != 9) {
            if (b != 13 && b != 10 && b != 13) {
                if (b == 31) {
                    result = 32;
                } else if (b == 13) {
                    result = 30;
                } else {
                    // Digits give 1156. ASCII letters and bytes 192-255 give 644. Everything else
                    // gives 2180.
                    if (code > 47) {
                        if (code <= 57) {
                            return 1156;
                        }
                        if (code > 64) {
                            if (code <= 90) {
                                return 644;
                            }
                            if (code > 96) {
                                if (code <= 122) {
                                    return 644;
                                }
                                if (code > 191 && code <= 255) {
                                    return 644;
                                }
                            }
                        }
                    }
                    result = 2180;
                }
            } else {
                result = 30;
            }
        } else {
            result = 14;
        }
        return result;
    }

    /**
     * Stop a track, rewind it and let go of its animations.
     */
    public static void resetTrack(AnimationTrack track) {
        if (track != null) {
            track.offset = 0;
            track.looping = true;
            track.stopUpdates();
            int size = track.children.size();
            for (int i = 0; i < size; i++) {
                EventHook listener = (EventHook) track.children.elementAt(i);
                if (listener != null) {
                    track.removeChild(listener);
                }
            }
        }
    }

    /**
     * Find a null-terminated byte pattern in a null-terminated buffer.
     *
     * @return index of the match, 0 for an empty pattern, or -1
     */
    public static int indexOfBytes(byte[] data, byte[] pattern, int from) {
        int matched = 0;
        // An empty pattern matches at 0 whatever from is.
        if (pattern[0] == 0) {
            return 0;
        }
        if (from != 0 && from >= cStringLength(data)) {
            return -1;
        }
        for (; data[from] != 0; from++) {
            if (data[from] == pattern[0]) {
                int pos = from;
                // The inner loop checks for the pattern's terminator before comparing, so a full
                // match returns from.
                do {
                    if (pattern[matched] == 0) {
                        return from;
                    }
                } while (data[pos++] == pattern[matched++]);
                matched = 0;
            }
        }
        return -1;
    }

    /**
     * Read a MIDlet application property; "NULL" if it is missing.
     */
    public static NullTermString getAppProperty(NullTermString key) {
        TextHolder holder = new StubPanel();
        String name = toJavaString(key);
        NullTermString target = holder.name;
        String value = null;
        try {
            value = GameGlobals.midlet.getAppProperty(name);
        } catch (Exception e) {
            // ignore
        }
        if (value == null) {
            value = "NULL";
        }
        target.append(stringToBytes(value));
        return holder.name;
    }

    /**
     * Find the language whose code starts with "en".
     *
     * @return language index, or -1
     */
    public static int findLanguage() {
        NullTermString english = new NullTermString(stringToBytes("en"));
        for (int i = 0; i < GameGlobals.languageCodes.length; i++) {
            if (english.contentEquals(stringToBytes(GameGlobals.languageCodes[i]).substring(0, 2))) {
                return i;
            }
        }
        return -1;
    }

    /** Reverse the nibble order of a 16-bit value, mirroring each nibble by table. */
    private static short reverseBits(int value) {
        // Table lookups mirror each nibble and swap the nibble order, reversing all 16 bits.
        return (short) (GameGlobals.bitReverse[value & 0xf] << 12 | GameGlobals.bitReverse[value >> 4 & 0xf] << 8
            | GameGlobals.bitReverse[value >> 8 & 0xf] << 4 | GameGlobals.bitReverse[value >> 12]);
    }

    /**
     * Advance the shared linear congruential generator.
     *
     * @param small  true for a 15-bit result, false for a 31-bit result
     */
    public static int nextRandom(boolean small) {
        int seed = GameGlobals.state.seed;
        int result;
        if (!small) {
            GameState state = GameGlobals.state;
            // The 31-bit form takes bits 32 and up of a 64-bit product; the 15-bit form takes bits
            // 16-30 of the 32-bit product.
            long next = seed * 214013L + 2531011L;
            result = (int) (next >> 32) & 0x7fffffff;
            state.seed = (int) next;
        } else {
            GameState state = GameGlobals.state;
            int next = seed * 214013 + 2531011;
            result = next >> 16 & 0x7fff;
            state.seed = next;
        }
        return result;
    }

    /** Read a big-endian int. */
    public static int readInt(ByteReader reader) {
        byte[] data = new byte[4];
        reader.transfer(data, 4);
        return (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
    }

    /**
     * Detach a panel and the frame cells of its rows.
     */
    public static void detachCells(Sprite panel) {
        panel.setParent(null);
        for (int i = panel.countChildren() - 1; i >= 0; i--) {
            Cannon row = (Cannon) panel.getChild(i);
            AnimatedTile cell = (AnimatedTile) row.getChild(0);
            cell.frame = null;
            cell.setFrame(cell.frameIndex);
            cell.setParent(null);
            row.setParent(null);
        }
    }

    /**
     * Get one of the two background frame sets.
     *
     * @param set  1 for the second set, otherwise the first
     */
    public static SpriteFrames getBackgroundFrames(int set) {
        ResourceSlot handle = getResources().resolveNode(262152, (short) 11, 0);
        SerialObject blocks = handle.model;
        int idx;
        if (set == 1) {
            idx = 3;
        } else {
            idx = 1;
        }
        SpriteFrames frames = (SpriteFrames) blocks.getValue(idx);
        releaseHandle(handle);
        return frames;
    }

    /** Return a grid action code unchanged, or -1 for any other code. */
    public static int normalizeAction(int action) {
        switch (action) {
            case 18:
                action = 18;
                break;
            case 19:
                action = 19;
                break;
            case 20:
                action = 20;
                break;
            case 21:
            case 22:
            case 23:
                break;
            case 24:
                action = 24;
                break;
            case 25:
                action = 25;
                break;
            case 26:
                action = 26;
                break;
            default:
                action = -1;
                break;
        }
        return action;
    }

    /**
     * Find the index of a child panel in the SelectionList.
     *
     * @param list        the selection list
     * @param id  id to look for
     * @return index of matching child, or -1
     */
    public static int indexOfChild(SelectionList list, int id) {
        int count = list.count;
        for (int i = 0; i < count; i++) {
            if (list.getItem(i).power == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Check whether the scroll position is past the content size minus the
     * remaining view size.
     *
     * @param panel    the panel
     * @param offset offset subtracted from the view size
     * @return true if the scroll position is past that point
     */
    public static boolean hasSpace(Channel panel, int offset) {
        // The right-hand side is cut to a short before the comparison.
        return panel.getScroll()
            > (short) (panel.getContentSize() - (panel.getViewSize() - offset));
    }

    /**
     * Create and populate a 4-element short[].
     *
     * @param v0  first value
     * @param v1  second value
     * @param v2  third value
     * @param v3  fourth value
     * @return 4-element short[] array
     */
    public static short[] newShortQuad(short v0, short v1, short v2,
            short v3) {
        short[] arr = new short[4];
        arr[0] = v0;
        arr[1] = v1;
        arr[2] = v2;
        arr[3] = v3;
        return arr;
    }

    /**
     * Detach the first three children of a row, resetting its marquee.
     *
     * @param panel  the panel to clear
     */
    public static void clearChild(Cannon panel) {
        // Children 2, 1 and 0 are detached in that order; the marquee at 2 has its offset reset
        // first.
        int i = 2;
        while (true) {
            if (i < 0) {
                break;
            }
            Widget w = panel.getChild(i);
            if (i == 2) {
                ScrollingLayer marquee = (ScrollingLayer) w;
                marquee.state = 0;
                marquee.unregister();
            }
            w.setParent(null);
            i--;
        }
    }

    /**
     * Pack four components: r, g, b in the upper three bytes and a in the lowest byte.
     *
     * @param a  lowest byte (0-255)
     * @param r  second byte
     * @param g  third byte
     * @param b  highest byte
     * @return packed integer
     */
    public static int packColor(int a, int r, int g, int b) {
        // b can spill over into the top byte; with r, g and b each 0-255 the result is b<<24 |
        // g<<16 | r<<8 | a.
        return (r + (g << 8) + (b << 16)) << 8 | (a & 0xFF);
    }

    /**
     * Check if a control key code is in a known range.
     *
     * @param keyCode  the key code
     * @return true for 6, 10, 14 and 15-26
     */
    public static boolean isInRange(int keyCode) {
        if (keyCode == 14 || keyCode == 10 || keyCode == 6) {
            return true;
        }
        return keyCode >= 15 && keyCode < 27;
    }

    /**
     * Map a grid cell to a tile index.
     *
     * @param cell grid cell (-1 to 8)
     * @return tile index (0, 23, or 25)
     */
    public static int tileIndex(short cell) {
        switch (cell) {
            case -1: return 0;
            case 0:
            case 1:
            case 2:
                return 23;
            case 3:
            case 4:
            case 5:
                return 23;
            case 6:
            case 7:
            case 8:
                return 25;
            default: return 0;
        }
    }

    /**
     * Map a left or right edge cell of the 3x3 grid to its inset.
     *
     * @param cell  grid cell
     * @return 20, 12 or 4 for edge cells, otherwise 0
     */
    public static int lookupWidth(short cell) {
        switch (cell) {
            case 0:
            case 2:
                return 20;
            case 3:
            case 5:
                return 12;
            case 6:
            case 8:
                return 4;
            default: return 0;
        }
    }

    /**
     * Remove all items from a panel, last first.
     *
     * @param panel  the panel to clear
     */
    public static void clearAll(Channel panel) {
        int count = panel.count;
        // Items are removed from the back so no items need to be moved.
        for (int i = count - 1; i >= 0; i--) {
            removeAt(panel, i);
        }
    }

    /**
     * Check whether the type field in bits 16-18 is 1 or 3.
     *
     * @param flags  flag word
     * @return true if the type is 1 or 3
     */
    public static boolean isFlagSet(int flags) {
        int masked = flags & 0x70000;
        return masked == 196608 || masked == 65536;
    }

    /** Length of a null-terminated byte string. */
    public static int cStringLength(byte[] data) {
        int i;
        // The data must hold a zero byte, or the scan runs past the end.
        for (i = 0; data[i] != 0; i++) {
        }
        return i;
    }

}
