/**
 * A kind 15 GameScreen that counts down once in state 2. onTick subtracts each delta from
 * remaining, and once the value drops below zero it arranges the contents and moves to state 3.
 * The target text is hidden at layout, shown by beginSwipe, hidden again by arrangeContents, and
 * detached on reset.
 */
public final class TimedSprite extends GameScreen {

	public WrappedText target;
	public int remaining;

	public TimedSprite(int id) {
		super(id);
		startTimer(id, 0, 0);
	}

	public final void resetState() {
		if (target != null) {
			target.setParent(null);
			target = null;
		}
		super.resetState();
	}

	public final int getKind() {
		return 15;
	}

	public final void onTick(int time, int delta) {
		super.onTick(time, delta);
		if (state2 == 2) {
			remaining -= delta;
			if (remaining < 0) {
				arrangeContents();
				state2 = 3;
			}
		}
	}

	/**
	 * Index 0 reads model entry 19, index 1 reads entry 18, and any other index reads entry 0.
	 */
	public final TextLayout loadIcon(int index) {
		int iconIndex = 0;
		switch (index) {
		case 0:
			iconIndex = 19;
			break;
		case 1:
			iconIndex = 18;
			break;
		default:
			break;
		}

		ResourceSlot slot = RecordCache.getResources().resolveNode(1081377, (short) 11, 0);
		TextLayout icon = (TextLayout) slot.model.getValue(iconIndex);
		RecordCache.releaseHandle(slot);
		return icon;
	}

	public final void layoutItems() {
	}

	public final void layoutAll() {
		super.layoutAll();

		short oldHeight = target.height;
		target.setPosition((short) 0, (short) 20);
		target.setVisible(false);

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

		target.setVisible(true);
	}

	public final void arrangeContents() {
		target.setVisible(false);
		super.arrangeContents();
	}
}
