public final class TileBoard extends Sprite {

	public NullTermString label;
	public Card[] bodies = null;
	public Card[] slots = null;
	public Look deck;
	public short pos;
	public MenuPanel owner;
	public Sprite leftNeighbor;
	public Sprite rightNeighbor;

	public TileBoard(Sprite leftNeighbor, Sprite rightNeighbor) {
		this.leftNeighbor = leftNeighbor;
		this.rightNeighbor = rightNeighbor;
		label = new NullTermString("\0");
	}

	public final void release() {
		if (((GameMain) GameGlobals.state.camera).imageCache.findActive(6) != null && owner != null) {
			owner.resetState();
		}
		owner = null;
		if (bodies != null && slots != null && deck != null) {
			disposeCards();
		}
		label = null;
		setParent(null);
	}

	public final void layoutCards() {
		CardGrid grid = RecordCache.getRootView().session.battle.hud;
		for (int i = 0; i < RecordCache.cStringLength(deck.sequence.bytes); i++) {
			Card card = bodies[i];
			NullTermString text = new NullTermString('\u0000');
			text.append(RecordCache.stringToBytes("?"));
			card.setText(text, true);
			short slot = card.cell;
			Sprite cell = grid.cells[slot];
			card.place(GameGlobals.getSlotBounds(card, slot));
			card.setPositionFromArray(GameGlobals.slotRect(card, slot));
			card.setParent(cell);
		}
		for (int i = 0; i < 9 - RecordCache.cStringLength(deck.sequence.bytes); i++) {
			// first cell that holds no card yet
			int cellIndex = -1;
			for (int j = 0; j < 9; j++) {
				Sprite cell = grid.cells[j];
				if (cell.countChildren() == 0) {
					cellIndex = j;
					break;
				}
			}
			short slot = (short) cellIndex;
			Card card = new Card(GameGlobals.loadCardFont(0), RecordCache.stringToBytes("X"), slot);
			NullTermString text = new NullTermString('\u0000');
			text.append(RecordCache.stringToBytes("?"));
			card.setText(text, true);
			Sprite cell = grid.cells[slot];
			card.place(GameGlobals.getSlotBounds(card, slot));
			card.setPositionFromArray(GameGlobals.slotRect(card, slot));
			card.setParent(cell);
			slots[i] = card;
		}
	}

	public final boolean hasCardInRange() {
		boolean hasInRange = false;
		for (int i = 0; i < RecordCache.cStringLength(deck.sequence.bytes); i++) {
			Card card = bodies[i];
			if (card.animator.offset <= deck.timeLimit) {
				hasInRange = true;
			}
		}
		return hasInRange;
	}

	public final byte readNextByte() {
		NullTermString string = deck.sequence;
		pos++;
		return string.bytes[pos];
	}

	public final void clearSelection() {
		setParent(null);
		if (owner != null) {
			owner.arrangeContents();
			owner.state2 = 3;
			owner = null;
		}
	}

	public final void disposeCards() {
		int k = RecordCache.cStringLength(deck.sequence.bytes);
		int i = 0;
		if (bodies != null) {
			for (i = 0; i < k; i++) {
				if (bodies[i] != null) {
					bodies[i].release();
					bodies[i] = null;
				}
			}
			bodies = null;
		}
		if (slots != null) {
			for (i = 0; i < 9 - k; i++) {
				if (slots[i] != null) {
					if (slots[i].parent != null) {
						slots[i].setParent(null);
					}
					slots[i].release();
					slots[i] = null;
				}
			}
			slots = null;
		}
	}
}
