/**
 * Moves a card up or down by 5 when its grid cell is selected or deselected, and restyles the
 * cell's tile with applyFrame. The hasOtherFrame test is opposite in the two methods: selecting
 * needs it false and deselecting needs it true. canInteract is false while the root view's in-game
 * menu (hud) is open.
 */
public final class BattleScreen extends CardGrid {

	public final void load(SerialObject s) {
		// autoMode is cleared before the superclass reads the serialized state.
		autoMode = false;
		super.load(s);
	}

	public final void selectCell(short cellIndex, short handRow) {
		if (hasOtherFrame(cellIndex))
			return;

		Sprite cell = cells[cellIndex];
		// Tile children start at index 1, so cell 0 pairs with child 1.
		AnimatedTile tile = (AnimatedTile) getChild(cellIndex + 1);
		selectedIndex = cellIndex;

		if (cell.countChildren() > 0) {
			Widget card = cell.getChild(0);
			applyFrame(tile, handRow, null);
			// A selected card sits 5 units lower; deselectCell takes it back up by the same 5.
			card.setPosition(card.left, (short) (card.top + 5));
		}
	}

	public final void deselectCell(short cellIndex, short handRow) {
		if (!hasOtherFrame(cellIndex))
			return;

		Sprite cell = cells[cellIndex];
		AnimatedTile tile = (AnimatedTile) getChild(cellIndex + 1);

		if (cell.countChildren() > 0) {
			// Only a cell that still holds a card is marked filled when it is deselected.
			filled[cellIndex] = true;

			Widget card = cell.getChild(0);
			applyFrame(tile, handRow, null);
			card.setPosition(card.left, (short) (card.top - 5));

		}
	}

	public final Control getBoard() {
		return (Control)parent;
	}

	public final boolean canInteract() {
		return !RecordCache.getRootView().view.hud;
	}
}
