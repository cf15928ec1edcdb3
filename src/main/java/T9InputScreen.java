/**
 * Text-entry menu with a nine-cell keypad menu and an input field, both built in layoutAll from
 * the keypad resource and the menu's own assets. Keys that map to a cell select it on press and
 * deselect it on release; while state2 is 2, presses and releases also reach the input field as
 * events -119 and -121. Confirming non-empty text appends it to firstField, stores it with
 * secondField and under pendingKey, and moves state2 to 3, where the keypad hides. onExit undoes
 * the setup: it clears the keys, releases the resource and detaches the keypad and its children.
 */
public final class T9InputScreen extends ListMenu {
    private Cannon keypad;
    public KeyRepeatSprite inputField;
    public NullTermString firstField;
    public NullTermString secondField;
    public short pendingKey = -1;
    private ResourceSlot inputSource;
    private BattleScreen keypadMenu;
    public int pressedKey = -1;

    public T9InputScreen(int id) {
        super(id);
        startTimer(id, 0, 0);
    }

    public final void onEnter() {
        // The keypad resource is taken before the base enter, whose layout builds the keypad.
        inputSource = RecordCache.getResources()
                              .resolveNode(360459, (short) 11,
                                             0);
        super.onEnter();
    }

    public final boolean isEnabled() {
        // Enabled only while the keypad resource handle is valid and the base menu is enabled.
        return GameGlobals.isHandleValid(inputSource)
            && super.isEnabled();
    }

    public final void onExit() {
        // clearKeys runs first and disposes the keypad menu; the resource handle is then released
        // once and set to null, so a second onExit skips the release.
        clearKeys();
        if (inputSource != null) {
            RecordCache.releaseHandle(inputSource);
            inputSource = null;
        }
        if (keypad != null) {
            // Children are detached from the last index down, so removing one doesn't shift the
            // ones still to visit.
            for (int child = keypad.countChildren() - 1; child >= 0; child--)
                keypad.getChild(child).setParent(null);
            keypad.setParent(null);
            inputField = null;
        }
        firstField = null;
        secondField = null;
        pendingKey = -1;
        super.onExit();
    }

    public final void resetState() {
        clearKeys();
        super.resetState();
        ((GameMain) GameGlobals.state.camera)
            .soundPlayer.setTransition(1);
        RecordCache.getRootView().view.rightBar.applyState
            (2, -22);
        RecordCache.getRootView().view.leftBar.applyState(-1, -1);
    }

    public final int getKind() {
        return 7;
    }

    public final boolean isKeyHeld(int key) {
        boolean handled = false;
        NullTermString text
            = new NullTermString(inputField.display.getDisplayText());
        if (state2 == 2) {
            // Confirming needs state2 2, key 1 or -1 and non-empty text; if closing is set, one
            // confirm is skipped and closing is cleared.
            if ((key == 1 || key == -1)
                && RecordCache.cStringLength(text.bytes) > 0) {
                if (!closing) {
                    handled = true;
                    // firstField must already hold the appended text before both stores read it;
                    // state2 3 then hides the keypad on the next tick.
                    firstField.append(text);
                    PlayerState player = RecordCache.getRootView();
                    player.cache.insertRecordPair(secondField,
                                                  firstField);
                    player.cache.putRecord(pendingKey, (short) 4004,
                                           firstField);
                    arrangeContents();
                    state2 = 3;
                }
                closing = false;
            }
            // Key 2 sends a -121 event with 6 to the field, yet the method still returns false for
            // it.
            if (key == 2)
                inputField.handleDefaultEvent(inputField, -121,
                                              6);
        }
        return handled;
    }

    public final boolean handleKeyUp(int key) {
        boolean handled = false;
        // actionToKey gives -1 for keys that have no keypad cell.
        short cell = RecordCache.actionToKey(key);
        if (cell != -1) {
            keypadMenu.deselectCell(cell, (short) 0);
            handled = true;
        }
        // In state2 2 the result comes from the input field alone, overwriting any cell match; a
        // handled release clears pressedKey, and otherwise the base handler is tried.
        if (state2 == 2)
            handled = (inputField != null
                       && inputField.handleDefaultEvent(inputField, -121,
                                                        RecordCache.normalizeKey(key)));
        if (handled)
            pressedKey = -1;
        return handled || super.handleKeyUp(key);
    }

    public final boolean handleKey(int key) {
        boolean handled = false;
        short cell = RecordCache.actionToKey(key);
        // The cell is selected even outside state2 2, but only the input field's result counts as
        // handled, and only then is the key kept in pressedKey.
        if (cell != -1)
            keypadMenu.selectCell(cell, (short) 1);
        if (state2 == 2) {
            handled = (inputField != null
                       && inputField.handleDefaultEvent(inputField, -119,
                                                        RecordCache.normalizeKey(key)));
            if (handled)
                pressedKey = key;
        }
        // The closing flag set here is consumed later by the confirm branch of isKeyHeld.
        if (state2 != 2)
            closing = true;
        return handled;
    }

    public final void setTitle(NullTermString title) {
        WrappedText field = background;
        NullTermString upper = new NullTermString(title);
        upper.toUpperCase();
        TextLayout font = loadIcon(0);
        RecordCache.setupItem(field, upper, font,
                                     field.parent, true, (short) 166);
        field.setPosition((short) 30, (short) 20);
    }

    public final void onTick(int time, int delta) {
        if (state2 == 2) {
            // In state2 2 the keypad and input field are shown only while this menu is visible;
            // state2 3 hides the keypad.
            if (isVisible()) {
                keypad.setVisible(true);
                inputField.updateVisibility(true);
                new NullTermString(inputField.display.getDisplayText());
            }
        } else if (state2 == 3)
            keypad.setVisible(false);
        super.onTick(time, delta);
    }

    public final boolean canSwipe() {
        return false;
    }

    public final void onSwipeEnd() {
    }

    public final void beginSwipe() {
        super.beginSwipe();
        RecordCache.getRootView().view.leftBar.applyState(4,
                                                                 -1);
    }

    public final void layoutAll() {
        // inputSource must already be resolved by onEnter, since the keypad menu loads from its
        // model; the base layout runs before any of this.
        super.layoutAll();
        keypadMenu = new BattleScreen();
        keypadMenu.load(inputSource.model);
        keypadMenu.setParent(this);
        keypadMenu.setVisible(true);
        SerialObject assets = handle2.model;
        keypad = (Cannon) assets.getValue(7);
        keypad.setParent(frameList);
        // The keypad sits below the title at getTopMargin, and its height is then passed to
        // updateHeight.
        keypad.setPosition(keypad.left, getTopMargin());
        Widget inputTemplate
	    = (GradientRecord) assets.getValue(10);
        updateHeight(keypad.height);
        RecordCache.layoutGrid(keypad,
                                       ((SpriteFrames)
                                        handle2.model.getValue(8)),
                                       (short) 0, (short) 0, keypad.width,
                                       keypad.height);
        SerialObject layoutAssets = handle2.model;
        ImageLoader imageLoader = (ImageLoader) layoutAssets.getValue(9);
        // selectedIndex 2 picks image 18 and any other value picks 17, in the same way the title
        // and background getters choose 16 or 15 and 12 or 11.
        int imageIndex = (selectedIndex == 2 ? 18 : 17);
        byte[] imageData = (byte[]) layoutAssets.getValue(imageIndex);
        imageLoader.applyData(imageLoader.sprite, imageData);
        // Any earlier input field is detached before a new one is built in its place.
        if (inputField != null) {
            inputField.setParent(null);
            inputField = null;
        }
        inputField
	    = new KeyRepeatSprite(keypad, loadIcon(2),
					    firstField, keypad.width,
					    inputTemplate.height);
        // Centers the field vertically: a keypad 60 high and a field 20 high give y 20.
        inputField.setPosition(inputField.left,
                               (short) ((keypad.height - inputField.height)
                                        / 2));
        inputField.layer = 8;
        inputField.attach(inputTemplate);
        inputField.excludeChar((byte) 64);
        // The keypad gets the new field as its target and starts hidden until onTick shows it in
        // state2 2.
        keypad.target = inputField;
        keypad.setVisible(false);
        RecordCache.getSlots()[23].onRelease();
        ((GameMain) GameGlobals.state.camera)
            .soundPlayer.setTransition(3);
        inputField.excludeChar((byte) 49);
        inputField.excludeChar((byte) 48);
        inputField.addChar((byte) 48);
        inputField.addChar((byte) 49);
        // Labels go into cells 0 to 8, the same nine cells that clearKeys walks.
        addKey((short) 0, new NullTermString("0"));
        addKey((short) 1, new NullTermString("ABC"));
        addKey((short) 2, new NullTermString("DEF"));
        addKey((short) 3, new NullTermString("GHI"));
        addKey((short) 4, new NullTermString("JKL"));
        addKey((short) 5, new NullTermString("MNO"));
        addKey((short) 6, new NullTermString("PQRS"));
        addKey((short) 7, new NullTermString("TUV"));
        addKey((short) 8, new NullTermString("WXYZ"));
    }

    public final void stopMusic() {
        RecordCache.getRootView().view.moveToFront();
        RecordCache.getRootView().requestState((byte) 4, -1);
        RecordCache.getSlots()[23].onReset();
    }

    public final short getTopMargin() {
        // Example: a background 16 high gives a top margin of 25 + 16 + 9 = 50.
        return (short) (25 + background.height + 9);
    }

    public final short getBottomY() {
        // The bottom y falls as contentHeight grows; a contentHeight of 40 gives 125.
        return (short) (165 - contentHeight);
    }

    public final int getTitleImageIndex() {
        return selectedIndex == 2 ? 16 : 15;
    }

    public final int getBgImageIndex() {
        return selectedIndex == 2 ? 12 : 11;
    }

    private void addKey(short index, NullTermString label) {
        // The label width is the cell width minus lookupWidth for that index, and its y comes from
        // tileIndex.
        Sprite cell = keypadMenu.cells[index];
        Widget item
	    = RecordCache.createItem(label, loadIcon(2),
						  cell, true, (byte) 1,
						  (short) (cell.width
							   - (RecordCache.lookupWidth
							      (index))));
        short x = 0;
        // Keys in the left column are shifted right.
        if (index == 0 || index == 3 || index == 6)
            x = (short) RecordCache.lookupWidth(index);
        item.setPosition(x,
                         (short) RecordCache.tileIndex(index));
    }

    private void clearKeys() {
        // The first child of each of the nine cells is detached before the menu is disposed; the
        // null check turns repeat calls into no-ops.
        if (keypadMenu != null) {
            for (int cell = 0; cell < 9; cell++)
                ((WrappedText) keypadMenu.cells[cell]
                 .getChild(0)).setParent(null);
            keypadMenu.dispose();
            keypadMenu = null;
        }
    }
}
