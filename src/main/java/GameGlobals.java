import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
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
    public static byte[] pageFlags;
    public static byte[] pageState;
    public static byte pageMode;
    public static short[][] palette;
    public static short[] bufferA;
    public static short[] bufferB;
    public static short[] bufferC;
    public static byte[] levelData;
    public static byte[] levelFlags;
    public static int counter;
    public static String[] levelNames;
    public static byte[] saveBuffer;
    public static byte currentLevel = 0;
    public static byte[] tempBuffer = new byte[2];
    public static boolean loading = false;
    public static short tileSize;
    public static boolean running = true;
    public static GameMidlet midletHost;
    public static boolean ready = true;
    public static Hotbar hotbar;
    public static int frameCounter = 1;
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

    public static void arrangeRow(SelectionList row, int select) {
        Sprite label = (Sprite) row.getChild(0);
        Sprite col = (Sprite) row.getChild(1);
        Cannon leftCannon = (Cannon) col.getChild(0);
        Cannon rightCannon = (Cannon) col.getChild(1);
        col.setVisible(false);
        col.setSize((short) 0, (short) 0);
        short itemWidth = row.width;
        short rowHeight = row.height;
        int availableHeight = rowHeight;
        short cannonHeight = col.height;
        row.upButton = rightCannon;
        row.downButton = leftCannon;
        row.container = label;
        int itemCount = row.count;
        int totalHeight = 0;

        for (int index = 0; index < itemCount; ++index) {
            totalHeight += row.children[index].height;
        }

        short itemHeight = row.children[0].height;
        int expectedTotalHeight = 0 + itemHeight * itemCount;
        boolean needsScrolling = totalHeight > availableHeight;
        if (needsScrolling) {
            availableHeight -= cannonHeight;
            // all items equally tall: round the visible area to whole items
            if (totalHeight == expectedTotalHeight) {
                int roundedHeight = itemHeight * (availableHeight / itemHeight);
                if (availableHeight - roundedHeight >= itemHeight) {
                    availableHeight = roundedHeight + itemHeight;
                } else {
                    availableHeight = roundedHeight;
                }
            }

            col.setPosition(col.left, (short) (rowHeight - cannonHeight));
        }

        label.setPosition((short) 0, (short) 0);
        label.setSize(itemWidth, (short) availableHeight);
        int itemTop = 0;

        for (int index = 0; index < itemCount; ++index) {
            Widget item = row.children[index];
            item.setPosition(item.left, (short) itemTop);
            item.setParent(label);
            itemTop += item.height;
        }

        row.arrange();
        int triggerCount = row.count;
        int triggerTop = 0;

        for (int index = 0; index < triggerCount; ++index) {
            Cannon trigger = row.getItem(index);
            short triggerX = 14;
            if (trigger.layer == 1) {
                if (index % 2 != 0) {
                    triggerX = 24;
                }
            } else {
                triggerX = trigger.left;
            }

            trigger.setPosition(triggerX, (short) triggerTop);
            triggerTop += trigger.height;
            if (trigger.layer == 1) {
                bindCell(trigger, ((WrappedText) trigger.getChild(0)).getDisplayText(), trigger.power);
                RecordCache.relayoutRow(trigger.layer, trigger);
            }
        }

        row.arrange();
        row.setSelected(select, false);
    }

    public static final void packCodeBits(int col, int rowIndex, int[] totals, short[] state) {
        short shift = 0;

        for (int val = rowIndex; val < -32768 || val >= 32768; val >>= 1) {
            ++shift;
        }

        int col2;
        if (shift > state[4]) {
            for (col2 = 0; col2 < state[0]; ++col2) {
                state[8 + col2] = ((short) (state[8 + col2] >> shift - state[4]));
            }

            state[6] = ((short) (state[6] >> shift - state[4]));
            state[4] = shift;
        }

        col2 = 8 + state[0];
        state[8 + col] = ((short) (rowIndex >> state[4 + 0]));

        int idx2;
        for (idx2 = 0; idx2 < state[1]; ++idx2) {
            totals[idx2] = (totals[idx2] >> -state[3 + 0]);
        }

        idx2 = state[2];
        int bitIndex = col * (idx2 * state[1]);
        if (idx2 > 1) {
            bitIndex = (bitIndex >> 1) + col2;
        }

        for (int idx = 0; idx < state[1]; ++idx) {
            int value = totals[idx];
            if (idx2 == 2) {
                state[bitIndex] = ((short) value);
            } else {
                int wordIndex = col2 + (bitIndex >> 1);
                state[wordIndex] = ((short) (state[wordIndex] & 255 << ((bitIndex & 1) << 3) | (value & 255) << ((~bitIndex & 1) << 3)));
            }

            ++bitIndex;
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
                            switch (((Canvas) display).getGameAction(keyCode)) {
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

        int tmp;
        try {
            tmp = stream.read();
        } catch (IOException e) {
            tmp = -1;
        }

        while (tmp != -1) {
            byte b = (byte) tmp;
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
                tmp = stream.read();
            } catch (IOException e) {
                tmp = -1;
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
        openReplace.appendBytes((new NullTermString("1")).bytes);
        openReplace.appendBytes((new NullTermString(">")).bytes);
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

    public static void insertItem(Channel col, Widget item, int idx) {
        item.setVisible(true);
        int col1 = col.count++;

        int i;
        for (i = col1; i > idx; --i) {
            col.children[i] = col.children[i - 1];
            col.children[i].setPosition((short) 0, (short) (i * item.height));
        }

        item.setPosition((short) 0, (short) (idx * item.height));
        col.children[idx] = item;
        col.updateScrollButtons();
    }

    public static boolean selectLevel(int level) {
        int previous = GameGlobals.currentLevel;
        if (GameGlobals.levelNames != null && level >= 0 && level < levelNames.length) {
            GameGlobals.currentLevel = ((byte) level);
        }

        if (GameGlobals.currentLevel != previous) {
            loading = true;

            int i;
            for (i = 1; i < pageFlags.length; ++i) {
                if (RecordCache.isCached(i) && (pageState[i] & 64) == 0) {
                    RecordCache.loadResource(i);
                }
            }

            loading = false;
            if (levelFlags[currentLevel] != levelFlags[previous] && levelFlags[currentLevel] > 1) {
                RecordCache.loadCharMap(levelFlags[currentLevel]);
            }
        }

        return GameGlobals.currentLevel == level;
    }

    public static short[] slotRect(Widget item, short slot) {
        Widget widget = RecordCache.getRootView().session.battle.hud.cells[slot];
        int cornerX = RecordCache.tileIndex(slot);
        boolean leftAlign = slot == 0 || slot == 3 || slot == 6;
        short layerX = leftAlign ? (short) (widget.width - item.width) : 0;
        int centerY = cornerX - item.height / 2;
        return RecordCache.newShortPair(layerX, (short) centerY);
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

    public static void bindCell(Cannon col, NullTermString str, int count) {
        col.power = (short) count;
        Widget sublayer1 = new Sprite(col);
        Widget sublayer2 = new Sprite(col);
        ScrollingLayer label = new ScrollingLayer();
        WrappedText text = new WrappedText();
        text.updateVisibility(false);
        text.setText(new NullTermString(str), true);
        text.setParent(label);
        label.setParent(col);
        label.bringToFront();
        sublayer1.bringToFront();
        sublayer2.bringToFront();
        col.setVisible(false);
    }

    public static short[] getSlotBounds(Widget item, short slot) {
        int ordinal = RecordCache.lookupWidth(slot);
        short slotWidth = RecordCache.getRootView().session.battle.hud.cells[slot].width;
        int width = ordinal;
        if (ordinal < 0) {
            width = -ordinal;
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

    public static void attachCell(Cannon layer0, Widget layer1, int id, int layer) {
        layer0.layer = ((byte) layer);
        layer0.power = ((short) id);
        layer1.setParent(layer0);
        layer0.updateVisibility(true);
        layer0.setSize(layer1.width, layer1.height);
    }

    public static TextLayout loadMenuIcon(int state) {
        ResourceSlot handle = RecordCache.getResources().resolveNode(1081377, (short) 11, 0);
        int index = 15;
        switch (state) {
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

        TextLayout image = (TextLayout) handle.model.getValue(index);
        RecordCache.releaseHandle(handle);
        return image;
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
        byte[] bitmap = RecordCache.readBytes(in, width, height);
        byte[] mask = new byte[RecordCache.readInt(in)];
        in.transfer(mask, mask.length);
        short[] transcolors = RecordCache.newShortArray3(255, 0, 255);
        return RecordCache.makeBitmap(bitmap, mask, width, height, transcolors);
    }

    public static TextLayout loadStatusIcon(int state) {
        ResourceSlot handle = RecordCache.getResources().resolveNode(1081377, (short) 11, 0);
        int index = 11;
        switch (state) {
            case 0:
                index = 11;
                break;
            case 1:
                index = 12;
        }

        TextLayout image = (TextLayout) handle.model.getValue(index);
        RecordCache.releaseHandle(handle);
        return image;
    }

    public static void quitApp() {
        Hotbar reactor = state.camera;
        if (!reactor.visible3) {
            Widget parent;
            if ((parent = reactor.handler) != null) {
                parent.dispatchEvent(parent, -109, -1);
            }

            reactor.visible3 = true;
        }

        GameMidlet midlet = GameGlobals.midlet;
        midlet.destroyed = true;
        session.onTick();
        getMenu().release();
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        ((MIDlet) midlet).notifyDestroyed();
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
        int loc4 = 0;
        switch (theme) {
            case 0:
                loc4 = 273;
                break;
            case 1:
                loc4 = 228;
                break;
            case 2:
                loc4 = 230;
                break;
            case 3:
                loc4 = 273;
                break;
            case 4:
                loc4 = 230;
                break;
            case 5:
                loc4 = 273;
        }

        return loc4;
    }

    public static boolean canOpenRecordStore(NullTermString name) {
        RecordStore handle = null;

        boolean ok;
        try {
            String savename = RecordCache.toJavaString(name);
            handle = RecordStore.openRecordStore(savename, false);
            ok = true;
        } catch (Exception e) {
            ok = false;
        }

        try {
            if (handle != null) {
                handle.closeRecordStore();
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
        int outerIndex = idx * 3;
        cache.values[outerIndex + 0] = value;
    }

    public static short randomBelowShort(short p_limit) {
        short returnvalue = 0;
        if (p_limit == 0) {
            returnvalue = 0;
        } else {
            int rand = RecordCache.nextRandom(true);
            returnvalue = ((short) (returnvalue + rand % (p_limit + 1)));
        }

        return returnvalue;
    }

    public static ImageResource readImageWithAlpha(ByteReader in, byte[] mask) {
        short width = (short) RecordCache.readInt(in);
        short height = (short) RecordCache.readInt(in);
        byte[] bitmap = RecordCache.readBytes(in, width, height);
        short[] transcolors = RecordCache.newShortArray3(255, 0, 255);
        return RecordCache.makeBitmap(bitmap, mask, width, height, transcolors);
    }

    public static void clearPageCache() {
        pageBytes[pageFlags[12]] = null;
        pageShorts[pageFlags[12]] = null;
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
        int outerIndex = idx * 3;
        return cache.values[outerIndex];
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
