public class Monster extends ListMenu {
	
	
	public Monster(int kind) { 
		super(kind);
		init(kind,0,0);
	}
	
	
	
	public int getKind() {
		// Kind 4 is the value onTouch2 checks before casting the active item to Monster.
		return 4;
	}

	public void spawn(Sprite sprite, NullTermString text) {
		// The slot pool creates a kind-34 paged text view; it is recreated on every spawn.
		textView = (PagedTextView) ((GameMain) GameGlobals.context.game).slots.create(34, 1081377, 0, 0);
		setSprite(sprite);
		textView.setFrame(frame);
		selection = 0;
		textView.setText(text, getWidth(),1);
	}

	/**
	 * Order matters: text is set and measured before the frame is sized and placed, and paging is
	 * reset before activation.
	 */
	public final void layout(NullTermString text) {
		PagedTextView view = this.textView;
		view.setText(text, getWidth(), 1);
		short textHeight = view.measure(getMinWidth2(), arrangeRowHeight(), 1);
		view.setPosition((short) 0, getTopMargin());
		setTextHeight(textHeight);
		frame.setSize(getWidth(), panelHeight);
		// Centres the frame horizontally, e.g. width 240 and frame 200 give x = 20.
		frame.setPosition((short) ((width - frame.width) / 2), getBottomY());
		setPanelHeight(panelHeight);
		view.rewind();
		view.page = 0;
		view.setVisible(true);
		view.autoScroll = true;
		view.scrollOffset = 0;
		view.activate();
	}

	public final void layoutItems() {
		// Item layout runs only when the current ElementType24 data has items.
		if (App.getItemCount(ElementType24.current().data) != 0) {
			super.layoutItems();
		}

	}

	public short getBottomY() {
		boolean stageTwo = App.getPlayerState().session.stage == 2;
		// Stage 2 places the frame higher (108) than other stages (259).
		return (short)(stageTwo ? 108 : 259);
	}

	public final short getLeftMargin() {
		return 7;
	}
	
	public final short getTopMargin() {
		// With no items the superclass margin is dropped, leaving only the fixed 7.
		short margin = App.getItemCount(ElementType24.current().data) == 0 ? 0 : super.getTopMargin();
		return (short)(margin + 7);
	}

	public void startClose() {
		boolean stageTwo = App.getPlayerState().session.stage == 2;
		// Stage 2 closes in place via closeState 3; other stages hand off to player state 4.
		if (stageTwo) {
			arrangeContents();
			this.closeState = 3;
		} else {
			App.getPlayerState().requestState((byte) 4, -1);
		}
	}

	public int getTitleImageIndex() { return 14; }

	public final void stopMusic() {
	}
}
