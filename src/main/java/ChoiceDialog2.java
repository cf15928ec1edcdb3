/**
 * Shows a horizontal chooser in which the items are laid out as equal-width slots along the footer
 * row, which sits inside a clipped header strip, and the footer shifts so the selected slot
 * appears centered. layoutAll must run first, because it creates the arrows and scroll bar and
 * sizes everything from items[0]. Keys 3 and 4 (and held keys 63 and 64, which match the arrows'
 * power values) move the selection. Each move recenters the footer and hides the arrow at either
 * end. A key -1, which onSwipeEnd sends, confirms the choice, and stopMusic passes the selected
 * index to the root view.
 */
public final class ChoiceDialog2 extends ListMenu {
    private Sprite header = new Sprite();
    public Sprite footer = new Sprite();
    /**
     * Number of entries in items that isEnabled, onExit and resetState walk; the slot layout
     * instead uses slotCount.
     */
    public int itemCount;
    /**
     * Upper bound for the selection (slotCount - 1) and the number of slot sprites that layoutAll
     * positions.
     */
    public int slotCount;
    public Sprite[] slots = null;
    public StageView[] items = null;
    /**
     * Index into items and the slot row; handleKey clamps it at 0 and at slotCount - 1.
     */
    private int selected;
    private Cannon upArrow;
    private Cannon downArrow;
    private AnimatedTile scrollBar;

    @Override
    public final boolean isEnabled() {
        // Starts false, so when itemCount is 0 the loop never runs and the method returns false
        // whatever the superclass reports.
        boolean ready = false;

        for(int i = 0; i < this.itemCount; ++i) {
            // A null entry counts as ready; the first enabled-false item stops the scan.
            ready = this.items[i] == null || this.items[i].isEnabled();
            if(!ready) {
                break;
            }
        }

        return ready && super.isEnabled();
    }

    @Override
    public final void onExit() {
        this.header.setParent(null);
        this.footer.setParent(null);
        if(this.items != null) {
            for(int i = 0; i < this.itemCount; ++i) {
                if(this.items[i] != null) {
                    // Each remaining item gets onResume before its reference is dropped.
                    this.items[i].onResume();
                    this.items[i] = null;
                }
            }

            this.items = null;
        }

        if(this.slots != null) {
            for(int i = 0; i < this.slotCount; ++i) {
                if(this.slots[i] != null) {
                    this.slots[i].setParent(null);
                    this.slots[i] = null;
                }
            }
        }

        this.slots = null;
        if(this.upArrow != null) {
            // Children are detached from the last index down, so the indices still to visit stay
            // valid as each child leaves the list.
            for(int i = this.upArrow.countChildren() - 1; i >= 0; --i) {
                this.upArrow.getChild(i).setParent(null);
            }

            this.upArrow.setParent(null);
            this.upArrow = null;
        }

        if(this.downArrow != null) {
            for(int i = this.downArrow.countChildren() - 1; i >= 0; --i) {
                this.downArrow.getChild(i).setParent(null);
            }

            this.downArrow.setParent(null);
            this.downArrow = null;
        }

        if(this.scrollBar != null) {
            this.scrollBar.setParent(null);
            this.scrollBar = null;
        }

        // The superclass cleans up last, after this class has detached its own widgets.
        super.onExit();
    }

    @Override
    public final boolean handleKey(int key) {
        boolean handled = false;
        // Keys move the selection only while state2 is 2.
        if(super.state2 == 2) {
            if(key == 3) {
                // Key 3 steps back, never below 0: selected 0 gives previous -1, so clamped stays
                // 0.
                int previous = this.selected - 1;
                int clamped = 0;
                if(previous > 0) {
                    clamped = previous;
                }

                this.selected = clamped;
                handled = true;
            } else if(key == 4) {
                // Key 4 steps forward, capped at slotCount - 1: with 4 slots and selected 3, next
                // is 4, which exceeds last 3, so it stays 3.
                int last = this.slotCount - 1;
                int next = this.selected + 1;
                if(last < next) {
                    next = last;
                }

                this.selected = next;
                handled = true;
            }

            // Recentering and arrow updates follow every handled key, including a clamped one that
            // left the selection unchanged.
            if(handled) {
                this.centerSlots();
                this.updateArrows();
            }
        }

        // A key arriving outside state 2 sets closing, and the next -1 in isKeyHeld then skips the
        // confirm.
        if(super.state2 != 2) {
            super.closing = true;
        }

        return handled;
    }

    @Override
    public final boolean isKeyHeld(int key) {
        boolean handled = false;
        if(super.state2 == 2) {
            // 63 and 64 are the power values given to the back and forward arrows in layoutAll, so
            // holding an arrow repeats keys 3 and 4.
            if(key == 63) {
                this.handleKey(3);
                handled = true;
            } else if(key == 64) {
                this.handleKey(4);
                handled = true;
            } else if(key == -1) {
                if(!super.closing) {
                    this.arrangeContents();
                    super.state2 = 3;
                    handled = true;
                }

                super.closing = false;
            }
        }

        return handled;
    }

    public ChoiceDialog2(int id) {
        super(id);
        this.startTimer(id, 0, 0);
    }

    @Override
    public final int getKind() {
        return 8;
    }

    @Override
    public final void onSwipeEnd() {
        this.isKeyHeld(-1);
    }

    @Override
    public final boolean isInsideDrawArea(short x, short y) {
        // The hit test covers only the selected item's absolute rectangle, so items[selected] must
        // be non-null here.
        Widget item = this.items[this.selected];
        return RecordCache.containsPoint(item.getAbsoluteLeft(), item.getAbsoluteTop(), item.width, item.height, x, y);
    }

    @Override
    public final void layoutAll() {
        super.layoutAll();
        int titleImage;
        // The title and footer images use 20 when selectedIndex is 2 and 19 otherwise.
        switch(super.selectedIndex) {
            case 2:
                titleImage = 20;
                break;
            default:
                titleImage = 19;
                break;
        }

        super.applyImage(titleImage, 23);
        int footerImage;
        switch(super.selectedIndex) {
            case 2:
                footerImage = 20;
                break;
            default:
                footerImage = 19;
                break;
        }

        super.applyImage(footerImage, 25);
        // The arrows are rebuilt on every layout; layer 9 applies to both, and their power values
        // are the held-key codes that isKeyHeld handles.
        this.upArrow = new Cannon();
        this.downArrow = new Cannon();
        this.upArrow.updateVisibility(true);
        this.upArrow.layer = 9;
        this.upArrow.power = 63;
        this.downArrow.updateVisibility(true);
        this.downArrow.layer = 9;
        this.downArrow.power = 64;
        AnimatedTile upImage = new AnimatedTile();
        AnimatedTile downImage = new AnimatedTile();
        SerialObject frames = handle2.model;
        upImage.frame = (SpriteFrames)frames.getValue(22);
        upImage.setFrame(upImage.frameIndex);
        upImage.setFrame(0);
        downImage.frame = (SpriteFrames)frames.getValue(24);
        downImage.setFrame(downImage.frameIndex);
        downImage.setFrame(0);
        upImage.setParent(this.upArrow);
        downImage.setParent(this.downArrow);
        // Each arrow takes the size of its single image child.
        this.upArrow.setSize(upImage.width, upImage.height);
        this.downArrow.setSize(downImage.width, downImage.height);
        SerialObject images = handle2.model;
        int barImage = 6;
        // The scroll bar comes from model entry 6, or from entry 21 when selectedIndex is 2.
        if(super.selectedIndex == 2) {
            barImage = 21;
        }

        this.scrollBar = (AnimatedTile)images.getValue(barImage);
        this.scrollBar.setParent(super.frameList);
        // The header clips its children, so only the part of the wider footer row inside the
        // header's bounds is drawn.
        this.header.clip = true;
        this.header.setParent(super.frameList);
        this.footer.setParent(this.header);
        // Every slot is given items[0]'s width and height, so items must hold at least one entry.
        short itemWidth = this.items[0].width;
        short itemHeight = this.items[0].height;
        // The header spans the list width minus both arrows; for example, width 200 with 20-wide
        // arrows gives 160, and item width 40 gives slotLeft (160 - 40) / 2 = 60.
        short headerWidth = (short)(super.itemList.width - this.upArrow.width - this.downArrow.width);
        this.header.setSize(headerWidth, itemHeight);
        short headerTop = (short)(this.getTopMargin() + 7);
        this.header.setPosition(this.upArrow.width, headerTop);
        short slotLeft = (short)((headerWidth - itemWidth) / 2);
        int footerWidth = slotLeft + this.itemCount * itemWidth;
        // The scroll bar sits over the centered slot position inside the header.
        this.scrollBar.setPosition((short)(this.header.left + slotLeft), this.header.top);
        this.footer.setSize((short)footerWidth, itemHeight);

        // Slots run left to right from slotLeft, one item width apart: 60, 100, 140 and so on.
        for(int i = 0; i < this.slotCount; ++i) {
            this.slots[i].setPosition(slotLeft, (short)0);
            this.slots[i].setSize(itemWidth, itemHeight);
            slotLeft += itemWidth;
        }

        this.updateHeight(this.scrollBar.height);
        // The moving parts stay hidden until beginSwipe shows them.
        this.setEnabled(false);
        this.centerSlots();
        this.upArrow.setParent(super.frameList);
        this.downArrow.setParent(super.frameList);
        // The arrows are vertically centered on the left and right edges of frameList.
        short rightX = (short)(super.frameList.width - this.downArrow.width);
        short arrowY = (short)((super.frameList.height - this.upArrow.height) / 2);
        this.upArrow.setPosition((short)0, arrowY);
        this.downArrow.setPosition(rightX, arrowY);
        this.updateArrows();
        // Paired with onReset on the same cache slot 23 in stopMusic.
        RecordCache.getSlots()[23].onRelease();
    }

    @Override
    public final void setTitle(NullTermString title) {
        WrappedText label = this.background;
        TextLayout font = this.loadIcon(0);
        // The title is drawn from an uppercased copy and laid out with font 0 at width 196, at
        // (15, 20).
        NullTermString upper = new NullTermString(title);
        upper.toUpperCase();
        RecordCache.setupItem(label, upper, font, label.parent, true, (short)196);
        label.setPosition((short)15, (short)20);
    }

    @Override
    public final void resetState() {
        // slotCount drops to 0 and each item is hidden and released, but itemCount keeps its
        // value.
        this.selected = 0;
        this.slotCount = 0;

        for(int i = 0; i < this.itemCount; ++i) {
            if(this.items[i] != null) {
                this.items[i].onHide();
                this.items[i] = null;
            }
        }

        super.resetState();
    }

    @Override
    public final void beginSwipe() {
        super.beginSwipe();
        // setEnabled(true) shows both arrows, so updateArrows then hides any arrow at an end of
        // the range.
        this.setEnabled(true);
        this.updateArrows();
    }

    @Override
    public final short getBottomY() {
        // The bottom edge is capped at 238; for example, height 400 and contentHeight 100 give
        // 263, which is reduced to 238.
        int bottom = super.height - 29 - super.contentHeight - 8;
        if(238 < bottom) {
            bottom = 238;
        }

        return (short)bottom;
    }

    @Override
    public final short getLeftMargin() {
        return 35;
    }

    private void centerSlots() {
        // Shifts the footer left by selected times the item width; selected 2 with width 40 gives
        // x = -80, which brings slot 2 to where slot 0 started.
        this.footer.setPosition((short)(-this.items[0].width * this.selected), (short)0);
    }

    @Override
    public final void arrangeContents() {
        // The row is hidden before the superclass arranges the contents.
        this.setEnabled(false);
        super.arrangeContents();
    }

    @Override
    public final void stopMusic() {
        // Requests root-view state 3 with the selected index as its argument.
        RecordCache.getRootView().requestState((byte)3, this.selected);
        RecordCache.getSlots()[23].onReset();
    }

    @Override
    public final int getTitleImageIndex() {
        return super.selectedIndex == 2 ? 16 : 15;
    }

    @Override
    public final int getBgImageIndex() {
        return super.selectedIndex == 2 ? 12 : 11;
    }

    /**
     * Requires layoutAll to have run, because the arrows and scroll bar are null until then.
     */
    private void setEnabled(boolean visible) {
        this.footer.setVisible(visible);
        this.upArrow.setVisible(visible);
        this.downArrow.setVisible(visible);
        this.scrollBar.setVisible(visible);
    }

    private void updateArrows() {
        // With a single slot both flags are false, so both arrows are hidden.
        boolean canGoBack = this.selected != 0;
        boolean canGoForward = this.selected != this.slotCount - 1;

        this.upArrow.updateVisibility(canGoBack);
        this.downArrow.updateVisibility(canGoForward);
    }
}
