/**
 * Shows a vertical list of up to 10 options under a paged title text, with up and down arrow
 * buttons. `addOption` builds each option as a button holding a background and a label.
 * `layoutOptions` stacks the options, highlights the one at `cursor`, and scrolls the clipped
 * panel so the cursor stays visible. Keys 61 and 62 move the cursor, -1 cancels, and 65 or above
 * picks an option directly. `cancelMenu` closes the list, and `stopMusic` sends the chosen
 * option's cost to the root view. `setTitle` must run before `layoutAll`, because layout reads
 * `textView`.
 */
public class MenuScreen3 extends ElementType0
{
    /**
     * Both arrays hold 10 entries, so addOption may run at most 10 times between calls to
     * clearOptions.
     */
    public Cannon[] options;
    /**
     * The value at the cursor is what stopMusic passes to requestState with state 3.
     */
    public short[] optionCosts;
    private int optionCount;
    public int cursor;
    private GradientRecord frame;
    private AnimatedTile scrollDown;
    private AnimatedTile cursorTile;
    private Cannon leftButton;
    private Cannon rightButton;
    /**
     * listPanel clips its contents; contentPanel is moved up inside it to scroll the options.
     */
    private Sprite listPanel;
    private Sprite contentPanel;
    private PagedTextView textView;
    
    public MenuScreen3(final int id) {
        super(id);
        this.options = null;
        this.optionCosts = null;
        this.frame = new GradientRecord();
        this.scrollDown = new AnimatedTile();
        this.cursorTile = new AnimatedTile();
        this.leftButton = new Cannon();
        this.rightButton = new Cannon();
        this.listPanel = new Sprite();
        this.contentPanel = new Sprite();
        this.options = new Cannon[10];
        this.optionCosts = new short[10];
        this.startTimer(id, 0, 0);
        for (int i = 0; i < 10; ++i) {
            this.options[i] = null;
            this.optionCosts[i] = 0;
        }
        // The hierarchy is frameList, then listPanel, then contentPanel, which holds frame and
        // every option.
        this.listPanel.clip = true;
        this.listPanel.setParent(this.frameList);
        this.contentPanel.setParent(this.listPanel);
        this.frame.setParent(this.contentPanel);
    }
    
    public void onExit() {
        this.options = null;
        this.optionCosts = null;
        if (this.scrollDown != null) {
            this.scrollDown.setParent(null);
            this.scrollDown = null;
        }
        if (this.cursorTile != null) {
            this.cursorTile.setParent(null);
            this.cursorTile = null;
        }
        if (this.leftButton != null) {
            this.leftButton.setParent(null);
            if (this.leftButton.countChildren() > 0) {
                this.leftButton.getChild(0).setParent(null);
            }
            this.leftButton = null;
        }
        if (this.rightButton != null) {
            this.rightButton.setParent(null);
            if (this.rightButton.countChildren() > 0) {
                this.rightButton.getChild(0).setParent(null);
            }
            this.rightButton = null;
        }
        super.onExit();
    }
    
    public void onTick(final int time, final int delta) {
        // While state2 is 1, the content is revealed once scrollPos passes 318.
        if (this.state2 == 1 && this.scrollPos > 318 && !this.contentPanel.visible) {
            this.setVisibleState(true);
        }
        super.onTick(time, delta);
    }
    
    public final boolean isKeyHeld(final int key) {
        boolean handled = false;
        if (this.state2 == 2) {
            // 62 and 61 are the powers given to the right and left buttons in layoutAll, so a
            // button press moves the cursor like a key.
            if (key == 62) {
                this.handleKey(2);
                handled = true;
            }
            if (key == 61) {
                this.handleKey(1);
                handled = true;
            }
            if (key == -1) {
                // closing swallows one cancel or pick that arrives after handleKey was called
                // outside state 2. It is cleared after that one use.
                if (!this.closing) {
                    this.cancelMenu();
                }
                this.closing = false;
                handled = true;
            }
            // addOption gives each option the power 65 plus its index, so key 67 selects option 2
            // and closes the menu.
            if (key >= 65) {
                if (!this.closing) {
                    this.cursor = key - 65;
                    this.cancelMenu();
                }
                this.closing = false;
                handled = true;
            }
        }
        return handled;
    }
    
    public final boolean handleEvent(final Widget widget, final int event, final int value) {
        boolean handled = false;
        switch (event) {
            // Any widget that sends event 4 is reported as handled, but only a matching option
            // moves the cursor.
            case 4: {
                for (int i = 0; i < this.optionCount; ++i) {
                    if (widget == this.options[i]) {
                        this.cursor = i;
                        this.layoutOptions();
                    }
                }
                handled = true;
                break;
            }
        }
        return handled || super.handleEvent(widget, event, value);
    }
    
    public final void setTitle(final NullTermString text) {
        // The view comes from the image cache under kind 34 and is parented to frameList before
        // its text is set.
        this.textView = (PagedTextView)((GameMain)GameGlobals.state.camera).imageCache.acquire(34, 1081377, 0, 0);
        this.textView.setParent(this.frameList);
        this.textView.mode = 0;
        this.textView.setContent(text, (short)230, 2);
    }
    
    public final boolean handleKey(final int direction) {
        boolean handled = false;
        if (this.state2 == 2) {
            // Direction 1 moves up and stops at 0; direction 2 moves down and stops at the last
            // option. With 3 options and the cursor at 2, down keeps 2.
            if (direction == 1) {
                handled = true;
                int previous = this.cursor - 1;
                if (previous <= 0) {
                    previous = 0;
                }
                this.cursor = previous;
            }
            else if (direction == 2) {
                handled = true;
                final int last = this.optionCount - 1;
                int next = this.cursor + 1;
                if (last < next) {
                    next = last;
                }
                this.cursor = next;
            }
            if (handled) {
                this.layoutOptions();
            }
        }
        if (this.state2 != 2) {
            this.closing = true;
        }
        return handled;
    }
    
    public int getKind() {
        return 3;
    }
    
    /**
     * The arrow buttons go to layer 9 while the screen is visible and to layer 0 otherwise;
     * palettes are reapplied only when visible.
     */
    public final void updateVisibility(final boolean visible) {
        super.updateVisibility(visible);
        final boolean focused = this.isVisible();
        if (this.leftButton != null && this.rightButton != null) {
            this.leftButton.layer = (byte)(focused ? 9 : 0);
            this.rightButton.layer = (byte)(focused ? 9 : 0);
        }
        if (focused) {
            RecordCache.applyPalettes(this.selectedIndex != 2);
        }
    }
    
    public final void addOption(final NullTermString text, final int cost) {
        this.options[this.optionCount] = new Cannon();
        this.options[this.optionCount].layer = 15;
        this.options[this.optionCount].updateVisibility(true);
        // The power 65 plus the index is the key code that isKeyHeld maps back to this option.
        this.options[this.optionCount].power = (short)(65 + this.optionCount);
        this.optionCosts[this.optionCount] = (short)cost;
        final GradientRecord background = new GradientRecord();
        background.setParent(this.options[this.optionCount]);
        background.setRgb(RecordCache.newShortArray3(255, 250, 242));
        final TextLayout font = this.loadIcon(2);
        final Widget label = RecordCache.createItem(new NullTermString(text), font, this.options[this.optionCount], true, (byte)0, (short)203);
        // The background is 9 wider and 27 taller than the label, so an 80x14 label gives an 89x41
        // option with the label at y (41-14)/2 = 13.
        background.setSize((short)(label.width + 9), (short)(label.height + 27));
        this.options[this.optionCount].setSize(background.width, background.height);
        label.setPosition((short)9, (short)((this.options[this.optionCount].height - label.height) / 2));
        this.options[this.optionCount].setParent(this.contentPanel);
        ++this.optionCount;
    }
    
    public final boolean isOverLimit() {
        return super.isOverLimit() && this.contentPanel.visible;
    }
    
    public final boolean canSwipe() {
        return false;
    }
    
    public final void onSwipeEnd() {
    }
    
    public void layoutAll() {
        super.layoutAll();
        final SerialObject serial = this.handle2.model;
        final Sprite buttonRow = new Sprite();
        // Each arrow button gets its tile only once, from model value 7 or 9, with power 61 or 62
        // matching the up and down keys.
        if (this.leftButton.countChildren() == 0) {
            final AnimatedTile tile = new AnimatedTile();
            tile.frame = (SpriteFrames)serial.getValue(7);
            tile.setFrame(tile.frameIndex);
            tile.setFrame(0);
            tile.setParent(this.leftButton);
            this.leftButton.setSize(tile.width, tile.height);
            this.leftButton.updateVisibility(true);
            this.leftButton.power = 61;
            this.leftButton.layer = 9;
        }
        if (this.rightButton.countChildren() == 0) {
            final AnimatedTile tile2 = new AnimatedTile();
            tile2.frame = (SpriteFrames)serial.getValue(9);
            tile2.setFrame(tile2.frameIndex);
            tile2.setFrame(0);
            tile2.setParent(this.rightButton);
            this.rightButton.setSize(tile2.width, tile2.height);
            this.rightButton.updateVisibility(true);
            this.rightButton.power = 62;
            this.rightButton.layer = 9;
        }
        // The popup is created once and wired to both arrow buttons.
        if (this.popup == null) {
            this.popup = new ChoiceDialog();
            this.popup.setParent(this);
            this.popup.setup(this, this.leftButton, this.rightButton);
            this.popup.setVisible(false);
        }
        int row;
        // selectedIndex 2 uses image row 22; every other value uses row 21.
        switch (this.selectedIndex) {
            case 2: {
                row = 22;
                break;
            }
            default: {
                row = 21;
                break;
            }
        }
        this.applyImage(row, 6);
        RecordCache.applyPalettes(this.selectedIndex != 2);
        final SpriteFrames frames = (SpriteFrames)serial.getValue(5);
        this.cursorTile.frame = frames;
        this.cursorTile.setFrame(this.cursorTile.frameIndex);
        this.cursorTile.setFrame(0);
        this.textView.layoutText(true, (short)106, (this.selectedIndex == 2) ? 4 : 3);
        this.textView.setPosition((short)0, (short)11);
        final Sprite footer = this.backList;
        final TextLayout font = this.loadIcon(0);
        // The threshold is twice data[1] minus data[2]. Title text taller than that gets the
        // scrollDown tile in the footer, which grows to cover it. Otherwise the footer is sized to
        // reach the bottom of its third child.
        final int lineHeight = ((TileLookup)font.font).data[1] << 1;
        final byte descent = ((TileLookup)font.font).data[2];
        if (this.textView.height > lineHeight - descent) {
            final SpriteFrames cursorFrames = this.getCursorTile();
            this.scrollDown.setParent(footer);
            this.scrollDown.setVisible(true);
            this.scrollDown.frame = cursorFrames;
            this.scrollDown.setFrame(this.scrollDown.frameIndex);
            this.scrollDown.setFrame(3);
            this.scrollDown.disable();
            // scrollDown starts at y 47 and reaches 2 below the bottom of the title text.
            this.scrollDown.setSize((short)(111 + cursorFrames.getCornerX(2) + cursorFrames.getCornerX(0)), (short)(this.textView.top + this.textView.height - 47 + 2));
            this.scrollDown.setPosition((short)0, (short)47);
            footer.setSize(footer.width, (short)(this.scrollDown.top + this.scrollDown.height));
        }
        else {
            this.scrollDown.setParent(null);
            this.scrollDown.setVisible(false);
            footer.setSize(footer.width, (short)(footer.getChild(2).height + footer.getChild(2).top));
        }
        // A new buttonRow is created on every layoutAll, and both buttons are moved into it.
        this.leftButton.setParent(buttonRow);
        this.rightButton.setParent(buttonRow);
        this.layoutOptions();
        // updateHeight reads listPanel after layoutOptions has sized it.
        this.updateHeight(this.listPanel.height);
        this.cursorTile.setParent(this.frameList);
        buttonRow.setParent(this.frameList);
        // The sizing is applied, then the panel is hidden and collapsed to 0x0. positionCursors
        // still reads buttonRow.height, so it sees the collapsed size.
        buttonRow.setSize(this.frameList.width, this.leftButton.height);
        buttonRow.setVisible(false);
        buttonRow.setSize((short)0, (short)0);
        this.positionCursors();
        this.setVisibleState(false);
        RecordCache.getSlots()[23].onRelease();
    }
    
    /**
     * The title view is reset and dropped, so setTitle must run again before the next layout.
     */
    public void resetState() {
        if (this.textView != null) {
            this.textView.resetState();
            this.textView = null;
        }
        this.cursor = 0;
        super.resetState();
    }
    
    public final void clearOptions() {
        // All 10 slots are scanned, not just optionCount, and the count is reset to 0 at the end.
        for (int i = 0; i < 10; ++i) {
            if (this.options[i] != null) {
                for (int j = 0; j < this.options[i].countChildren(); ++j) {
                    this.options[i].getChild(j).setParent(null);
                }
                this.options[i].setParent(null);
                this.options[i] = null;
            }
        }
        this.optionCount = 0;
    }
    
    /**
     * The title view is made visible, marked dirty, registered and cleared, so it redraws from
     * empty.
     */
    public void beginSwipe() {
        super.beginSwipe();
        this.positionCursors();
        final PagedTextView textView = this.textView;
        textView.setVisible(true);
        textView.dirty = true;
        textView.accumulated = 0;
        textView.register();
        this.textView.clearLines();
        this.popup.setVisible(true);
    }
    
    public void cancelMenu() {
        GameGlobals.state.hud.clear();
        this.clearOptions();
        this.arrangeContents();
        // state2 3 is the same closed state used by ChoiceScreen when its timer expires.
        this.state2 = 3;
        GameGlobals.state.hud.dirty = true;
    }
    
    public final short getOptionsTop() {
        return (short)(this.getBottomY() + this.backList.height - (this.scrollDown.visible ? this.scrollDown.height : 0) - ((this.header == null) ? 0 : this.header.height) - 2);
    }
    
    public final SpriteFrames getCursorTile() {
        return (SpriteFrames)this.handle2.model.getValue(4);
    }
    
    public final short getBottomY() {
        // base is the header height plus 8 minus the footer height, and top also subtracts
        // scrollDown when it is visible. With height 300 and contentHeight 20, the limit is 251,
        // capped to 238.
        final int base = ((this.header == null) ? 0 : this.header.height) + 8 - this.backList.height;
        final int top = base - (this.scrollDown.visible ? this.scrollDown.height : 0) - 2;
        // limit is height-29-contentHeight, capped at 238. The larger of limit and top is returned.
        int limit = this.height - 29 - this.contentHeight;
        if (238 < limit) {
            limit = 238;
        }
        int result = top;
        if (limit > top) {
            result = limit;
        }
        return (short)result;
    }
    
    public final short getListTop() {
        // The list starts below the title text, but never above y 47.
        int top = this.textView.top + this.textView.height;
        if (47 > top) {
            top = 47;
        }
        return (short)top;
    }
    
    public final short getGapTop() {
        return 8;
    }
    
    public final short getGapBottom() {
        return 35;
    }
    
    public final short getListWidth() {
        return 106;
    }
    
    public final void layoutOptions() {
        // The list panel sits 9 below getListTop, and the content is reset to the top before
        // restacking.
        final int listTop = this.getListTop() + 9;
        int offset = 1;
        this.listPanel.setPosition((short)0, (short)listTop);
        this.contentPanel.setPosition((short)0, (short)0);
        this.frame.setPosition((short)9, (short)0);
        for (int i = 0; i < this.optionCount; ++i) {
            final GradientRecord background = (GradientRecord)this.options[i].getChild(0);
            // The option at the cursor gets a highlight colour that depends on selectedIndex; the
            // others get the plain colour used in addOption.
            background.setRgb((this.cursor == i) ? ((this.selectedIndex == 2) ? RecordCache.newShortArray3(250, 235, 242) : RecordCache.newShortArray3(231, 235, 241)) : RecordCache.newShortArray3(255, 250, 242));
            final WrappedText label = (WrappedText)this.options[i].getChild(1);
            final TextLayout font = this.loadIcon((this.cursor == i) ? 4 : 2);
            label.setFont(font);
            // Options are stacked with 1-pixel gaps starting at 1; two 41-high options sit at 1
            // and 43 and leave offset at 85.
            this.options[i].setPosition((short)9, (short)offset);
            if (this.cursorTile != null && this.cursor == i) {
                this.cursorTile.setVisible(true);
                final Widget selected = this.options[this.cursor].getChild(1);
                // The cursor tile is centred on the label's glyph height, data[1] minus data[2]
                // minus 1, measured relative to frameList.
                this.cursorTile.setPosition((short)0, (short)(selected.top + this.options[i].getAbsoluteTop() - this.frameList.getAbsoluteTop() - (this.cursorTile.height - (((TileLookup)font.font).data[1] - ((TileLookup)font.font).data[2] - 1)) / 2));
            }
            offset += this.options[i].height + 1;
        }
        this.contentPanel.setSize(this.itemList.width, (short)offset);
        this.frame.setRgb((this.selectedIndex == 2) ? RecordCache.newShortArray3(231, 200, 207) : RecordCache.newShortArray3(190, 210, 243));
        this.frame.setSize((short)212, (short)offset);
        final int headerSpace = ((this.header == null) ? 0 : this.header.height) + 8 + 2;
        final short footerHeight = this.backList.height;
        final short scrollHeight = this.scrollDown.visible ? this.scrollDown.height : 0;
        final short headerTop = (short)(headerSpace - (footerHeight - scrollHeight));
        // If the full list plus the 35 and 8 gaps exceeds the space below the header, offset
        // shrinks to the space left. The content is then shifted up by the amount the cursor's
        // option overflows.
        if (headerTop + this.getListTop() + offset + 35 + 8 > this.height - 29 + 16) {
            offset = this.height - headerTop - this.getListTop() - 35 - 16;
            final int bottom = this.options[this.cursor].top + this.options[this.cursor].height;
            if (bottom > offset) {
                // scroll the content so the selected option stays inside the list
                this.contentPanel.setPosition((short)0, (short)(this.contentPanel.top - (bottom - offset)));
                final TextLayout font = this.loadIcon(4);
                final Widget selected = this.options[this.cursor].getChild(1);
                final int labelTop = selected.top + this.options[this.cursor].getAbsoluteTop() - this.frameList.getAbsoluteTop();
                final byte ascent = ((TileLookup)font.font).data[1];
                final byte descent = ((TileLookup)font.font).data[2];
                this.cursorTile.setPosition((short)0, (short)(labelTop - (this.cursorTile.height - (ascent - descent - 1)) / 2));
            }
        }
        // The clipped panel takes the possibly shrunk height, while contentPanel keeps the full
        // height; contentOverflows compares the two.
        this.listPanel.setSize(this.itemList.width, (short)offset);
        for (int j = 0; j < this.optionCount; ++j) {
            final Widget label = (WrappedText)this.options[j].getChild(1);
            // The 13 and 27 match the label inset from addOption; a label is hidden unless it lies
            // wholly inside the visible list.
            final int labelTop = this.options[j].top + this.contentPanel.top + 13;
            final int labelBottom = labelTop + this.options[j].height - 27;
            label.setVisible(labelTop >= 0 && labelBottom <= this.listPanel.height);
        }
        this.positionCursors();
    }
    
    public final void refreshLayout() {
        // The image index comes from getTitleImageIndex, with 23 as the second argument.
        this.applyImage(this.getTitleImageIndex(), 23);
    }
    
    public void arrangeContents() {
        super.arrangeContents();
        this.setVisibleState(false);
        if (this.textView != null) {
            this.textView.setVisible(false);
        }
    }
    
    public void stopMusic() {
        RecordCache.getRootView().requestState((byte)3, this.optionCosts[this.cursor]);
        RecordCache.getSlots()[23].onReset();
    }
    
    /**
     * The arrow buttons appear only when the options overflow the list. Event 5 then goes through
     * handleEvent, which passes it to the parent class.
     */
    private void setVisibleState(final boolean visible) {
        this.contentPanel.setVisible(visible);
        this.frame.setVisible(visible);
        this.cursorTile.setVisible(visible);
        this.leftButton.setVisible(visible && this.contentOverflows());
        this.rightButton.setVisible(visible && this.contentOverflows());
        this.handleEvent(null, 5, 0);
    }
    
    /**
     * buttonRow is anchored to the bottom of frameList, with the left button ending at the centre
     * and the right button starting there. At the first or last option, that side's button shows
     * frame 2 and is disabled.
     */
    private void positionCursors() {
        final Widget buttonRow = this.leftButton.parent;
        buttonRow.setPosition(buttonRow.left, (short)(this.frameList.height - buttonRow.height));
        this.leftButton.setPosition((short)(buttonRow.width / 2 - this.leftButton.width), (short)(buttonRow.height - this.leftButton.height));
        this.rightButton.setPosition((short)(buttonRow.width / 2), (short)(buttonRow.height - this.rightButton.height));
        final boolean canGoBack = this.cursor != 0;
        final boolean canGoOn = this.cursor != this.optionCount - 1;
        ((AnimatedTile)this.leftButton.getChild(0)).setFrame(canGoBack ? 0 : 2);
        ((AnimatedTile)this.rightButton.getChild(0)).setFrame(canGoOn ? 0 : 2);
        this.leftButton.updateVisibility(canGoBack);
        this.rightButton.updateVisibility(canGoOn);
    }
    
    private boolean contentOverflows() {
        return this.listPanel.height < this.contentPanel.height;
    }
}
