/**
 * Pooled panel of kind 28 that shows one caption line. The label is made with the panel and
 * kept while the pool reuses it; the caller only sets its text.
 */
public final class LabelScreen extends GameScreen {

	public WrappedText label;

	public LabelScreen(int id) {
		super(id);
		startTimer(id, 0, 0);
		// Starts empty and as wide as the panel; the caller sets the text later.
		label = RecordCache.createItem(new NullTermString(""), loadIcon(0), frameList, false, (byte) 1, getWidth());
	}

	public final int getKind() {
		return 28;
	}

	public final void layoutItems() {
	}

	public final void layoutAll() {
		super.layoutAll();

		// The earlier height is kept so updateHeight can adjust by the change.
		short oldHeight = label.height;
		label.setPosition((short) 0, (short) 20);
		// Hidden until a swipe begins.
		label.setVisible(false);

		updateHeight(oldHeight);
	}

	public final short getLeftMargin() {
		return 20;
	}

	public final short getTopMargin() {
		return 20;
	}

	public final void beginSwipe() {
		super.beginSwipe();

		// Shown only while swiping.
		label.setVisible(true);
	}

	public final void arrangeContents() {
		// Hidden again before the contents are arranged.
		label.setVisible(false);
		super.arrangeContents();
	}
}
