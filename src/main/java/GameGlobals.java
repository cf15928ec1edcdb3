import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class GameGlobals {

    public static int capacity = 2000;

    public static int[] gzipMagic = new int[]{31, 139};
    public static short[] fixedLitTable;
    public static short[] fixedDistTable;
    public static int[] lengthBase = new int[]{
            3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0};
    public static int[] lengthExtra = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
            3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 112, 112};
    public static int[] distBase = new int[]{
            1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    public static int[] distExtra = new int[]{
            0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    public static short[] bitReverse = new short[]{0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
    public static int[] clenCopyParams = new int[]{3, 3, 11};
    public static int[] clenRepeatParams = new int[]{2, 3, 7};
    public static int[] codeLengthOrder = new int[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    public static int[] flags = new int[8];
    public static short[] shortBuffer;
    public static byte[][] pageBytes;
    public static short[][] pageShorts;
    public static byte[] groupSlot;
    public static byte[] groupFlags;
    public static byte pageMode;
    public static short[][] textLengths;
    public static short[] groupSizes;
    public static short[] slotTextSizes;
    public static short[] slotOffsetSizes;
    public static byte[] languageData;
    public static byte[] languageCharSets;
    public static int charSetFlags;
    public static String[] languageCodes;
    public static byte[] slotGroup;
    public static byte currentLanguage = 0;
    public static byte[] tempBuffer = new byte[2];
    public static boolean loading = false;
    public static short tileSize;
    public static boolean running = true;
    public static GameMidlet midletHost;
    public static boolean ready = true;
    public static Hotbar hotbar;
    public static int lockTurn = 1;
    public static int[] scores = new int[2];
    public static GameState state;
    public static Object obj = new Object();
    public static Hotbar session;
    public static GameCanvas display;
    public static ClipRenderer loader;
    public static GameMidlet midlet;

    static {
        new Object();

        // Fixed Huffman code lengths for literals/lengths
        byte[] litLengths = new byte[288];
        int i = 0;
        while (i < 144) {
            litLengths[i++] = 8;
        }
        while (i < 256) {
            litLengths[i++] = 9;
        }
        while (i < 280) {
            litLengths[i++] = 7;
        }
        while (i < 288) {
            litLengths[i++] = 8;
        }
        fixedLitTable = RecordCache.buildHuffmanTable(litLengths, 288);

        // Fixed Huffman code lengths for distances
        byte[] distLengths = new byte[32];
        int j = 0;
        while (j < 32) {
            distLengths[j++] = 5;
        }
        fixedDistTable = RecordCache.buildHuffmanTable(distLengths, 32);

        tileSize = (short) Math.max(Math.max(Math.max(16, 16), 16), 1);
        short[] pair = {11, 1};
        int[] sineTable = {
                0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265,
                282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527,
                543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749,
                761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912,
                920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005,
                1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};
    }

    public static void arrangeRow(SelectionList list, int selected) {
        Sprite viewport = (Sprite) list.getChild(0);
        Sprite buttons = (Sprite) list.getChild(1);
        Cannon downButton = (Cannon) buttons.getChild(0);
        Cannon upButton = (Cannon) buttons.getChild(1);
        buttons.setVisible(false);
        buttons.setSize((short) 0, (short) 0);
        short itemWidth = list.width;
        short rowHeight = list.height;
        int availableHeight = rowHeight;
        short buttonsHeight = buttons.height;
        list.upButton = upButton;
        list.downButton = downButton;
        list.container = viewport;
        int itemCount = list.count;
        int totalHeight = 0;

        for (int index = 0; index < itemCount; ++index) {
            totalHeight += list.children[index].height;
        }

        short itemHeight = list.children[0].height;
        int expectedTotalHeight = itemHeight * itemCount;
        boolean needsScrolling = totalHeight > availableHeight;
        if (needsScrolling) {
            availableHeight -= buttonsHeight;
            // all items equally tall: round the visible area to whole items
            if (totalHeight == expectedTotalHeight) {
                int roundedHeight = itemHeight * (availableHeight / itemHeight);
                if (availableHeight - roundedHeight >= itemHeight) {
                    availableHeight = roundedHeight + itemHeight;
                } else {
                    availableHeight = roundedHeight;
                }
            }

            buttons.setPosition(buttons.left, (short) (rowHeight - buttonsHeight));
        }

        viewport.setPosition((short) 0, (short) 0);
        viewport.setSize(itemWidth, (short) availableHeight);
        int itemTop = 0;

        for (int index = 0; index < itemCount; ++index) {
            Widget item = list.children[index];
            item.setPosition(item.left, (short) itemTop);
            item.setParent(viewport);
            itemTop += item.height;
        }

        list.arrange();
        int entryCount = list.count;
        int entryTop = 0;

        for (int index = 0; index < entryCount; ++index) {
            Cannon entry = list.getItem(index);
            short entryX = 14;
            if (entry.layer == 1) {
                if (index % 2 != 0) {
                    entryX = 24;
                }
            } else {
                entryX = entry.left;
            }

            entry.setPosition(entryX, (short) entryTop);
            entryTop += entry.height;
            if (entry.layer == 1) {
                bindCell(entry, ((WrappedText) entry.getChild(0)).getDisplayText(), entry.power);
                RecordCache.relayoutRow(entry.layer, entry);
            }
        }

        list.arrange();
        list.setSelected(selected, false);
    }

    public static final void packCodeBits(int section, int start, int[] values, short[] ctx) {
        short shift = 0;

        for (int rest = start; rest < -32768 || rest >= 32768; rest >>= 1) {
            ++shift;
        }

        if (shift > ctx[4]) {
            for (int i = 0; i < ctx[0]; ++i) {
                ctx[8 + i] = (short) (ctx[8 + i] >> shift - ctx[4]);
            }

            ctx[6] = (short) (ctx[6] >> shift - ctx[4]);
            ctx[4] = shift;
        }

        int dataOffset = 8 + ctx[0];
        ctx[8 + section] = (short) (start >> ctx[4]);

        for (int i = 0; i < ctx[1]; ++i) {
            values[i] = values[i] >> -ctx[3];
        }

        int sampleSize = ctx[2];
        int pos = section * (sampleSize * ctx[1]);
        if (sampleSize > 1) {
            pos = (pos >> 1) + dataOffset;
        }

        for (int idx = 0; idx < ctx[1]; ++idx) {
            int value = values[idx];
            if (sampleSize == 2) {
                ctx[pos] = (short) value;
            } else {
                int wordIndex = dataOffset + (pos >> 1);
                ctx[wordIndex] = (short) (ctx[wordIndex] & 255 << ((pos & 1) << 3) | (value & 255) << ((~pos & 1) << 3));
            }

            ++pos;
        }

    }

    /** The last digit actions typed, newest last, and a flag of count 1 waiting for its value. */
    public static int[] typed = new int[5];
    public static ShapeBuffer awaiting;

    /**
     * Hidden key sequences (the flags GameMain registers): the last digits typed are compared with
     * each flag's sequence; a match marks the flag, or clears it when it is already set; a flag of
     * count 1 takes the digit typed next as its value.
     */
    public static void matchSequence(int action) {
        if (action < 17 || action > 26) return;
        if (awaiting != null) {
            awaiting.markDirty(action - 17);
            awaiting = null;
            return;
        }
        System.arraycopy(typed, 1, typed, 0, typed.length - 1);
        typed[typed.length - 1] = action;
        ShapeBuffer[] flags = RecordCache.getSlots();
        for (int i = 0; i < flags.length; i++) {
            ShapeBuffer flag = flags[i];
            if (flag == null) continue;
            int k = 0;
            while (k < flag.length && flag.data[flag.length - 1 - k] == typed[typed.length - 1 - k]) k++;
            if (k < flag.length) continue;
            if (flag.height == 1) awaiting = flag;
            else if (flag.dirty) flag.clearDirty();
            else flag.markDirty(0);
        }
    }

    // Maps a raw key code to an internal action id.
    public static int keyCodeToAction(int keyCode) {
        if (keyCode == -9996) {
            return 1;
        } else if (keyCode == -9997) {
            return 2;
        } else if (keyCode == -9998) {
            return 3;
        } else if (keyCode == -9999) {
            return 4;
        } else if (keyCode == -7) {
            return 9;
        } else if (keyCode == 99999) {
            return 10;
        } else if (keyCode == 42) {
            return 16;
        } else if (keyCode == 35) {
            return 15;
        } else if (keyCode == 9999) {
            return 7;
        } else if (keyCode == -6) {
            return 13;
        } else if (keyCode == 99999) {
            return 14;
        } else if (keyCode == -10) {
            return 0;
        } else if (keyCode == 99999) {
            return 0;
        } else if (keyCode == 99999) {
            return 0;
        } else if (keyCode == 99999) {
            return 0;
        } else if (keyCode == 99999) {
            return 0;
        } else if (keyCode == 99999) {
            return 0;
        } else {
            int action;
            if (keyCode >= 48 && keyCode <= 57) {
                action = keyCode - 48 + 17;
            } else {
                switch (keyCode) {
                    case 0:
                        action = 0;
                        break;
                    case 35:
                        action = 15;
                        break;
                    case 42:
                        action = 16;
                        break;
                    default: {
                        int result;
                        if (keyCode >= 48 && keyCode <= 57) {
                            result = keyCode - 48 + 17;
                        } else {
                            switch (keyCode) {
                                case 8:
                                    result = 10;
                                    break;
                                case 35:
                                    result = 15;
                                    break;
                                case 42:
                                    result = 16;
                                    break;
                                default:
                                    result = 0;
                                    break;
                            }
                        }

                        action = result;
                        if (result != 0) {
                            break;
                        }

                        try {
                            switch (display.getGameAction(keyCode)) {
                                case 1:
                                    action = 1;
                                    break;
                                case 2:
                                    action = 3;
                                    break;
                                case 5:
                                    action = 4;
                                    break;
                                case 6:
                                    action = 2;
                                    break;
                                case 8:
                                    action = 7;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                        }
                        break;
                    }
                }
            }

            return action;
        }
    }

    public static byte[] readResource(String name) {
        InputStream stream = GameGlobals.midlet.getClass().getResourceAsStream("/" + name);
        ByteBuilder buffer = new ByteBuilder();

        int next;
        try {
            next = stream.read();
        } catch (IOException e) {
            next = -1;
        }

        while (next != -1) {
            byte b = (byte) next;
            int oldLength = buffer.length;
            int newLength = oldLength + 1;
            int newCapacity = newLength;
            int currentCapacity;
            if (buffer.data == null) {
                currentCapacity = 0;
            } else {
                currentCapacity = buffer.data.length;
            }

            if (currentCapacity < newLength) {
                if (newLength - currentCapacity < buffer.capacity) {
                    newCapacity = currentCapacity + buffer.capacity;
                }

                byte[] grown = new byte[newCapacity];
                for (int index = 0; index < buffer.length; ++index) {
                    grown[index] = buffer.data[index];
                }

                buffer.data = grown;
            }

            buffer.data[oldLength] = b;
            buffer.length = newLength;

            try {
                next = stream.read();
            } catch (IOException e) {
                next = -1;
            }
        }

        try {
            stream.close();
        } catch (IOException e) {
        }

        byte[] result = new byte[buffer.length];

        for (int index = 0; index < buffer.length; ++index) {
            result[index] = buffer.data[index];
        }

        return result;
    }

    public static NullTermString expandTags(NullTermString in) {
        NullTermString open = new NullTermString('\u0000');
        NullTermString close = new NullTermString('\u0000');
        NullTermString openReplace = new NullTermString('\u0000');
        NullTermString closeReplace = new NullTermString('\u0000');
        openReplace.append(new NullTermString("<"));
        openReplace.appendBytes(new NullTermString("1").bytes);
        openReplace.appendBytes(new NullTermString(">").bytes);
        closeReplace.append(new NullTermString("</>"));
        open.append(new NullTermString("`"));
        close.append(new NullTermString("`"));

        boolean done = false;
        while (!done) {
            int openidx = RecordCache.indexOfBytes(in.bytes, open.bytes, 0);
            int closeidx = in.indexOfString(close, openidx + 1);
            if (openidx != -1 && closeidx != -1) {
                in.copyFrom(closeidx, closeReplace, 1);
                in.copyFrom(openidx, openReplace, 1);
            } else {
                done = true;
            }
        }

        return in;
    }

    public static void insertItem(Channel panel, Widget item, int idx) {
        item.setVisible(true);
        int count = panel.count++;

        for (int i = count; i > idx; --i) {
            panel.children[i] = panel.children[i - 1];
            panel.children[i].setPosition((short) 0, (short) (i * item.height));
        }

        item.setPosition((short) 0, (short) (idx * item.height));
        panel.children[idx] = item;
        panel.updateScrollButtons();
    }

    public static boolean selectLanguage(int language) {
        int previous = GameGlobals.currentLanguage;
        if (GameGlobals.languageCodes != null && language >= 0 && language < languageCodes.length) {
            GameGlobals.currentLanguage = (byte) language;
        }

        if (GameGlobals.currentLanguage != previous) {
            loading = true;

            for (int i = 1; i < groupSlot.length; ++i) {
                if (RecordCache.isCached(i) && (groupFlags[i] & 64) == 0) {
                    RecordCache.loadResource(i);
                }
            }

            loading = false;
            if (languageCharSets[currentLanguage] != languageCharSets[previous] && languageCharSets[currentLanguage] > 1) {
                RecordCache.loadCharMap(languageCharSets[currentLanguage]);
            }
        }

        return GameGlobals.currentLanguage == language;
    }

    public static short[] slotRect(Widget item, short slot) {
        Widget widget = RecordCache.getRootView().session.battle.hud.cells[slot];
        int anchorY = RecordCache.tileIndex(slot);
        boolean leftAlign = slot == 0 || slot == 3 || slot == 6;
        short x = leftAlign ? (short) (widget.width - item.width) : 0;
        int centerY = anchorY - item.height / 2;
        return RecordCache.newShortPair(x, (short) centerY);
    }

    public static void updateCell(Cannon item, int idx) {
        byte layer = item.layer;
        ScrollingLayer child = null;
        if (layer == -10) {
            child = (ScrollingLayer) item.getChild(idx);
        }

        if (item.active) {
            if (item.selected) {
                if (layer == -10 && child.active) {
                    child.onUpdate();
                }
            } else if (layer == -10 && child.active) {
                child.state = 0;
                child.unregister();
                child.reset();
            }
        }

    }

    public static void bindCell(Cannon row, NullTermString caption, int id) {
        row.power = (short) id;
        Widget sublayer1 = new Sprite(row);
        Widget sublayer2 = new Sprite(row);
        ScrollingLayer marquee = new ScrollingLayer();
        WrappedText text = new WrappedText();
        text.updateVisibility(false);
        text.setText(new NullTermString(caption), true);
        text.setParent(marquee);
        marquee.setParent(row);
        marquee.bringToFront();
        sublayer1.bringToFront();
        sublayer2.bringToFront();
        row.setVisible(false);
    }

    public static short[] getSlotBounds(Widget item, short slot) {
        int inset = RecordCache.lookupWidth(slot);
        short slotWidth = RecordCache.getRootView().session.battle.hud.cells[slot].width;
        int width = inset;
        if (inset < 0) {
            width = -inset;
        }

        return RecordCache.newShortPair((short) (slotWidth - width), item.height);
    }

    public static NullTermString formatKey(int col, int row, int subcol) {
        NullTermString key = new NullTermString(col);
        NullTermString rowStr = new NullTermString(row);
        NullTermString subcolStr = new NullTermString(subcol);

        key.bytes[1] = (byte) ':';

        key.appendBytes(rowStr.bytes);
        key.appendBytes(subcolStr.bytes);

        return key;
    }

    public static void attachCell(Cannon row, Widget cell, int id, int layer) {
        row.layer = (byte) layer;
        row.power = (short) id;
        cell.setParent(row);
        row.updateVisibility(true);
        row.setSize(cell.width, cell.height);
    }

    public static TextLayout loadCardFont(int variant) {
        ResourceSlot handle = RecordCache.getResources().resolveNode(1081377, (short) 11, 0);
        int index = 15;
        switch (variant) {
            case 0:
                index = 15;
                break;
            case 1:
                index = 16;
                break;
            case 2:
                index = 17;
                break;
            case 3:
                index = 18;
        }

        TextLayout font = (TextLayout) handle.model.getValue(index);
        RecordCache.releaseHandle(handle);
        return font;
    }

    public static void relinkItem(Widget oldParent, Widget newParent, int direction) {
        if (oldParent != newParent) {
            Widget match = null;
            int step = direction;
            Widget parent;
            if (direction <= 0) {
                oldParent.notifyState(false);
                parent = oldParent.parent;
                step = direction + 1;
                if (parent == newParent) {
                    newParent.notifyState(true);
                }

                oldParent = parent;
            }

            if (direction >= 0) {
                parent = newParent.parent;
                match = newParent;
                --step;
                newParent = parent;
            }

            relinkItem(oldParent, newParent, step);
            if (match != null) {
                match.notifyState(true);
            }

        }
    }

    public static ImageResource readImage(ByteReader in) {
        short width = (short) RecordCache.readInt(in);
        short height = (short) RecordCache.readInt(in);
        byte[] pixels = RecordCache.readBytes(in, width, height);
        byte[] palette = new byte[RecordCache.readInt(in)];
        in.transfer(palette, palette.length);
        short[] transparent = RecordCache.newShortArray3(255, 0, 255);
        return RecordCache.makeBitmap(pixels, palette, width, height, transparent);
    }

    public static TextLayout loadRowFont(int variant) {
        ResourceSlot handle = RecordCache.getResources().resolveNode(1081377, (short) 11, 0);
        int index = 11;
        switch (variant) {
            case 0:
                index = 11;
                break;
            case 1:
                index = 12;
        }

        TextLayout font = (TextLayout) handle.model.getValue(index);
        RecordCache.releaseHandle(handle);
        return font;
    }

    public static void quitApp() {
        Hotbar camera = state.camera;
        if (!camera.visible3) {
            Widget parent = camera.handler;
            if (parent != null) {
                parent.dispatchEvent(parent, -109, -1);
            }

            camera.visible3 = true;
        }

        GameMidlet midlet = GameGlobals.midlet;
        midlet.destroyed = true;
        session.onTick();
        getMenu().release();
        Runtime.getRuntime().gc();
        midlet.notifyDestroyed();
    }

    public static int writeStringUtf16(String str, byte[] output, int offset) {
        int length = str.length();

        for (int i = 0; i < length; ++i) {
            char c = str.charAt(i);

            output[offset++] = (byte) (c >>> 8);
            output[offset++] = (byte) c;
        }

        return offset;
    }

    public static int getPaletteSize(byte theme) {
        int size = 0;
        switch (theme) {
            case 0:
                size = 273;
                break;
            case 1:
                size = 228;
                break;
            case 2:
                size = 230;
                break;
            case 3:
                size = 273;
                break;
            case 4:
                size = 230;
                break;
            case 5:
                size = 273;
        }

        return size;
    }

    public static boolean canOpenRecordStore(NullTermString name) {
        RecordStore store = null;

        boolean ok;
        try {
            String storeName = RecordCache.toJavaString(name);
            store = RecordStore.openRecordStore(storeName, false);
            ok = true;
        } catch (Exception e) {
            ok = false;
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            ok = false;
        }

        return ok;
    }

    public static final short readBigEndianShort(ByteReader in) {
        byte[] bytes = new byte[2];
        in.transfer(bytes, bytes.length);
        return (short) ((bytes[0] & 255) << 8 | bytes[1] & 255);
    }

    public static void setTableValue(IntCache cache, int idx, int value) {
        cache.values[idx * 3] = value;
    }

    public static short randomBelowShort(short limit) {
        short result = 0;
        if (limit == 0) {
            result = 0;
        } else {
            int rand = RecordCache.nextRandom(true);
            result = (short) (result + rand % (limit + 1));
        }

        return result;
    }

    public static ImageResource readImageWithAlpha(ByteReader in, byte[] palette) {
        short width = (short) RecordCache.readInt(in);
        short height = (short) RecordCache.readInt(in);
        byte[] pixels = RecordCache.readBytes(in, width, height);
        short[] transparent = RecordCache.newShortArray3(255, 0, 255);
        return RecordCache.makeBitmap(pixels, palette, width, height, transparent);
    }

    public static void clearPageCache() {
        pageBytes[groupSlot[12]] = null;
        pageShorts[groupSlot[12]] = null;
    }

    public static int randomBelow(int limit) {
        int result = 0;
        if (limit == 0) {
            result = 0;
        } else {
            int rand = RecordCache.nextRandom(false);
            ++limit;
            result += rand % limit;
        }

        return result;
    }

    public static int getTableValue(IntCache cache, int idx) {
        return cache.values[idx * 3];
    }

    public static VolumeControl2 getMenu() {
        if (state.inventory == null) {
            state.inventory = new VolumeControl2();
        }

        return state.inventory;
    }

    public static int toDirectionIndex(int direction) {
        switch (direction) {
            case -1:
                return 0;
            case 0:
            case 7:
                return 4;
            case 1:
            case 6:
                return 3;
            case 2:
            case 5:
                return 2;
            case 3:
            case 4:
                return 1;
            default:
                return 0;
        }
    }

    public static boolean isHandleValid(ResourceSlot handle) {
        return handle != null && handle.isLoaded();
    }

    public static ChannelController getStage() {
        return ((GameMain) state.camera).menuState;
    }

    public static SaveCodec getEngine() {
        return ((GameMain) state.camera).cursorState;
    }

    public static int passThrough(int value) {
        return value;
    }

}
