/**
 * Runs a round in which each level takes an entry whose byte sequence decides which cards are
 * dealt onto a nine-cell grid. The player then picks cells, and each pick is checked against the
 * next expected byte. state3 holds the outer phase, shared with the base class, and state4 holds
 * the sub-step. loadNextLevel starts dealing, advance and showResults walk the walker and overlay
 * animations through the reveal, and isRepeatable judges picks once state3 is 5. onEnter must run
 * before begin and loadNextLevel, because the board and the animation strings come from it. Timing
 * lives in tick counters fed by advance, onAction, handleKey and updateFrame.
 */
public final class StageSession extends BattleScene3 {
	/**
	 * Byte the next correct pick must match; it starts as the entry's first sequence byte and
	 * advances through board.readNextByte after each counted pick.
	 */
	private byte stepId;
	/**
	 * Sub-step counter: loadNextLevel sets 1 or 8, advance moves from 1 to 6 and then to 2 or 8,
	 * and showResults steps from 2 through 7 and back to 8; isFinished treats 1 to 7 as running.
	 */
	private short state4;
	private TileBoard board;
	public Look[] entries = null;
	private Sprite menu;
	private MenuItem walker;
	private NullTermString animStart;
	private NullTermString animMove;
	private NullTermString animHit;
	private NullTermString animPrepare;
	private NullTermString animReturn;
	private NullTermString animFinish;
	/**
	 * Counts up to 3000 ms once dealing starts, then is set to -1 so that advance counts moveTicks
	 * instead.
	 */
	private int holdTicks;
	/**
	 * Time since the last card was dealt; a card is dealt each time this reaches half the deck
	 * duration.
	 */
	private int moveTicks;
	/**
	 * Counted in handleKey; input opens once it reaches 2000 ms.
	 */
	private int idleTicks;
	/**
	 * Counted in onAction and reset to 0 by loadNextLevel, so the 2000 ms wait restarts for each
	 * level.
	 */
	private int waitTicks;
	/**
	 * Time left for input; it is set from the deck's timeLimit and reduced in updateFrame.
	 */
	private int remainingTime;
	/**
	 * Number of counted picks; when it reaches the sequence length, updateFrame ends the round.
	 */
	private int moveCount;
	/**
	 * Set on a timeout, on a miss, or on a pick counted with result 0; setSpeed then presses key 9
	 * instead of awarding the bonus.
	 */
	private boolean timeUp;
	
	public StageSession() {
		super(557073);
		stepId = (byte)0;
		state4 = 0;
		startTimer(557073, 0, 0);
	}
	
	@Override
	public final void resetState() {
		super.resetState();
	}
	
	@Override
	public final void onExit() {
		dispose();
		// Clears the grid cells and detaches the menu sprite before the base class runs its exit.
		if(hud != null) hud.resetCells();
		if(board != null) { board.release(); board = null; }
		if(entries != null) {
			for(int idx = 0; idx < counter; idx++) {
				if(entries[idx] != null) {
					Look entry = entries[idx];
					if(entry.text != null) {
						entry.text = null;
					}
					if(entry.sequence != null) {
						entry.sequence = null;
					}
					entries[idx] = null;
				}
			}
			entries = null;
		}
		if(menu != null) { menu.setParent(null); menu = null; }
		if(animStart != null) { animStart = null; }
		super.onExit();
	}
	
	@Override
	public final void onEnter() {
		super.onEnter();
		// Model values are read by byte key: 0 is the menu sprite and 3 to 8 are the six animation
		// strings used in later steps.
		SerialObject values = handle2.model;
		menu = (Sprite)values.getValue((byte)0);
		animStart = (NullTermString)values.getValue((byte)3);
		animMove = (NullTermString)values.getValue((byte)4);
		animHit = (NullTermString)values.getValue((byte)5);
		animPrepare = (NullTermString)values.getValue((byte)6);
		animReturn = (NullTermString)values.getValue((byte)7);
		animFinish = (NullTermString)values.getValue((byte)8);
		board = new TileBoard(primaryLayer, secondaryLayer);
	}
	
	@Override
	public final boolean isBlocked(int keyCode) {
		// While input is open (state3 5), a dial key highlights its cell with style 1 unless that
		// cell is filled; the key is still passed to the base class.
		if(state3 == 5) {
			if(RecordCache.isDialAction(keyCode)) {
				short cell = RecordCache.actionToKey(keyCode);
				if(!hud.filled[cell]) hud.selectCell(cell, (short)1);
			}
		}
		return super.isBlocked(keyCode);
	}
	
	@Override
	public final boolean isRepeatable(int keyCode) {
		// Judges a pick during input. A card whose colorIndex equals stepId is correct (result 1).
		// A card still on its own cell and not among the slot cards is counted but sets timeUp
		// (result 0). Anything else is a miss (-1). Every dial key on an unfilled cell that has
		// another frame is reported as handled.
		boolean handled = false;
		if(board != null && state3 == 5) {
			if(RecordCache.isDialAction(keyCode)) {
				short cell = RecordCache.actionToKey(keyCode);
				if(!hud.filled[cell] && hud.hasOtherFrame(cell)) {
					int result = -1;
					Sprite sprite;
					if((sprite = hud.cells[cell]) != null && sprite.countChildren() > 0) {
						Card card;
						if((card = (Card)sprite.getChild(0)).colorIndex == stepId) {
							moveCount++;
							stepId = board.readNextByte();
							result = 1;
						} else if(card.cell == cell) {
							TileBoard tiles = board;
							// The slots hold the 9 - n cards that are not in the sequence, where n
							// is the sequence length.
							int slotCount = 9 - RecordCache.cStringLength(tiles.deck.sequence.bytes);
							boolean inSlots = false;
							for(int slot = 0; slot < slotCount; slot++) {
								if(tiles.slots[slot] == card) inSlots = true;
							}
							if(!inSlots) {
								moveCount++;
								stepId = board.readNextByte();
								result = 0;
							}
						}
					}
					// A miss presses key 8 here and is penalised in the else branch below.
					if(result == -1) {
						((GameMain)GameGlobals.state.camera).menuState.pressKey(8);
					}
					handled = true;
					if(result != -1) {
						if(result == 0) timeUp = true;
						hud.deselectCell(cell, (short)3);
						// Scores the pick: points go onto costs with a matching 1000 on pending,
						// and the owner's rank gains the bit for this occurrence of the color.
						int points = board.deck.points;
						TileBoard tiles = board;
						byte color = ((Card)RecordCache.getRootView().session.battle.hud.cells[cell].getChild(0)).colorIndex;
						int bit = 0;
						int found = 0;
						// found is how many times this color already appears in the matched label,
						// so a repeated color maps to its later positions; with sequence ABA and
						// one A matched, bit becomes 2.
						for(int pos = tiles.label.indexOf(color, 0); pos != -1; pos = tiles.label.indexOf(color, pos + 1)) found++;
						int seen = 0;
						// bit of the first occurrence of this color in the sequence not yet matched
						for(int pos = tiles.deck.sequence.indexOf(color, 0); pos != -1; pos = tiles.deck.sequence.indexOf(color, pos + 1)) {
							if(++seen > found) {
								bit = pos;
								break;
							}
						}
						// The color is recorded only after the bit search, so found never counts
						// the current pick.
						tiles.label.insert(0, color);
						MenuPanel menuPanel = tiles.owner;
						menuPanel.rank |= 1 << bit;
						int length = RecordCache.cStringLength(menuPanel.label.bytes);
						// flag ends up at length/2 and drops by one per step while index walks
						// back two characters; for length 5, indices 4, 2 and 0 test rank bits 2,
						// 1 and 0, and each set bit wraps its character.
						int flag = length / 2 + 1;
						NullTermString text = new NullTermString(menuPanel.label);
						int index = length - 1;
						flag--;
						while(index >= 0) {
							if((menuPanel.rank & 1 << flag) >> flag == 1) RecordCache.wrapTag(text, text.substring(index, 1), index, false);
							index -= 2;
							flag--;
						}
						menuPanel.panel.setText(text, true);
						costs.push(points);
						pending.push(1000);
						// The popup uses the large style for 100 points or more.
						int large = points < 100 ? 0 : 1;
						ResultView popup = new ResultView(palette, new NullTermString(points), (short)large);
						Sprite target = hud.cells[cell];
						Widget widget = target;
						Card targetCard = (Card)target.getChild(0);
						// Centers the popup over the cell, then clamps it into children so it is
						// not drawn past either edge.
						int center = widget.getAbsoluteLeft() + (widget.width - popup.width) / 2;
						int x = 0;
						if(center > 0) { x = center; }
						if(center + popup.width > children.width) { x = children.width - popup.width; }
						int y = widget.getAbsoluteTop() - popup.height;
						popup.setParent(children);
						popup.setPosition((short)x, (short)y);
						popup.renderPath((short)x, (short)(y - 36));
						targetCard.updateCard();
						return handled;
					} else {
						timeUp = true;
						hud.deselectCell(cell, (short)2);
						// A miss takes 5000 ms off the countdown and calls countdownSecond five
						// times.
						CountdownTimer timer = controller;
						timer.remaining -= 5000;
						for(int i = 0; i < 5; i++) {
							timer.countdownSecond();
						}
						((Card)hud.cells[cell].getChild(0)).updateCard();
					}
				}
			}
		}
		return handled;
	}
	
	@Override
	public final void begin() {
		super.begin();
		walker = (MenuItem)((GameMain)GameGlobals.state.camera).imageCache.acquire(9, 425997, 108, 0);
		RecordCache.getRootView().view.phase = (short)0;
		// phase -1 makes the first loadNextLevel pick entry 0 and skip clearing a selection.
		phase = -1;
	}
	
	@Override
	public final void resetController() {
		GameScreen screen;
		// Acts only in state3 2, which loadNextLevel sets: it resets the router and closes an
		// active list menu found in cache slot 0.
		if(state3 == 2) {
			if((screen = (ListMenu)((GameMain)GameGlobals.state.camera).imageCache.findActive(0)) != null) {
				ScreenRouter router = RecordCache.getRootView().view.backdrop;
				router.current = null;
				router.active = null;
				router.lastKey = -1;
				router.suspended = false;
				screen.arrangeContents();
				screen.state2 = (byte)3;
			}
		}
	}
	
	/**
	 * Prepares the next level: picks its entry, builds n card bodies and 9 - n slots, gives each
	 * card a cell, resets every counter, then starts either the overlay (state4 1) or the walker
	 * (state4 8).
	 */
	private void loadNextLevel() {
		if(phase >= 0) board.clearSelection();
		phase++;
		hud.resetCells();
		int level = phase;
		
		// Once phase reaches counter, levels are chosen at random from the first counter entries
		// instead of in order.
		if(phase >= counter)
			level = GameGlobals.randomBelow(counter - 1);
	
		Look entry = entries[level];
		int cardCount = RecordCache.cStringLength(entry.sequence.bytes);
	
		// Nine cells in all: n sequence cards and 9 - n remaining slots.
		Card[] bodies = new Card[cardCount];
		Card[] slots = new Card[9 - cardCount];
	
		Widget levelPanel = primaryLayer;
		TileBoard tiles;
		if((tiles = board).bodies != null && tiles.slots != null) {
			tiles.disposeCards();
		}
		tiles.deck = entry;
		tiles.bodies = bodies;
		tiles.slots = slots;
		tiles.pos = 0;
		tiles.label.appendBytes(RecordCache.stringToBytes("\000").bytes);
		int length = RecordCache.cStringLength(tiles.deck.sequence.bytes);
		tiles.setBounds((short)0, (short)0, levelPanel.width, levelPanel.height);
		tiles.setParent(tiles.leftNeighbor);
	
		int index = 0;
	
		RingBuffer order = new RingBuffer(9);
		
		// When the battle is ready, cells are pushed in the fixed order 8,6,5,4,3,2,1,7,0, with 7
		// moved next to 0; otherwise 8 down to 0 are pushed and shuffled.
		boolean ordered = RecordCache.getRootView().session.battle.isReady();
	
		for(int i = 8; i >= 0; i--) {
			if(i != 7 || !ordered) {
				if(i == 0 && ordered)
					order.push(7);
				order.push(i);
			}
		}
		if(!ordered)
			order.shuffle();
	
		for(int i = 0; i < length; i++) {
			NullTermString letter = new NullTermString(tiles.deck.sequence.substring(index, 1));
			NullTermString copy = new NullTermString(letter);
			// Each card takes the next cell from order, so with n cards only n of the nine entries
			// are used.
			tiles.bodies[index] = new Card(GameGlobals.loadCardFont(0), copy, (short)order.pop());
			index++;
		}
	
		moveTicks = 0;
		holdTicks = idleTicks = waitTicks = remainingTime = moveCount = 0;
		timeUp = false;
	
		stepId = entry.sequence.bytes[0];
		BattleState view = RecordCache.getRootView().view;
		ScreenRouter router = view.backdrop;
		router.current = null;
		router.active = null;
		router.lastKey = -1;
		router.suspended = false;
		// isReady picks the route: the overlay plays animMove first, or the walker goes straight
		// to the entry text with its sequence tagged.
		if(isReady()) {
			state4 = (short)1;
			overlay.spawn(this, animMove);
		} else {
			state4 = (short)8;
			NullTermString text = new NullTermString(entry.text);
			RecordCache.wrapTag(text, entry.sequence, 0, true);
		
			Control control = walker;
			control.state = (byte)5;
			control.visible2 = true;
			walker.spawn(this, text);
		}
		view.phase = (short)0;
		state3 = (short)2;
	}
	
	public final void setSpeed(short param) {
		// Ends the round. On timeUp only key 9 is pressed. Otherwise key 10 is pressed, the deck
		// bonus is scored and shown centred on the menu, and a toast with the uppercased animStart
		// text is added. In both cases state3 becomes 6.
		if(timeUp) {
			((GameMain)GameGlobals.state.camera).menuState.pressKey(9);
		} else {
			((GameMain)GameGlobals.state.camera).menuState.pressKey(10);
			int bonus = board.deck.bonus;
			costs.push(bonus);
			pending.push(1000);
			NullTermString score = new NullTermString(bonus);
			int large = bonus < 100 ? 0 : 1;
			ResultView popup = new ResultView(palette, score, (short)large);
			int x = menu.left + menu.width / 2 - popup.width / 2;
			int y = menu.top + menu.height / 2 - popup.height / 2;
			popup.setParent(children);
			popup.setPosition((short)x, (short)y);
			popup.renderPath((short)x, (short)(y - 36));
	
			PlayerState root = RecordCache.getRootView();
			NullTermString message = animStart;
			BattleState view = root.view;
			ListPanel toast = (ListPanel)((GameMain)GameGlobals.state.camera).imageCache.acquire(16, 425997, 0, 0);
			toast.setParent(this);
			NullTermString text = new NullTermString(message);
			text.toUpperCase();
			// The toast's text layout is value 2 of this resource node, and the handle is released
			// once the layout is taken.
			ResourceSlot pack = RecordCache.getResources().resolveNode(1081377, (short)11, 0);
			TextLayout element = (TextLayout)pack.model.getValue(2);
			RecordCache.releaseHandle(pack);
			toast.panel = RecordCache.createItem(text, element, toast.frameList, false, (byte)1, (short)226);
			toast.scrollOffset = 1000;
	
			view.phase = (short)0;
		}
		state3 = (short)6;
	}
	
	@Override
	public final void beginRound() {
		board.clearSelection();
		super.beginRound();
	}
	
	public final int getKind() {
		return 35;
	}
	
	public final short getSpacing() {
		return 171;
	}
	
	@Override
	public final boolean isReady() {
		// Checked case by case: lives 2 gives false; lives 1 gives false only when input is dirty
		// and state4 is 8; any other lives value gives true exactly when input is not dirty.
		return !((GameMain)GameGlobals.state.camera).inputState.dirty && lives != 2 || state4 != 8 && lives == 1;
	}
	
	@Override
	public final boolean isFinished() {
		return state4 > 0 && state4 < 8;
	}
	
	@Override
	public final void dispose() {
		if(walker != null) { walker.dismiss(); walker = null; }
		if(board != null) { board.release(); board = null; }
		// Entries are cleared only up to counter, so the array must hold at least counter items.
		if(entries != null) {
			for(int idx = 0; idx < counter; idx++) {
				if(entries[idx] != null) {
					Look entry = entries[idx];
					if(entry.text != null) {
						entry.text = null;
					}
					if(entry.sequence != null) {
						entry.sequence = null;
					}
					entries[idx] = null;
				}
			}
			entries = null;
		}
		entries = null;
		super.dispose();
	}
	
	public final void onAction(int delta) {
		waitTicks += delta;
		// Waits at least 2000 ms and for both animations before moving on to the next level; the
		// walker has had its turn once it was closed and dismissed (done).
		if(waitTicks >= 2000
				&& walker.isDone()
				&& (overlay == null || overlay.isIdle()))
			loadNextLevel();
	}
	
	public final void showMenu() {
		// Loads the next level as soon as both the walker and the overlay are idle, skipping the
		// 2000 ms wait that onAction uses.
		if(walker.isIdle()
				&& (overlay == null || overlay.isIdle()))
			loadNextLevel();
	}
	
	public final void advance(int delta) {
		// Dealing (state4 8 or 2): holds for 3000 ms, closes the walker, then deals one card per
		// half duration.
		if(state4 == 8 || state4 == 2) {
			// The walker is started once it is spawned (active) and not yet opened (idle).
			if(walker.isIdle() && walker.isActive()) {
				MenuItem item = walker;
				item.state2 = 1;
				item.scrollPos = 0;
				item.dragging = false;
				item.register();
			}
			// moveTicks only grows after the hold ends, so the hold delays dealing.
			if(holdTicks >= 0) holdTicks += delta;
			else moveTicks += delta;
			if(holdTicks >= 3000) {
				holdTicks = -1;
				if(walker.isActive()) {
					ScreenRouter router = RecordCache.getRootView().view.backdrop;
					router.current = null;
					router.active = null;
					router.lastKey = -1;
					router.suspended = false;
					GameScreen screen = walker;
					screen.arrangeContents();
					screen.state2 = (byte)3;
					// When ready, the overlay takes over from the walker with animHit.
					if(isReady()) {
						Control control = overlay;
						control.state = (byte)5;
						control.visible2 = true;
						overlay.spawn(this, animHit);
						RecordCache.getRootView().view.phase = (short)0;
					}
				}
			}
			if(moveTicks >= board.deck.duration / 2) {
				int moved;
				TileBoard tiles;
				if((tiles = board).pos >= RecordCache.cStringLength(tiles.deck.sequence.bytes)) {
					moved = 0;
				} else {
					Card card;
					short cell = (card = tiles.bodies[tiles.pos]).cell;
					card.place(GameGlobals.getSlotBounds(card, cell));
					card.setParent(tiles.leftNeighbor);
					// The target is the slot rectangle offset by the cell's absolute position.
					short[] target = RecordCache.copyShortPair(GameGlobals.slotRect(card, cell));
					Widget cellWidget = RecordCache.getRootView().session.battle.hud.cells[cell];
					target[0] = (short)(cellWidget.getAbsoluteLeft() + target[0]);
					target[1] = (short)(cellWidget.getAbsoluteTop() + target[1]);
					short targetX = target[0];
					short targetY = target[1];
					int time = tiles.deck.duration;
					short startX = card.left;
					short startY = card.top;
					// Example: start (0,0), target (100,40) and duration 800 give quarter 200 and
					// key points (0,0) at 0, (50,20) at 200, (75,30) at 400 and (100,40) at 800.
					int quarter = time / 4;
					int distX = startX - targetX;
					if(distX < 0) distX = -distX;
					int distY = startY - targetY;
					if(distY < 0) distY = -distY;
					int dirX = startX > targetX ? -1 : 1;
					int dirY = startY > targetY ? -1 : 1;
					// key points: start, halfway, three quarters, target
					int[] point = new int[2];
					point[0] = startX;
					point[1] = startY;
					GameGlobals.packCodeBits(0, (short)0, point, card.frames);
					int halfX = distX / 2;
					int midX = halfX * dirX + startX;
					int halfY = distY / 2;
					int midY = startY + halfY * dirY;
					point[0] = midX;
					point[1] = midY;
					GameGlobals.packCodeBits(1, (short)quarter, point, card.frames);
					point[0] = halfX / 2 * dirX + midX;
					point[1] = midY + halfY / 2 * dirY;
					GameGlobals.packCodeBits(2, (short)(quarter * 2), point, card.frames);
					point[0] = targetX;
					point[1] = targetY;
					GameGlobals.packCodeBits(3, (short)time, point, card.frames);
					// The animator is emptied before the movement is added, so earlier paths do
					// not play.
					card.animator.removeAll();
					card.animator.addItem(card.movement, time);
					card.animator.register();
					tiles.pos++;
					moved = 1;
				}
				if(moved == 0) {
					// After the last card, it waits a full duration so that card lands before the
					// summary panel is built.
					if(moveTicks < board.deck.duration) return;
					tiles = board;
					tiles.pos = 0;
					BattleState view = RecordCache.getRootView().view;
					NullTermString sequence = tiles.deck.sequence;
					Sprite parent = tiles.rightNeighbor;
					// The panel shows the sequence letters joined by '-', centred in a box 200
					// wide and as tall as data[1] of its first font; the board keeps it as owner
					// so that isRepeatable can mark ranks.
					MenuPanel menuPanel = (MenuPanel)((GameMain)GameGlobals.state.camera).imageCache.acquire(6, 327690, 0, 0);
					menuPanel.rank = 0;
					menuPanel.setParent(parent);
					menuPanel.label.append(sequence);
					menuPanel.panel = new WrappedText();
					TextLayout first = menuPanel.loadIcon(15);
					TextLayout second = menuPanel.loadIcon(19);
					TextLayout[] elements = new TextLayout[2];
					elements[0] = first;
					elements[1] = second;
					menuPanel.panel.setFonts(elements, (short)2);
					menuPanel.label.append(sequence.substring(0, 1));
					for(int i = 1; i < RecordCache.cStringLength(sequence.bytes); i++) {
						menuPanel.label.appendBytes(new NullTermString("-").bytes);
						menuPanel.label.appendBytes(sequence.substring(i, 1).bytes);
					}
					menuPanel.panel.setText(new NullTermString(menuPanel.label), true);
					short height = (short)((TileLookup)first.font).data[1];
					WrappedText box;
					if((box = menuPanel.panel).align != 1) {
						box.align = 1;
						box.invalidate();
					}
					menuPanel.panel.setSize((short)200, height);
					menuPanel.panel.setParent(menuPanel.frameList);
					view.phase = (short)0;
					tiles.owner = menuPanel;
					state3 = (short)3;
				}
				// Reset after every step, so the next card waits another half duration.
				moveTicks = 0;
			}
		} else {
			// Outside dealing, an idle overlay is started. In state4 1, once the overlay is dirty,
			// it is closed and the walker shows the entry text (state4 6). In state4 6, the walker
			// is started and state4 becomes 2 or 8 according to isReady.
			if(overlay != null) {
				if(overlay.isIdle()) {
					MenuItem item = overlay;
					item.state2 = 1;
					item.scrollPos = 0;
					item.dragging = false;
					item.register();
				}
				if(state4 == 1 && overlay.dirty) {
					GameScreen screen = overlay;
					screen.arrangeContents();
					screen.state2 = (byte)3;
					Look entry = board.deck;
					NullTermString text = new NullTermString(entry.text);
					RecordCache.wrapTag(text, entry.sequence, 0, false);
					BattleState view = RecordCache.getRootView().view;
					walker.spawn(this, text);
					ScreenRouter router = view.backdrop;
					router.current = null;
					router.active = null;
					router.lastKey = -1;
					router.suspended = false;
					view.phase = (short)0;
					state4 = (short)6;
				}
			}
			if(state4 == 6 && walker.isIdle() && walker.isActive()) {
				if(isReady()) state4 = (short)2;
				else state4 = (short)8;
				MenuItem item = walker;
				item.state2 = 1;
				item.scrollPos = 0;
				item.dragging = false;
				item.register();
				return;
			}
		}
	}
	
	public final void showResults() {
		BattleState view = RecordCache.getRootView().view;
		// Below 8 the reveal is stepped through; from 8 on, input opens once no card is in range.
		if(state4 < 8) {
			// An idle overlay is restarted, except in state4 7, where it is dropped, input is
			// marked dirty and the round returns to state4 8 and state3 6.
			if(overlay.isIdle()) {
				if(state4 == 7) {
					overlay = null;
					((GameMain)GameGlobals.state.camera).inputState.dirty = true;
					state4 = (short)8;
					ScreenRouter router = view.backdrop;
					router.current = null;
					router.active = null;
					router.lastKey = -1;
					router.suspended = false;
					phase = -1;
					state3 = (short)6;
					view.leftBar.applyState(-1, 0);
					((GameMain)GameGlobals.state.camera).soundPlayer.setTransition(2);
				} else {
					ScreenRouter router = view.backdrop;
					router.current = null;
					router.active = null;
					router.lastKey = -1;
					router.suspended = false;
					MenuItem item = overlay;
					item.state2 = 1;
					item.scrollPos = 0;
					item.dragging = false;
					item.register();
				}
			} else if(state4 == 2) {
				// Waits until no card is in range before laying out the cards and starting the
				// reveal at step 3.
				if(!board.hasCardInRange()) {
					board.layoutCards();
					state4 = (short)3;
				}
			} else if(overlay.dirty && state4 != 7) {
				// Each step runs once the overlay is dirty: 3 shows the sequence cards and hides
				// the rest with animPrepare, 4 swaps to the remaining slots with animReturn, 5
				// plays animFinish, and 6 closes the overlay.
				switch(state4) {
					case 3: {
						TileBoard tiles = board;
						CardGrid grid = RecordCache.getRootView().session.battle.hud;
						int cardCount = RecordCache.cStringLength(tiles.deck.sequence.bytes);
						for(int i = 0; i < cardCount; i++) {
							tiles.bodies[i].updateCard();
							grid.selectCell(tiles.bodies[i].cell, (short)3);
						}
						int slotCount = 9 - cardCount;
						for(int i = 0; i < slotCount; i++)
							tiles.slots[i].setVisible(false);
						overlay.initSlot(animPrepare, (short)108);
						state4 = (short)4;
						break;
					}
					case 4: {
						TileBoard tiles = board;
						CardGrid grid = RecordCache.getRootView().session.battle.hud;
						int cardCount = RecordCache.cStringLength(tiles.deck.sequence.bytes);
						for(int i = 0; i < cardCount; i++) {
							tiles.bodies[i].setVisible(false);
							grid.deselectCell(tiles.bodies[i].cell, (short)0);
						}
						for(int i = 0; i < 9 - cardCount; i++) {
							tiles.slots[i].setVisible(true);
							tiles.slots[i].updateCard();
							grid.selectCell(tiles.slots[i].cell, (short)2);
						}
						overlay.initSlot(animReturn, (short)108);
						state4 = (short)5;
						break;
					}
					case 5:
						overlay.initSlot(animFinish, (short)108);
						state4 = (short)6;
						break;
					case 6: {
						GameScreen screen = overlay;
						screen.arrangeContents();
						screen.state2 = (byte)3;
						board.clearSelection();
						state4 = (short)7;
						break;
					}
				}
			}
		} else if(!board.hasCardInRange()) {
			board.layoutCards();
			remainingTime = board.deck.timeLimit;
			state3 = (short)5;
		}
	}
	
	public final void handleKey(int delta) {
		// After 2000 ms, idleTicks restarts at 0, remainingTime is refilled, any overlay is closed
		// and input opens (state3 5).
		if((idleTicks += delta) >= 2000) {
			idleTicks = 0;
			remainingTime = board.deck.timeLimit;
			if(overlay != null) {
				ScreenRouter router = RecordCache.getRootView().view.backdrop;
				router.current = null;
				router.active = null;
				router.lastKey = -1;
				router.suspended = false;
				GameScreen screen = overlay;
				screen.arrangeContents();
				screen.state2 = (byte)3;
			}
			state3 = (short)5;
		}
	}
	
	public final void updateFrame(int frame, int delta) {
		super.updateFrame(frame, delta);
		remainingTime -= delta;
		// Completion is checked before the timeout, so finishing on the same frame that time runs
		// out still goes through setSpeed.
		if(moveCount >= RecordCache.cStringLength(board.deck.sequence.bytes)) {
			setSpeed((short)-1);
			hud.refreshFrames();
			return;
		}
		if(remainingTime <= 0) {
			timeUp = true;
			hud.refreshFrames();
			state3 = (short)6;
		}
	}
}
