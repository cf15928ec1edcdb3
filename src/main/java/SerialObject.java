/**
 * Loads one record of typed values from a DataTable's stream and hands them out by index. load
 * seeks to the record when in state 1, reads a flag byte choosing state 2 or 3, and in state 3
 * skips a schema and sizes the arrays; in state 4 it decodes each value through readValue and ends
 * in state 6. readValue reads a tag: 0 starts an inline object whose type byte picks a
 * constructor, 1 gives null, and higher tags refer back to values already read. getValue serves
 * values by index or in sequence.
 */
public final class SerialObject
{
    /**
     * Supplies the stream and, through values[index], the offset of this record.
     */
    public DataTable source;
    /**
     * Set only during load and set back to null at its end.
     */
    public ResourceReader reader;
    public short index;
    /**
     * Number of entries of children that back-references search.
     */
    public int count;
    public SerialObject[] children;
    
    /**
     * Number of values; parents use it to step over this record during back-reference lookup.
     */
    private int size;

    /**
     * Phase: 0 initial, 1 header due, 2 flag set (load goes no further), 3 header parsed, 4
     * reading body, 6 ready.
     */
    public byte state = STATE_INIT;

    public Object[] values;
    /**
     * Every inline object read lands here at its counter slot so later tags can refer to it; the
     * array is dropped when load finishes.
     */
    private Object[] tempValues;
    
    private int loadedCount;
    /**
     * Next free temp slot; each inline read claims one before decoding its nested values.
     */
    private int counter;

    private int tempCount;
    
    private static final short STATE_PARSED = 3;
    private static final byte STATE_INIT = 0;
    private static final short STATE_HEADER = 1;
    private static final short STATE_BODY = 4;
    private static final int NEXT_INDEX = -1;
    private static final short STATE_READY = 6;
    /**
     * Cursor for getValue(-1), set to 0 when load completes.
     */
    public int nextIndex;

    public final boolean isLoaded() {
        return this.state == STATE_READY;
    }

    public final boolean isLoading() {
        // A record left in state 2 stays in loading.
        return this.state != STATE_READY && this.state != STATE_INIT;
    }

    /**
     * Example: with nextIndex 0, two calls of getValue(-1) return values[0] then values[1]; an
     * explicit index leaves the cursor alone.
     */
    public final Object getValue(int index) {
        int idx = index;
        if (idx == NEXT_INDEX) {
            idx = this.nextIndex;
            this.nextIndex = idx + 1;
        }
        return this.values[idx];
    }

    /**
     * When inheritMode is false, mode is the type and no type byte is read. The outer object
     * reserves its slot before nested reads, so it gets a lower temp index than its parts. A type
     * with no case leaves null but still uses a slot.
     */
    public final Object readValue(byte mode, boolean inheritMode) {
        int modifier = this.readShort();
        Object obj = null;
        if (modifier == 0) {
            byte type = mode;
            if (inheritMode) {
                type = this.reader.readByte();
            }
            int slot = this.counter;
            this.counter = slot + 1;
            switch (type) {
            case 1:
                obj = new Boolean(this.reader.readByte() != 0);
                break;
            case 2:
                obj = new Byte((byte) this.reader.readByte());
                break;
            case 3:
                obj = new Short(this.readShort());
                break;
            case 5:
                obj = new Integer(this.reader.readInt());
                break;
            case 33:
                // Length is the short times 3 plus 4; a short of 10 gives 34 bytes.
                byte[] data = new byte[((this.readShort() * 3) + 4)];
                this.reader.readBytes(data, 0, data.length);
                obj = data;
                break;
            case 35:
                NullTermString text = new NullTermString('\0');
                text.bytes = null;
                // Text bytes are read after a compact short length.
                byte[] bytes = new byte[this.readShort()];
                this.reader.readBytes(bytes, 0, bytes.length);
                text.bytes = bytes;
                obj = text;
                break;
            case 36:
                TextLayout layout = new TextLayout();
                layout.font = (Resolver) this.readValue((byte) 112, true);
                layout.fontMetrics = (SpriteFrames) this.readValue((byte) 37, true);
                // With a TileLookup font, the metrics use the font's offsets, eight shorts per
                // frame, keyed by the low byte of each frame's eighth short. The header table is
                // built once, with header[1] 0 meaning not yet built: codes 65, 66, 68 give
                // header[0]=65, header[1]=4 and header[2..5]=0,1,-1,2. The span runs from the
                // first frame's key to the last frame's.
                boolean needsRange = layout.font instanceof TileLookup;
                if (needsRange) {
                    layout.fontMetrics.frameData = ((TileLookup) layout.font).offsets;
                    short[] fd = layout.fontMetrics.frameData;
                    int numChars = layout.fontMetrics.frameData.length >> 3;
                    TileLookup font = (TileLookup) layout.font;
                    if (font.header[1] == 0) {
                        int firstChar = fd[7] & 255;
                        int span = ((fd[((numChars - 1) << 3) + 7] & 255) - firstChar) + 1;
                        for (int code = firstChar; code < span + firstChar; code++) {
                            font.header[code + 2 - firstChar] = -1;
                        }
                        for (int frame = 0; frame < numChars; frame++) {
                            font.header[(2 + (fd[(frame << 3) + 7] & 255)) - firstChar] = (short) frame;
                        }
                        font.header[0] = (short) firstChar;
                        font.header[1] = (short) span;
                    }
                }
                layout.underline = (Widget) this.readValue((byte) 67, true);
                layout.shadow = (Widget) this.readValue((byte) 67, true);
                // The offset and height bytes appear in the stream only when the matching widget is present,
                // so this order must follow the stream.
                if (layout.shadow != null) {
                    layout.shadowOffset = this.reader.readByte();
                    layout.shadowHeight = this.reader.readByte();
                }
                layout.outline = (Widget) this.readValue((byte) 67, true);
                if (layout.outline != null) {
                    layout.outlineOffset = this.reader.readByte();
                    layout.outlineHeight = this.reader.readByte();
                }
                obj = layout;
                break;
            case 37:
                SpriteFrames frames = new SpriteFrames();
                // Frame data is read as type 52 with no type byte, then the owning image is read
                // with its own type byte.
                frames.frameData = (short[]) this.readValue((byte) 52, false);
                frames.owner = (ImageResource) this.readValue((byte) 21, true);
                obj = frames;
                break;
            case 43:
                ImageLoader loader = new ImageLoader();
                loader.loadState(this);
                obj = loader;
                break;
            case 51:
                TileLookup lookup = new TileLookup();
                lookup.offsets = (short[]) this.readValue((byte) 52, false);
                // Header is sized from the stream but filled only when this lookup serves as a
                // font in case 36.
                lookup.header = new short[this.reader.readInt()];
                byte[] headerData = new byte[17];
                this.reader.readBytes(headerData, 0, headerData.length);
                lookup.data = headerData;
                // When the first of the 17 bytes exceeds 3, a count and that many int arrays
                // follow.
                if (lookup.data[0] > 3) {
                    lookup.count = this.readShort();
                    if (lookup.count > 0) {
                        lookup.entries = new int[lookup.count][];
                    }
                    for (int i = 0; i < lookup.count; i++) {
                        lookup.entries[i] = (int[]) this.readValue((byte) 111, false);
                    }
                }
                obj = lookup;
                break;
            case 52:
                // Count times 8 shorts; a count of 3 reads 24.
                short[] array = new short[(this.readShort() << 3)];
                for (int i = 0; i < array.length; i++) {
                    array[i] = this.readShort();
                }
                obj = array;
                break;
            case 53:
                BorderedSprite bordered = new BorderedSprite();
                bordered.readState(this);
                obj = bordered;
                break;
            case 68:
                Sprite widget = new Sprite();
                widget.readState(this);
                obj = widget;
                break;
            case 71:
                WrappedText textbox = new WrappedText();
                textbox.readState(this);
                obj = textbox;
                break;
            case 76:
                GradientRecord gradient = new GradientRecord();
                gradient.readState(this);
                obj = gradient;
                break;
            case 83:
                Session session = new Session();
                String mimeType = "";
                // An int selects the clip's MIME type, and unknown values give "Undefined"; an int
                // length and the clip bytes follow.
                switch (this.reader.readInt()) {
                case 0:
                    mimeType = "audio/x-wav";
                    break;
                case 1:
                    mimeType = "audio/midi";
                    break;
                case 2:
                    mimeType = "Undefined";
                    break;
                case 3:
                    mimeType = "audio/vnd.qcelp";
                    break;
                case 4:
                    mimeType = "audio/aac";
                    break;
                case 5:
                    mimeType = "audio/x-tone-seq";
                    break;
                case 6:
                    mimeType = "application/x-smaf";
                    break;
                case 7:
                    mimeType = "text/x-imelody";
                    break;
                case 8:
                    mimeType = "audio/mpeg";
                    break;
                case 9:
                    mimeType = "Undefined";
                    break;
                case 10:
                    mimeType = "audio/amr";
                    break;
                case 11:
                    mimeType = "Undefined";
                    break;
                case 12:
                    mimeType = "Undefined";
                    break;
                default:
                    mimeType = "Undefined";
                    break;
                }
                session.store = new SoundClip();
                session.store.mimeType = mimeType;
                SoundClip clip = session.store;
                byte[] clipData = new byte[this.reader.readInt()];
                this.reader.readBytes(clipData, 0, clipData.length);
                clip.data = clipData;
                obj = session;
                break;
            case 85:
                AnimationTrack track = new AnimationTrack();
                track.readState(this);
                obj = track;
                break;
            case 88:
                ShapeAnimator anim = new ShapeAnimator();
                anim.readState(this);
                obj = anim;
                break;
            case 89:
                // Unlike type 52, the count here is the exact number of shorts.
                short[] array2 = new short[this.readShort()];
                for (int i = 0; i < array2.length; i++) {
                    array2[i] = this.readShort();
                }
                obj = array2;
                break;
            case 90:
                AnimatedTile tile = new AnimatedTile();
                tile.readState(this);
                obj = tile;
                break;
            case 91:
                ImageSprite isprite = new ImageSprite();
                isprite.loadState(this);
                obj = isprite;
                break;
            case 96:
                SelectionList list = new SelectionList();
                list.readState(this);
                obj = list;
                break;
            case 97:
                Cannon cannon = new Cannon();
                cannon.readState(this);
                obj = cannon;
                break;
            }
            // Stored in the slot reserved before decoding, even when obj is null.
            this.tempValues[slot] = obj;
        } else if (modifier != 1) {
            // Reference into the children's values first, then into this object's temporary values
            short remaining = (short) (modifier - 2);
            for (int i = 0; i < this.count; i++) {
                SerialObject child = this.children[i];
                if (child != null) {
                    if (remaining < child.size) {
                        return child.values[remaining];
                    }
                    remaining -= child.size;
                }
            }
            if (remaining < this.tempCount) {
                obj = this.tempValues[remaining];
            }
        }
        return obj;
    }

    /**
     * Compact short whose low bit in each byte means another byte follows: the first byte gives
     * bits 0 to 6, the second bits 7 to 13, the third bits 14 and up. Bytes 5 then 4 give 2 |
     * 2*128 = 258, and the single byte 8 gives 4.
     */
    public final short readShort() {
        int first = this.reader.readByte();
        int result = first >> 1;
        if ((first & 1) != 0) {
            int second = this.reader.readByte();
            result = ((second << 6) & -128) | (result & 127);
            if ((second & 1) != 0) {
                result = ((this.reader.readByte() << 13) & -16384) | (result & 16383);
            }
        }
        return (short) result;
    }

    public final void load() {
        DataTable src = this.source;
        // The table loads its data before its reader is used.
        src.loadData();
        ResourceReader stream = src.reader;
        // Seeks only from state 1; load called in state 0 changes nothing but the reader.
        if (this.state == STATE_HEADER) {
            stream.seek(src.values[this.index]);
        }
        this.reader = stream;
        if (this.state == STATE_HEADER) {
            // A nonzero flag gives state 2, which no later step handles.
            this.state = (byte) (this.reader.readByte() != 0 ? 2 : 3);
        }
        // Values are only read in the same call that parsed the header
        int fieldCount = 0;
        if (this.state == STATE_PARSED) {
            // Schema entries are a count and that many compact shorts, all skipped.
            int schema = this.reader.readInt();
            for (int i = 0; i < schema; i++) {
                this.readShort();
            }
            fieldCount = this.reader.readInt();
            this.size = fieldCount;
            this.values = new Object[fieldCount];
            // Sizes the back-reference table for the inline objects of this record.
            this.tempCount = this.reader.readInt();
            this.tempValues = new Object[this.tempCount];
            this.counter = 0;
            this.loadedCount = 0;
            this.state = STATE_BODY;
        }
        if (this.state == STATE_BODY) {
            while (this.loadedCount < fieldCount) {
                // Each top-level value reads its own type byte.
                this.values[this.loadedCount] = this.readValue((byte) 0, true);
                this.loadedCount++;
            }
            this.nextIndex = 0;
            // After this, back-references reach this record's values only through a parent's
            // children lookup.
            this.tempValues = null;
            this.state = STATE_READY;
        }
        this.reader = null;
        // Asks the runtime for a collection once loading ends, when GameGlobals.ready is set.
        if (GameGlobals.ready) {
            Runtime.getRuntime().gc();
        }
    }
}
