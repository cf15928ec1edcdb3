/**
 * An animated pop-up panel of fixed size that opens by growing a nine-piece frame, stays open for
 * touch and key input, then shrinks closed. Its phase is kept in state2: 0 idle, 1 opening, 2
 * open, 3 closing and 4 dismissed. onEnter builds the layout and, with autoStart, enters phase 1
 * and registers for ticks. onTick turns tick deltas into scrollPos, and scrollPos into a frame
 * height through setHeight; passing 318 reaches phase 2 via beginSwipe. startClose snaps the
 * layout open and enters phase 3, which onTick runs backward until dismiss and resetState return
 * to 0.
 */
public abstract class GameScreen extends TimedTask
{
    /**
     * Set by handleDown when the press lands inside the panel, cleared by a move outside the box
     * around the press, and turned into onSwipeEnd by a release inside the panel.
     */
    private boolean pendingPress;
    public DragController menu;
    public ChoiceDialog popup;
    public WrappedText background;
    public Sprite backList;
    public Sprite itemList;
    private BorderedSprite backdrop;
    public Sprite frameList;
    public Listener owner;
    /**
     * Phase of the panel: 0 not started, 1 opening, 2 open, 3 closing, 4 dismissed; isIdle,
     * isSwiping and every touch handler test it.
     */
    public int state2;
    /**
     * Sum of tick deltas driving the open and close curve in onTick: 0 is closed, 318 is fully
     * open.
     */
    public int scrollPos;
    /**
     * Target frame height; updateHeight only raises it and resetState sets it back to 0.
     */
    public short contentHeight;
    /**
     * False at start so the first tick with a nonzero delta only arms it and does not move
     * scrollPos.
     */
    public boolean dragging;
    /**
     * Screen point of the last tracked press, the centre of the box that handleMove checks.
     */
    private short pressX;
    private short pressY;
    /**
     * When true, onEnter starts the opening phase by itself.
     */
    public boolean autoStart = true;

    public GameScreen(int id)
    {
        super(id);

        this.backdrop = new BorderedSprite();
        this.state2 = 0;
        this.itemList = new Sprite();
        this.backList = new Sprite();
        this.frameList = new Sprite();
        this.contentHeight = 0;

        // Hidden and clipping from the start; onTick reveals the panel only once opening has
        // moved.
        this.setVisible(false);
        this.clip = true;

        
        // Fixed 240 by 400 size; the backdrop sprite below copies it, so this call has to come
        // first.
        this.setSize((short) 240, (short) 400);
        // Hierarchy: backdrop and frameList hang on the panel, while itemList and background hang
        // on frameList.
        this.backdrop.setParent(this);
        this.backdrop.setVisible(false);
        
        this.backdrop.setSize(this.width, this.height);
        
        this.backdrop.disable();
        this.frameList.setParent(this);
        this.itemList.setParent(this.frameList);

        this.background = new WrappedText();
        // Empty text at first; the background height feeds getTopMargin and layoutItems.
        this.background.setText(new NullTermString(""), true);
        this.background.setParent(this.frameList);
    }

    public void onEnter()
    {
    	super.onEnter();
        // The image at value 3 of this resource node becomes the backdrop; the handle is released
        // at once and the image is kept.
        ResourceSlot slot = RecordCache.getResources().resolveNode(65538, (short) 11, 0);
        ImageResource image = (ImageResource) slot.model.getValue(3);
        RecordCache.releaseHandle(slot);

        this.backdrop.setTarget(image);
        
        // Header strip 226 wide (getWidth) and 45 high, resized later by setHeight.
        this.itemList.setSize(this.getWidth(), (short) 45);
        // The grid is built only on the first entry; on re-entry the pieces already exist and
        // building them again would duplicate them.
        if (this.itemList.countChildren() == 0)
        {
            SpriteFrames header = this.getHeaderItem();
            short cornerHeight = header.getCornerY(0);
            short headerHeight = (short) (header.getCornerY(5) + cornerHeight);
            

            // Fills itemList with the header item's pieces; setHeight later relies on children 0
            // to 8 of this grid.
            RecordCache.layoutGrid(this.itemList, this.getHeaderItem(), (short) 0, (short) 0, this.getWidth(), headerHeight);
            this.backList.setParent(this.itemList);
            this.layoutItems();
        }

        // Every piece starts hidden; setHeight shows them as the frame grows.
        this.background.setVisible(false);
        for (int i = 0; i < this.itemList.countChildren(); ++i)
        {
            this.itemList.getChild(i).setVisible(false);
        }

        // Frame and background images are applied before the panel is first shown.
        this.layoutAll();
        this.setVisible(false);

        if (this.hasExtraPanel())
        {
            this.backdrop.setVisible(true);
        }

        // Without autoStart the panel stays in phase 0 and is not registered here.
        if (this.autoStart)
        {
            this.state2 = 1;
            this.scrollPos = 0;
            this.dragging = false;
            this.register();
        }
    }
    /**
     * Tears down in this order: the menu with its drag state reset, the popup, the backdrop, the
     * tick registration, then each sprite detached and set to null.
     */
    public void onExit()
    {
        if (menu != null)
        {
            this.menu.unregister();
            this.menu.release();
            this.menu.dragging = false;
            this.menu.lastDir = -1;
            this.menu = null;
        }

        if (popup != null)
        {
            this.popup.setParent(null);
            this.popup.destroy();
            this.popup = null;
        }

        if (this.backdrop != null)
        {
            this.backdrop.setParent(null);
            this.backdrop.setTarget(null);
            this.backdrop = null;
        }

        // Stops ticks before the sprites are dropped.
        this.unregister();

        if (this.backList != null)
        {
            this.backList.setParent(null);
            this.backList = null;
        }

        if (this.background != null)
        {
            this.background.setParent(null);
            this.background = null;
        }

        if (this.itemList != null)
        {
            this.itemList.setParent(null);
            this.itemList = null;
        }

        if (this.frameList != null)
        {
            this.frameList.setParent(null);
            this.frameList = null;
        }

        super.onExit();
    }

    public abstract int getKind();

    /**
     * Example with contentHeight 200: opening at scrollPos 68 gives 200*(68*110)/136/100 = 110,
     * and at 227 gives (10*91/182+100)*200/100 = 210. The height rises to 110% at 136 and settles
     * back to 100% by 318.
     */
    public void onTick(int time, int delta)
    {
        if (this.state2 == 1 && delta != 0)
        {
            if (this.dragging)
            {
                this.scrollPos += delta;
                this.setVisible(true);
                short savedHeight = this.contentHeight;
                // First leg of the curve: height rises linearly from 0 to 110% of contentHeight.
                if (this.scrollPos >= 0 && this.scrollPos <= 136)
                {
                    this.setHeight((short) (this.contentHeight * (this.scrollPos * 110) / 136 / 100));
                }
                else if (this.scrollPos >= 136 && this.scrollPos < 318)
                {
                    this.setHeight((short) ((10 * (182 - (this.scrollPos - 136)) / 182 + 100) * this.contentHeight / 100));
                }
                else if (this.scrollPos > 318 && !this.background.visible)
                {
                    // Final layout: frameList takes exactly contentHeight at getBottomY;
                    // savedHeight equals contentHeight, since setHeight does not change it.
                    this.frameList.setSize(this.frameList.width, this.contentHeight);
                    this.frameList.setPosition(this.frameList.left, this.getBottomY());
                    this.setHeight(savedHeight);
                    this.background.setVisible(true);
                }

                // Past 318 the panel enters phase 2, which stops this opening block.
                if (this.isOverLimit())
                {
                    this.beginSwipe();

                }
            }

            // Armed even on the first tick, which therefore only skips its delta.
            this.dragging = true;
        }

        // Closing runs the same curve backward from the limit set by arrangeContents. The first
        // tick below 0 hides the panel, and the next one finds it hidden and dismisses it.
        if (this.state2 == 3)
        {
            this.scrollPos -= delta;
            if (this.scrollPos >= 0 && this.scrollPos <= 136)
            {
                this.setHeight((short) (this.contentHeight * (this.scrollPos * 110) / 136 / 100));
            }
            else if (this.scrollPos >= 136 && this.scrollPos < 318)
            {
                this.setHeight((short) ((10 * (182 - (this.scrollPos - 136)) / 182 + 100) * this.contentHeight / 100));
            }

            if (this.scrollPos < 0)
            {
                if (!this.visible)
                {
                    this.dismiss();
                }

                this.setVisible(false);

            }
        }
    }

    /*
     * Key pressed, or an action the panel is given; subclasses take the codes they know
     */
    public boolean handleKey(int key)
    {
        // The base panel takes no key and reports false.
        return false;
    }

    public boolean handleKeyUp(int key)
    {
        return false;
    }

    /*
     * Raw keys the owning scene hands to the panels it holds (BattleState), and the cells of a
     * keypad hand to their board (CardGrid): down and up
     */
    public boolean isBlocked(int key)
    {
        // Routes a key down to handleKey, so subclasses override that one method.
        return this.handleKey(key);
    }

    public boolean isRepeatable(int key)
    {
        // Routes a key up to handleKeyUp.
        return this.handleKeyUp(key);
    }

    /*
     * An action picked on the panel (the power of a Cannon) is taken like a key
     */
    public boolean isKeyHeld(int key)
    {
        return this.handleKey(key);
    }

    /*
     * Actions the owning scene hands to the panels it holds
     */
    public boolean acceptsKey(int key)
    {
        // Goes through isKeyHeld to handleKey, so overriding either one changes this result.
        return this.isKeyHeld(key);
    }

    public boolean handleEvent(Widget widget, int x, int y)
    {
        // Offers the event to the menu first, then the popup, then the base class; the first that
        // returns true ends the chain.
        return this.menu != null && this.menu.onEvent(widget, x, y)
                || this.popup != null && this.popup.handleEvent(widget, x, y)
                || super.handleEvent(widget, x, y);
    }

    /*
     * Check if dismissed or not yet started
     */
    public final boolean isIdle()
    {
        return this.state2 == 4 || this.state2 == 0;
    }

    /*
     * Check if shifting
     */
    public final boolean isSwiping()
    {
        return this.state2 == 2;
    }

    public final boolean handlePress(Widget widget, int x, int y)
    {
        // The menu gets touches only while the panel is open (phase 2).
        if (this.state2 == 2 && this.menu != null)
        {
            this.menu.onTouch(widget, x, y);
        }

        return super.handlePress(widget, x, y);
    }

    /*
     * Drag / Touch event 
     */
    public final boolean handleDown(Widget widget, byte type, short x, short y)
    {
        // Press tracking happens only when a subclass enables canSwipe, and only while opening or
        // open.
        if (this.canSwipe())
        {
            if (this.state2 == 2 || this.state2 == 1)
            {
                this.pendingPress = isInsideDrawArea(x, y);
                this.pressX = x;
                this.pressY = y;
            }
        }
        
        return super.handleDown(widget, type, x, y);
    }
    /*
     * Drag / Touch event 
     */
    public final boolean handleUp(Widget widget, byte type, short x, short y)
    {
        if (this.canSwipe())
        {
            if (this.state2 == 2 || this.state2 == 1)
            {
                // A tap counts only when both press and release fall inside the panel and no move
                // left the box in between; the flag is cleared after onSwipeEnd.
                if (this.pendingPress && isInsideDrawArea(x, y))
                {
                    this.onSwipeEnd();
                    this.pendingPress = false;
                }
            }
        }
        
        return super.handleUp(widget, type, x, y);
    }
    /*
     * Drag / Touch event 
     */
    public final boolean handleMove(Widget widget, byte type, short x, short y)
    {

        // Tolerance box 19 wide and 32 high whose corner lies 9 left of and 16 above the press;
        // for a press at (100,100) the corner is (91,84).
        short left = (short) (this.pressX - 9);
        short top = (short) (this.pressY - 16);
        if (this.canSwipe())
        {
            if (this.state2 == 2 || this.state2 == 1)
            {
                // moving out of the area around the press cancels it
                if (!RecordCache.containsPoint(left, top, (short) 19, (short) 32, x, y))
                {
                    this.pendingPress = false;
                }
            }
        }

        if (this.menu != null)
        {
            // Every move sets the menu's accum to zero, whether or not swiping is enabled.
            this.menu.accum = 0;
        }

        return super.handleMove(widget, type, x, y);
    }

    /* do nothing on base class */
    public void onSwipeStart(){};

    public void updateVisibility(boolean visible)
    {
        super.updateVisibility(visible);

        // onSwipeStart runs on each visibility update that leaves the panel visible in phase 2.
        if (this.isVisible() && this.state2 == 2)
        {
        	//onSwipeStart
            onSwipeStart();
        }

        // While open, the popup follows the panel's visibility.
        if (this.popup != null && this.state2 == 2)
        {
            this.popup.setVisible(this.isVisible());
        }
    }

    /**
     * Tests against the panel's absolute position, so x and y are screen coordinates.
     */
    public boolean isInsideDrawArea(short x, short y)
    {
        //if in draw area?
        return RecordCache.containsPoint(this.getAbsoluteLeft(), this.getAbsoluteTop(), this.width, this.height, x, y);
    }

    /* do nothing on base class */
    public void onSwipeEnd(){};

    /*
     * Allow for swipe events
     */
    public boolean canSwipe()
    {
        // Off in the base class, so handleDown, handleUp and handleMove track no press.
        return false;
    }

    public int getScrollLimit()
    {
        // Value that arrangeContents gives scrollPos before closing: the fully open end of the
        // curve.
        return 318;
    }

    public boolean hasExtraPanel()
    {
        // When true, onEnter shows the backdrop.
        return false;
    }

    public boolean isOverLimit()
    {
        return this.scrollPos > 318;
    }

    /*
     * Start closing panel
     */
    public void startClose()
    {
        // Snaps the layout to fully open first, so closing starts from the top of the curve.
        this.arrangeContents();
        //dismissing
        this.state2 = 3;
    }

    /**
     * Drops the menu, clears scroll, height and text, and stops ticks; state2 becomes 0 only after
     * the base reset.
     */
    public void resetState()
    {
        if (this.menu != null)
        {
            this.menu.unregister();
            this.menu.release();
            this.menu.dragging = false;
            this.menu.lastDir = -1;
            this.menu = null;
        }

        this.scrollPos = 0;
        this.contentHeight = 0;
        this.background.setText(new NullTermString(""), true);
        this.unregister();
        super.resetState();
        this.state2 = 0;
        this.backdrop.setVisible(false);
    }

    public void layoutItems()
    {
        // backList grid is inset 15 by 15 and is as tall as the background text plus 25.
        RecordCache.layoutGrid(this.backList, this.getFrameItem(), (short) 15, (short) 15, this.getWidth(), (short) (this.background.height + 25));
    }

    public void layoutAll()
    {
        this.loadFrame();
        this.loadBackground();
    }

    //Default implementation
    public void setTitle(NullTermString title)
    {
    }

    /**
     * Example: background height 20 and extra 100 give 45+15+100 = 160. Raised to the minimum if
     * lower and never below the current contentHeight, contentHeight 160 gives a frame 176 high at
     * x (240-226)/2 = 7 and y 238-8 = 230.
     */
    public final void updateHeight(short extra)
    {
        int height = this.getTopMargin() + this.getLeftMargin() + extra;
        if (height <= this.getMinHeight())
        {
            height = this.getMinHeight();
        }

        int newHeight = height;
        if (height <= this.contentHeight)
        {
            newHeight = this.contentHeight;
        }

        this.contentHeight = (short) newHeight;
        this.frameList.setSize(this.getWidth(), (short) (this.contentHeight * 110 / 100));
        this.frameList.setPosition((short) ((this.width - this.frameList.width) / 2), (short) (this.getBottomY() - this.contentHeight * 10 / 200));
    }

    public SpriteFrames getFrameItem()
    {
        // Piece source for backList, from value 2 of the panel's model.
        return (SpriteFrames) this.handle2.model.getValue(2);
    }

    public int getTitleImageIndex()
    {
        return 15;
    }

    public int getBgImageIndex()
    {
        return 11;
    }

    public SpriteFrames getHeaderItem()
    {
        // Piece source for the header grid, from value 0 of the model.
        return (SpriteFrames) this.handle2.model.getValue(0);
    }

    public short getBottomY()
    {
        // Vertical anchor that frame placement measures from.
        return 238;
    }

    public short getTopMargin()
    {
        return (short) (this.background.height + 25);
    }

    public short getLeftMargin()
    {
        return 15;
    }

    public short getRightMargin()
    {
        return 8;
    }

    /**
     * Frame width, 14 less than the 240-wide panel, so centering puts it at x 7.
     */
    public short getWidth()
    {
        return 226;
    }

    public TextLayout loadIcon(int kind)
    {
        // kind 2 picks value 2 of this resource node and any other kind picks value 0; the handle
        // is released before the layout is returned.
        ResourceSlot slot = RecordCache.getResources().resolveNode(1081377, (short) 11, 0);
        int index = 0;
        if (kind == 2)
        {
            index = 2;
        }
        TextLayout layout = (TextLayout) slot.model.getValue(index);
        RecordCache.releaseHandle(slot);
        return layout;
    }

    private short getMinHeight()
    {
        // Heights of the top row (child 0) and bottom row (child 6), so itemList needs at least 7
        // children.
        return (short) (this.itemList.getChild(0).height + this.itemList.getChild(6).height);
    }

    /*
     * Resizes the frame; the corner pieces are hidden while it is too short for them
     */
    public void setHeight(short height)
    {
        // Children 0 to 2 form the top row, 3 to 5 the stretched middle and 6 to 8 the bottom row.
        // Example with both rows 12 high: height 100 puts the middle at y 12 with height 76 and
        // the bottom row at y 88; height 20 hides both rows and stretches the middle over all 20.
        this.itemList.setSize(this.itemList.width, height);
        boolean showCorners = height >= this.getMinHeight();

        this.itemList.getChild(0).setVisible(showCorners);
        this.itemList.getChild(1).setVisible(showCorners);
        this.itemList.getChild(2).setVisible(showCorners);
        this.itemList.getChild(3).setVisible(true);
        this.itemList.getChild(4).setVisible(true);
        this.itemList.getChild(5).setVisible(true);
        this.itemList.getChild(6).setVisible(showCorners);
        this.itemList.getChild(7).setVisible(showCorners);
        this.itemList.getChild(8).setVisible(showCorners);
        // The back layer shows only when it is shorter than the frame.
        boolean showBack = this.backList.height < height;

        this.backList.setVisible(showBack);

        short top = 0;
        if (showCorners)
        {
            height = (short) (height - this.getMinHeight());
            top = this.itemList.getChild(0).height;
            Widget corner = this.itemList.getChild(6);
            corner.setPosition(corner.left, (short) (height + top));
            corner = this.itemList.getChild(7);
            corner.setPosition(corner.left, (short) (height + top));
            corner = this.itemList.getChild(8);
            corner.setPosition(corner.left, (short) (height + top));
        }

        Widget edge = this.itemList.getChild(3);
        edge.setPosition(edge.left, top);
        edge.setSize(edge.width, height);
        edge = this.itemList.getChild(4);
        edge.setPosition(edge.left, top);
        edge.setSize(edge.width, height);
        edge = this.itemList.getChild(5);
        edge.setPosition(edge.left, top);
        edge.setSize(edge.width, height);
        // Centers itemList vertically inside frameList.
        this.itemList.setPosition((short) 0, (short) ((this.frameList.height - this.itemList.height) / 2));
    }

    public void applyImage(int dataIndex, int loaderIndex)
    {
        SerialObject values = this.handle2.model;
        // Byte data and loader come from the same model, at the two indexes given.
        byte[] data = (byte[]) values.getValue(dataIndex);
        ImageLoader loader = (ImageLoader) values.getValue(loaderIndex);
        loader.applyData(loader.sprite, data);
    }

    public void loadBackground()
    {
        // Background uses image index 11 (getBgImageIndex) with the loader at value 3.
        this.applyImage(this.getBgImageIndex(), 3);
    }

    public void loadFrame()
    {
        // Frame uses image index 15 (getTitleImageIndex) with the loader at value 1.
        this.applyImage(this.getTitleImageIndex(), 1);
    }

    public void arrangeContents()
    {
        // Does nothing while closing. Otherwise, with contentHeight 160 the margin is 16, so
        // frameList is 176 high at y 230, matching updateHeight.
        if (this.state2 != 3)
        {
            short margin = (short) (this.contentHeight / 10);
            this.frameList.setSize(this.getWidth(), (short) (this.contentHeight + margin));
            this.frameList.setPosition((short) ((this.width - this.frameList.width) / 2), (short) (this.getBottomY() - margin / 2));
            this.itemList.setPosition((short) ((this.frameList.width - this.itemList.width) / 2), (short) ((this.frameList.height - this.itemList.height) / 2));
            this.scrollPos = this.getScrollLimit();

            if (this.background != null)
            {
                this.background.setVisible(false);
            }
        }
    }

    public void beginSwipe()
    {
        //swiping is equivalent to state === 2
        this.state2 = 2;
    }

    public void dismiss()
    {
        // resetState then sets state2 back to 0, so phase 4 does not outlast this call.
        this.state2 = 4;
        this.setVisible(false);
        this.resetState();
    }
}
