/**
 * Manages nine card cells on a battle HUD. load moves the model root's children into this sprite
 * and takes the cells and four frame sets from the model, and handleEvent turns pointer events
 * into cell selection. Cell index i pairs with child i+1, an AnimatedTile whose frame set marks
 * the cell idle, selected, attacking or dead, and with child i+10, a highlight toggled by
 * setCellHighlight. selectCell and deselectCell swap the tile's set through applyFrame and shift
 * the cell content. resetCells and refreshFrames return tiles to the idle set, and dispose hands
 * the children back to a shared resource root.
 */
public class CardGrid extends Sprite {
	public Sprite[] cells = null;
	public boolean[] filled = null;
	private SpriteFrames idleFrame;
	private SpriteFrames selectFrame;
	private SpriteFrames attackFrame;
	private SpriteFrames deadFrame;
	public short selectedIndex;
	public boolean autoMode;

	public CardGrid() {
		selectedIndex = -1;
		autoMode = true;
		cells = new Sprite[9];
		filled = new boolean[9];
	}

	public final void dispose() {
		resetCells();
		if (GameGlobals.state.hud.contains(this))
			GameGlobals.state.hud.list.items.removeElement(this);
		ResourceSlot slot = RecordCache.getResources().resolveNode(360459, (short) 11, 0);
		Sprite root = (Sprite) slot.model.getValue(0);
		// setParent moves child 0 out of this sprite each pass, so the loop empties it before the
		// resource handle is released.
		while (countChildren() > 0) {
			getChild(0).setParent(root);
		}
		RecordCache.releaseHandle(slot);
		setParent(null);
		cells = null;
		filled = null;
	}

	/**
	 * Model slot 0 is the layout root, slots 1 to 4 are the idle, select, attack and dead frame
	 * sets, and slots 6 to 14 are the cells, e.g. cell 0 from slot 6 and cell 8 from slot 14.
	 */
	public void load(SerialObject model) {
		Sprite root = (Sprite) model.getValue(0);

		if (!GameGlobals.state.hud.contains(this)) {
			GameGlobals.state.hud.list.items.addElement(this);
		}

		setBounds(root.left, root.top, root.width, root.height);

		clip = true;
		while (root.countChildren() > 0) {
			root.getChild(0).setParent(this);
		}

		for (int i = 0; i < 9; i++) {
			cells[i] = (Sprite) model.getValue(i + 6);
		}

		idleFrame = (SpriteFrames) model.getValue(1);
		selectFrame = (SpriteFrames) model.getValue(2);
		attackFrame = (SpriteFrames) model.getValue(3);
		deadFrame = (SpriteFrames) model.getValue(4);

		resetCells();
	}

	public final boolean handleEvent(Widget target, int what, int param) {
		Control board;
		// param packs the pointer x in bits 18..31 and y in bits 4..17
		if ((board = getBoard()) != null && canInteract()) {
			if (what == -117) {
				// Example: param (100 << 18) | (50 << 4) decodes to x 100 and y 50, each shifted
				// into grid space by subtracting left or top and adding the origin before cellAt
				// maps it to a cell.
				board.isBlocked(RecordCache.keyToAction(RecordCache.cellAt((short) (param >> 18 & 0x3fff) - left + originX, (short) (param >> 4 & 0x3fff) - top + originY)));
			} else if (what == -118) {
				short cell;
				// Releasing on the selected cell clears the selection only if the board reports
				// its action repeatable; releasing elsewhere returns the selected tile to the idle
				// set.
				if ((cell = RecordCache.cellAt((short) (param >> 18 & 0x3fff) - left + originX, (short) (param >> 4 & 0x3fff) - top + originY)) == selectedIndex) {
					if (board.isRepeatable(RecordCache.keyToAction(cell))) {
						selectedIndex = -1;
					}
				} else if (selectedIndex != -1) {
					deselectCell(selectedIndex, (short) 0);
					selectedIndex = -1;
				}
			} else {
				short cell;
				// A press selects only a cell under the pointer whose tile still shows the idle
				// set; in auto mode a registered AnimatedMenu child or a skippable board leaves
				// nothing selected.
				if (what == -116
						&& (cell = RecordCache.cellAt((short) (param >> 18 & 0x3fff) - left + originX, (short) (param >> 4 & 0x3fff) - top + originY)) != -1
						&& !hasOtherFrame(cell)) {
					if (selectedIndex != -1) {
						deselectCell(selectedIndex, (short) 0);
					}
					if (!autoMode) {
						selectedIndex = cell;
						selectCell(cell, (short) 1);
					} else {
						boolean busy = false;
						if (cells[cell].getChild(0) instanceof AnimatedMenu) {
							busy = ((AnimatedMenu) cells[cell].getChild(0)).isRegistered();
						}
						if (!busy && !((BattleScene3) board).isSkippable()) {
							selectedIndex = cell;
							selectCell(cell, (short) 1);
						} else {
							selectedIndex = -1;
						}
					}
				}
			}
		}
		// Every event also reaches the base handler, whose result is returned.
		return super.handleEvent(target, what, param);
	}

	/**
	 * A nonzero state on an idle tile hides the highlight and moves the content down 5 pixels;
	 * deselectCell and refreshFrames later put it back with slotRect.
	 */
	public void selectCell(short index, short state) {
		if (hasOtherFrame(index)) {
			return;
		}

		// Cell n maps to tile child n+1, e.g. cell 0 to child 1.
		AnimatedTile tile = (AnimatedTile) getChild(index + 1);
		selectedIndex = index;

		if (cells[index].countChildren() > 0) {
			Widget content = cells[index].getChild(0);
			if (state != 0 && tile.frame == idleFrame) {
				setCellHighlight(index, false);
				content.setPosition(content.left, (short) (content.top + 5));
			}

			// Only Card content has its font changed along with the tile frame.
			if (content instanceof Card) {
				applyFrame(tile, state, (WrappedText) content);
			} else {
				applyFrame(tile, state, null);
			}

		} else {
			if (!autoMode) {
				setCellHighlight(index, false);
			}
		}
	}

	/**
	 * Acts only on tiles that are not idle; a nonzero state marks the cell filled, and state 0
	 * restores the highlight and the slot position before applyFrame sets the idle set.
	 */
	public void deselectCell(short index, short state) {
		if (hasOtherFrame(index)) {
			AnimatedTile tile = (AnimatedTile) getChild(index + 1);

			if (cells[index].countChildren() > 0) {
				if (state != 0) {
					filled[index] = true;
				}

				Widget content = cells[index].getChild(0);
				if (state == 0) {
					if (tile.frame != idleFrame) {
						setCellHighlight(index, true);
						content.setPositionFromArray(GameGlobals.slotRect(content, index));
					}
				}

				if (content instanceof Card) {
					applyFrame(tile, state, (WrappedText) content);
				} else {
					applyFrame(tile, state, null);
				}

			} else {
				if (!autoMode) {
					setCellHighlight(index, true);
				}
			}
		}
	}

	/**
	 * Only tiles in the select set revert, with their content placed back in its slot; attack and
	 * dead tiles stay.
	 */
	public final void refreshFrames() {
		for (int i = 0; i < 9; i++) {
			AnimatedTile tile = (AnimatedTile) getChild(i + 1);
			if (tile.frame == selectFrame) {
				if (cells[i].countChildren() > 0) {
					Widget content = cells[i].getChild(0);
					content.setPositionFromArray(GameGlobals.slotRect(content, (short) i));
				}

				tile.frame = idleFrame;
				// Re-running setFrame resizes the tile to the new set's frame at the same index.
				tile.setFrame(tile.frameIndex);
			}
		}
	}

	public final boolean hasOtherFrame(short index) {
		AnimatedTile tile = (AnimatedTile) getChild(index + 1);
		return tile.frame != idleFrame;
	}

	public Control getBoard() {
		return RecordCache.getRootView().session.battle;
	}

	/**
	 * Input counts only when the root view's hud flag is false and the battle's state3 is 5.
	 */
	public boolean canInteract() {
		BattleScene3 board = RecordCache.getRootView().session.battle;
		if (!RecordCache.getRootView().view.hud) {
			return board.state3 == 5;
		}
		return false;
	}

	/**
	 * State 3 gives the dead set and font 2, state 2 gives attack and font 1, and state 0 gives
	 * idle and font 0; any other state gives the select set and leaves the font alone.
	 */
	public final void applyFrame(AnimatedTile tile, short state, WrappedText text) {
		if (state == 3) {
			if (text != null) {
				text.setFont(GameGlobals.loadCardFont(2));
			}
			tile.frame = deadFrame;
			tile.setFrame(tile.frameIndex);
			return;
		}
		if (state == 2) {
			if (text != null) {
				text.setFont(GameGlobals.loadCardFont(1));
			}
			tile.frame = attackFrame;
			tile.setFrame(tile.frameIndex);
			return;
		}
		if (state == 0) {
			if (text != null) {
				text.setFont(GameGlobals.loadCardFont(0));
			}
			tile.frame = idleFrame;
			tile.setFrame(tile.frameIndex);
			return;
		}
		tile.frame = selectFrame;
		tile.setFrame(tile.frameIndex);
	}

	/**
	 * In auto mode the highlight child index+10 is hidden whatever visible asks.
	 */
	private void setCellHighlight(short index, boolean visible) {
		if (autoMode) {
			getChild(index + 10).setVisible(false);
			return;
		}
		getChild(index + 10).setVisible(visible);
	}

	/**
	 * Occupied cells lose their content and get an idle tile; empty cells keep their tile's
	 * current set.
	 */
	public final void resetCells() {
		for (int i = 0; i < 9; i++) {
			filled[i] = false;
			setCellHighlight((short) i, true);
			if (cells[i].countChildren() > 0) {
				cells[i].getChild(0).setParent(null);

				AnimatedTile tile = (AnimatedTile) getChild(i + 1);
				tile.frame = idleFrame;
				tile.setFrame(tile.frameIndex);
			}
		}

		selectedIndex = -1;
	}
}
