/**
 * Abstract menu screen that keeps a scrollable SelectionList of items inside a content box, with a
 * two-button frame box anchored to its bottom. layoutAll sizes the list to fit the measured items,
 * clamped to the screen height, and creates the drag controller and the ChoiceDialog popup once.
 * In state 2, a key matching any item's power records the selected item's power and moves to state
 * 3. onTick then hides the list and the title, and resetState later hands selectedIndex back to
 * parentScreen. onExit tears the widgets down in a fixed order and nulls them.
 */
public abstract class BaseScreen extends GameScreen {

	public Listener parentScreen;
	public SelectionList menuList;
	private Sprite contentBox;
	public Sprite frameBox;
	public int selectedIndex;
	public int lastIndex;

	public BaseScreen(int screenId) {
		super(screenId);
		menuList = new SelectionList();
		menuList.navMode |= 2;
		contentBox = new Sprite();
		contentBox.clip = true;
		selectedIndex = 0;
	}

	/**
	 * Every key is consumed except in state 4, which is the only state where the superclass sees
	 * keys. In state 2 the scan only decides whether any item matches. The value stored is the
	 * currently selected item's power, not the matched item's.
	 */
	public boolean handleKey(int keyCode) {
		boolean handled = false;
		if (state2 != 4) {
			if (state2 == 2) {
				boolean found = false;
				for (int i = 0; i < menuList.count; i++) {
					Cannon item = (Cannon) menuList.children[i];
					if (keyCode == item.power) {
						found = true;
					}
				}
				if (found) {
					lastIndex = menuList.selectedIndex;
					Cannon item = menuList.getItem(menuList.selectedIndex);
					selectedIndex = item.power;
					arrangeContents();
					state2 = 3;
				}
			}
			handled = true;
		}
		return handled || super.handleKey(keyCode);
	}

	/**
	 * The null check on menuList makes a second call skip straight to the superclass. Items are
	 * cleared while the list still exists, before any widget is detached.
	 */
	public void onExit() {
		if (menuList != null) {
			clearItems();
			if (frameBox != null) {
				RecordCache.detachCells(frameBox);
				frameBox = null;
			}
			if (contentBox != null) {
				contentBox.setParent(null);
				contentBox = null;
			}
			menuList.setParent(null);
			menuList = null;
		}
		super.onExit();
	}

	public final void onTick(int deltaTime, int gameSpeed) {
		super.onTick(deltaTime, gameSpeed);
		if (state2 == 3 && menuList.visible) {
			menuList.setVisible(false);
			background.setVisible(false);
		}
	}

	/**
	 * Types 2 and -105 toggle the two buttons in the list's second child: type 2 disables them and
	 * -105 enables them. Both cases then fall through to the default branch, so the superclass
	 * still handles every event.
	 */
	public boolean handleEvent(Widget source, int type, int code) {
		switch (type) {
		case -105:
		case 2:
			if ((SelectionList) source == menuList) {
				boolean active = type != 2;
				Sprite row = (Sprite) menuList.getChild(1);
				Cannon leftItem = (Cannon) row.getChild(0);
				Cannon rightItem = (Cannon) row.getChild(1);
				leftItem.active = active;
				rightItem.active = active;
			}
		default:
			return super.handleEvent(source, type, code);
		}
	}

	public void onSwipeStart() {
		menuList.resetScroll();
		RecordCache.applyPalettes(true);
		// the keys go to the list while the page is open (resetState gives them back to the screen)
		menuList.moveToFront();
	}

	public void layoutAll() {
		super.layoutAll();
		// The frame box is built once and reused across layouts; onExit nulls it, so only a later
		// layout rebuilds it.
		if (frameBox == null) {
			frameBox = new Sprite();
			RecordCache.setupPanels(frameBox, true, 6, 6, 0, 0);
		}
		menuList.setVisible(false);
		menuList.setParent(frameList);
		menuList.setPosition((short) 15, getTopMargin());

		short minHeight = (short) (measureItems() + 15);
		// Example: height 320 with a top margin of 48 gives a maximum of 320 - 48 - 0 - 16 - 29 =
		// 227. Items measuring 100 give a minimum of 115, so the list gets 115.
		short maxHeight = (short) (height - getTopMargin() - getLeftMargin() - 16 - 29);

		menuList.setSize(
				(short) 196,
				minHeight <= maxHeight ? minHeight : maxHeight);

		contentBox.setSize(menuList.width, (short) 0);
		contentBox.setParent(menuList);
		frameBox.setParent(menuList);
		frameBox.setSize(menuList.width, (short) 26);
		frameBox.setPosition((short) 0, (short) (menuList.height - frameBox.height));
		Widget leftButton = frameBox.getChild(0);
		Widget rightButton = frameBox.getChild(1);
		// The left button's right edge and the right button's left edge both meet the list's
		// horizontal middle.
		leftButton.setPosition((short) (menuList.width / 2 - leftButton.width),
				leftButton.top);
		rightButton.setPosition((short) (menuList.width / 2), rightButton.top);
		GameGlobals.arrangeRow(menuList, 0);

		// When the items overflow the content box, the list shrinks to the box height plus the
		// frame height. If the frame or its first button is hidden, 15 is added instead. The frame
		// is then re-anchored to the new bottom.
		if (measureItems() > contentBox.height) {
			boolean showFrame = frameBox.getChild(0).visible
					&& frameBox.visible;
			menuList.setSize(menuList.width,
					(short) (contentBox.height + (showFrame ? frameBox.height : 15)));
			frameBox.setPosition((short) 0,
					(short) (menuList.height - frameBox.height));
		}
		updateHeight(menuList.height);
		updateHeight(menuList.height);

		if (menu == null) {
			menu = new DragController(menuList);
		}
		if (popup == null) {
			popup = new ChoiceDialog();
			popup.setParent(this);
			// ChoiceDialog.setOwner reads the list's second child as its button row, the same
			// child handleEvent toggles.
			popup.setOwner(menuList);
			popup.setVisible(false);
		}
	}

	/**
	 * New items go into the content box for drawing and are appended at the end of the list's item
	 * order.
	 */
	public final Cannon createItem(NullTermString msgCode, int userData) {
		Cannon item = new Cannon();
		item.layer = (byte) getItemType();
		item.setParent(contentBox);
		item.updateVisibility(true);
		GameGlobals.bindCell(item, msgCode, userData);
		GameGlobals.insertItem(menuList, item, menuList.count);
		return item;
	}

	public void setHeight(short h) {
		super.setHeight(h);
		// The 29 reserved at the bottom matches the 29 subtracted in layoutAll's height limit.
		frameList.setPosition(
				(short) ((width - frameList.width) / 2),
				(short) ((height - frameList.height - 29) / 2));
	}

	public final SpriteFrames getHeaderItem() {
		return (SpriteFrames) handle2.model.getValue(4);
	}

	public final SpriteFrames getFrameItem() {
		return (SpriteFrames) handle2.model.getValue(5);
	}

	public short getTopMargin() {
		return (short) (28 + background.height);
	}

	public short getLeftMargin() {
		return 0;
	}

	public int getMinHeight() {
		return 1;
	}

	public int getItemType() {
		return 3;
	}

	public void setTitle(NullTermString text) {
		WrappedText label = background;
		NullTermString title = new NullTermString(text);
		title.toUpperCase();
		RecordCache.setupItem(label,
				title, loadIcon(0), label.parent, true,
				(short) 166);
		label.setPosition((short) 30, (short) 20);
		label.setVisible(false);
	}

	public final void clearItems() {
		for (int i = 0; i < menuList.count; i++) {
			Cannon item = menuList.getItem(i);
			RecordCache.clearChild(item);
		}
		RecordCache.clearAll(menuList);
		menuList.count = 0;
	}

	public final boolean hasItems() {
		return contentBox.countChildren() > 0;
	}

	/**
	 * parentScreen must be set here. It is cleared before the listener is brought to the front,
	 * and it receives selectedIndex only after the superclass reset.
	 */
	public void resetState() {
		Listener listener = parentScreen;
		parentScreen = null;
		listener.moveToFront();
		super.resetState();
		listener.isFeatureUnlocked(selectedIndex);
	}

	public final void loadBackground() {
	}

	public final void loadFrame() {
	}

	public void beginSwipe() {
		super.beginSwipe();
		onSwipeStart();
		menuList.setVisible(true);
		popup.setVisible(true);
		background.setVisible(true);
	}

	/**
	 * Returns the running y after laying out every item at the content width, which is 30 less
	 * than the item list width. layoutAll compares this total against the content box height.
	 */
	public final int measureItems() {
		short y = 0;
		short width = (short) (itemList.width - 30);
		for (int i = 0; i < menuList.count; i++) {
			Cannon item = (Cannon)menuList.children[i];
			// a row already selected keeps its selected look (SelectionList lays it out on -127)
			y = RecordCache.layoutChild(item, item.left, y, width, getMinHeight(), item.selected ? 1 : 0);
		}
		return y;
	}

}
