/**
 * Shows text in a list-menu page of kind 4. spawn takes a paged text view from the image cache and
 * attaches it under the page's frame list. layout sizes the view, the frame list and the page to
 * the text and restarts paging at page 0. The bottom position and the closing path both depend on
 * whether the session is in state 2.
 */
public class Monster extends ListMenu {
	
	
	public Monster(int id) { 
		super(id);
		startTimer(id,0,0);
	}
	
	
	
	public int getKind() {
		return 4;
	}

	public void spawn(Sprite sprite, NullTermString text) {
		scroll = (PagedTextView) ((GameMain) GameGlobals.state.camera).imageCache.acquire(34, 1081377, 0, 0);
		setParent(sprite);
		scroll.setParent(frameList);
		selectedIndex = 0;
		scroll.setContent(text, getWidth(),1);
	}

	public final void layout(NullTermString text) {
		PagedTextView view = this.scroll;
		view.setContent(text, getWidth(), 1);
		// The text height returned here sets contentHeight, which then sizes both the frame list
		// and the page.
		short textHeight = view.layoutText(isVisible2(), getFlags(), 1);
		view.setPosition((short) 0, getTopMargin());
		updateHeight(textHeight);
		frameList.setSize(getWidth(), contentHeight);
		// The frame list is centred horizontally and placed at getBottomY.
		frameList.setPosition((short) ((width - frameList.width) / 2), getBottomY());
		setHeight(contentHeight);
		view.clearLines();
		// Paging restarts at the first page with cleared lines before the view registers.
		view.currentPage = 0;
		view.setVisible(true);
		view.dirty = true;
		view.accumulated = 0;
		view.register();
	}

	public final void layoutItems() {
		// Item layout runs only when the title text is not empty.
		if (RecordCache.cStringLength(background.text.bytes) != 0) {
			super.layoutItems();
		}

	}

	public short getBottomY() {
		boolean stageTwo = RecordCache.getRootView().session.state == 2;
		// For example, session state 2 gives 108, and any other state gives 259.
		return (short)(stageTwo ? 108 : 259);
	}

	public final short getLeftMargin() {
		return 7;
	}
	
	public final short getTopMargin() {
		// With an empty title the margin is 0 + 7 = 7; otherwise it is the superclass margin plus
		// 7.
		short margin = RecordCache.cStringLength(background.text.bytes) == 0 ? 0 : super.getTopMargin();
		return (short)(margin + 7);
	}

	public void startClose() {
		boolean stageTwo = RecordCache.getRootView().session.state == 2;
		// Stage 2 closes in place via state2 3; other stages hand off to player state 4.
		if (stageTwo) {
			arrangeContents();
			this.state2 = 3;
		} else {
			RecordCache.getRootView().requestState((byte) 4, -1);
		}
	}

	public int getTitleImageIndex() { return 14; }

	public final void stopMusic() {
	}
}
