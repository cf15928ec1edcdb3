/**
 * Runs the battle view's in-game menu layer on top of the shared image-cache slot pool. Input
 * queries, events and presses go first to each active, visible pool slot and reach the superclass
 * only if no slot takes them. isFeatureUnlocked opens menu pages by action code and closes them
 * with code 3, switching hud and phase. While phase is 0, onTick steps the pool slots' transitions
 * and returns phase to 1 once the pages have settled. onAttach wires the panels and router, and
 * onDispose unwires them and empties the pool.
 */
public final class BattleState extends Listener {
	/**
	 * Phase saved when the main menu opens from the closed state; action 3 restores it and then
	 * resets it to 1.
	 */
	private int savedPhase;
	/**
	 * 0 while a newly opened page is waiting in onTick for the pool to settle, 1 otherwise.
	 */
	public int phase;
	private ResourceSlot workSprite;
	public Sprite leftPanel;
	public Sprite rightPanel;
	private Sprite targetSprite;
	private Sprite boardFrame;
	private Sprite overlaySprite;
	/**
	 * True while the menu layer is open. BattleScreen.canInteract and onTick's settle check read
	 * it through the root view.
	 */
	public boolean hud;
	/**
	 * Set by requestMenu when the view is not yet in state 5, so that onTick retries the request.
	 */
	private boolean pendingRedraw;
	public ScreenRouter backdrop;
	private ElementType21 activeMenu;
	/**
	 * Sound transition that was current when the menu opened, restored by action 3.
	 */
	private int savedVolume;

	public BattleState() {
		super(58, 917532);
		this.savedPhase = 1;
		// Starting at phase 1 with hud false makes each onTick request player state 2.
		this.phase = 1;
		this.savedVolume = 1;
		flags |= 4;
	}

	public final void onLoad() {
		super.onLoad();
		// The work sprite is also stored in the menu key map's third slot; onDispose clears that
		// slot before it releases the sprite.
		workSprite = RecordCache.getResources().resolveNode(163845, (short) 11, 0);
		((GameMain) GameGlobals.state.camera).menuState.keyMap.third = workSprite;
	}

	public final boolean isLoaded() {
		boolean stepUnderWay = false;
		Equipment script = RecordCache.getRootView().script;
		if (script != null) {
			stepUnderWay = script.count() != 0;
		}
		// Ready as soon as a chapter step is under way, otherwise only once both the superclass and the
		// work sprite are loaded.
		return stepUnderWay || super.isLoaded() && GameGlobals.isHandleValid(workSprite);
	}

	public final void onUpdate() {
		super.onUpdate();
		// The application is paused (hidden, or held up past the watchdog's gap): the game comes
		// back with its pause menu open.
		requestMenu();
	}

	public final void onAttach() {
		super.onAttach();
		PlayerState gameState = RecordCache.getRootView();
		// A busy player state (a scene loading) takes save block 2 back instead of restarting at state
		// 0.
		if (gameState.busy) {
			// The state is reset before block 2 is read, so the read starts from a cleared state.
			SaveCodec codec = GameGlobals.getEngine();
			gameState.reset();
			codec.read(2);
		} else {
			gameState.reset();
			gameState.faded = false;
			gameState.requestState((byte) 0, -1);
		}

		// These are the same bar states that action 3 restores when no text input screen is
		// active.
		leftBar.applyState(-1, -1);
		rightBar.applyState(2, -22);
		SerialObject s = resource.model;
		leftPanel = (Sprite) s.getValue(2);
		rightPanel = (Sprite) s.getValue(3);
		targetSprite = (Sprite) s.getValue(4);
		// The board frame is a child of the left panel with the same bounds, and it becomes the
		// router's overlay host.
		boardFrame = new Sprite();
		boardFrame.setParent(leftPanel);
		Widget target = leftPanel;
		boardFrame.setBoundsFromArray(RecordCache.newShortQuad(target.left, target.top, target.width, target.height));
		backdrop = gameState.router;
		backdrop.host = leftPanel;
		backdrop.overlayHost = boardFrame;
		// Other code reaches this view through the root view, for example to read hud.
		gameState.view = this;
		phase = 1;
		// Paired with onRelease on the same slot when the menu opens.
		RecordCache.getSlots()[23].onReset();
	}

	public final void onDispose() {
		((GameMain) GameGlobals.state.camera).levelLoader.active = false;
		activeMenu = null;
		leftPanel = null;
		rightPanel = null;
		if (RecordCache.getRootView().session != null) {
			RecordCache.getRootView().session.clearSession();
		}
		SlotPool pool = ((GameMain) GameGlobals.state.camera).imageCache;
		if (pool.slots != null) {
			// Every slot is detached from its parent in a first pass, before any slot is disposed
			// and its entry nulled in the second pass.
			for (int i = 0; i < pool.capacity; ++i) {
				if (pool.slots[i] != null) {
					pool.slots[i].setParent((Sprite) null);
				}
			}

			for (int i = 0; i < pool.capacity; ++i) {
				if (pool.slots[i] != null) {
					pool.slots[i].dispose();
					pool.slots[i] = null;
				}
			}
		}
		// Clears every link and flag on the router and unregisters it, so no page or host survives
		// into the next attach.
		ScreenRouter router = RecordCache.getRootView().router;
		if (router != null) {
			router.host = null;
			router.overlayHost = null;
			router.current = null;
			router.active = null;
			router.lastKey = -1;
			router.suspended = false;
			router.unregister();
			router.source = null;
			router.target = null;
			router.handler = null;
		}
		ChannelController menuState = ((GameMain) GameGlobals.state.camera).menuState;
		menuState.refresh();
		menuState.clearDisplay();
		menuState.keyMap.third = null;
		// The work sprite is released here, after the key map's reference to it is cleared.
		if (workSprite != null) {
			RecordCache.releaseHandle(workSprite);
		}
		if (this.boardFrame != null) {
			this.boardFrame.setParent((Sprite) null);
			this.boardFrame = null;
		}
		if (overlaySprite != null) {
			overlaySprite.setParent((Sprite) null);
			overlaySprite = null;
		}
		// The root view is released before the superclass disposal runs.
		RecordCache.getRootView().release();
		super.onDispose();
	}

	public final void onSuspend() {
		super.onSuspend();
		startUpdates();
	}

	public final boolean isRepeatable(int pressType) {
		boolean handled = false;
		SlotPool pool = ((GameMain) GameGlobals.state.camera).imageCache;

		// The short-circuit || means that once one slot answers true, later slots are not asked.
		for (int i = 0; i < pool.capacity; ++i) {
			if (pool.slots[i] != null && pool.slots[i].isActive()) {
				if (pool.slots[i].isVisible()) {
					handled = handled || pool.slots[i].isRepeatable(pressType);
				}
			}
		}
		return handled;
	}

	public final boolean isBlocked(int pressType) {
		boolean blocked = false;
		SlotPool pool = ((GameMain) GameGlobals.state.camera).imageCache;

		for (int i = 0; i < pool.capacity; ++i) {
			if (pool.slots[i] != null && pool.slots[i].isActive()) {
				if (pool.slots[i].isVisible()) {
					blocked = blocked || pool.slots[i].isBlocked(pressType);
				}
			}
		}
		return blocked;
	}

	public final boolean onTouch(MultiTapInput e) {
		// If the input display has no text, both bars get their default states; otherwise they get
		// their editing states.
		NullTermString s = new NullTermString(e.display.getDisplayText());
		if (s.isEmpty()) {
			leftBar.applyState(-1, 0);
			rightBar.applyState(-1, 0);
		} else {
			leftBar.applyState(4, -1);
			rightBar.applyState(0, 2);
		}
		return super.onTouch(e);
	}

	public final void onTick(int fx, int fy) {
		// At phase 1 with the menu closed, player state 2 is requested again on every tick.
		if (phase == 1 && !hud) {
			RecordCache.getRootView().requestState((byte) 2, -1);
		} else if (phase == 0) {
			SlotPool pool = ((GameMain) GameGlobals.state.camera).imageCache;
			boolean moving = false;
			DialogToggler panel = RecordCache.getPanel();
			for (int i = 0; i < pool.capacity; ++i) {
				Control slot = pool.slots[i];
				// Only slots that are neither active nor done are in transition and get stepped.
				if (slot != null && !slot.isActive() && !slot.isDone()) {
					boolean stepping = false;
					if (slot.state != 5 && slot.state != 1) {
						stepping = true;
						// Slot animation advances only while the loading overlay is up (its first model sprite
						// hangs on this game).
						if (GameGlobals.isHandleValid(panel.host)
								&& ((Sprite) panel.host.model.getValue(0)).parent == (GameMain) GameGlobals.state.camera) {
							// With the overlay up the slot's nodes load at once, as a screen's do
							// (ScreenManager): its onEnter lays it out from them.
							RecordCache.getResources().deferFree = true;
							try {
								slot.onEnter();
							} catch (OutOfMemoryError e) {
								if (pool.slots != null) {
									for (int j = 0; j < pool.capacity; ++j) {
										if (pool.slots[j] != null && pool.slots[j].isDone()) {
											pool.slots[j].setParent((Sprite) null);
											pool.slots[j].dispose();
											pool.slots[j] = null;
										}
									}
									pool.compact();
								}
								// After an out-of-memory error, finished slots are freed and the
								// pool is compacted. The failed slot is then resumed, and
								// deferFree is still cleared on the following line.
								slot.onResume();
								System.gc();
							}
							RecordCache.getResources().deferFree = false;
						}
					}
					// An enabled slot is paused and does not count as moving, even if it was
					// stepped this tick.
					if (slot.isEnabled()) {
						stepping = false;
						slot.onPause();
					}
					moving = moving || stepping;
				}
			}
			// The loading overlay stays up while any slot is still mid-transition.
			panel.setEnabled(moving);

			// все элементы либо закрыты, либо открыты
			boolean settled = true;
			// The pool is settled when every non-null slot is either active or in state 4.
			for (int i = 0; i < pool.capacity; ++i) {
				if (pool.slots[i] != null && pool.slots[i].state != 4 && !pool.slots[i].isActive()) {
					settled = false;
					break;
				}
			}
			if (!settled) {
				boolean menusSettled = false;
				// With the menu open, only menu page kinds 21, 19, 14, 24 and 25 must settle.
				// Example: an inactive kind 7 slot at state 2 blocks the full check, but if every
				// menu page is settled, phase still returns to 1. With the menu closed and the
				// pool unsettled, phase stays 0.
				if (RecordCache.getRootView().view.hud) {
					menusSettled = true;
					for (int i = 0; i < pool.capacity; ++i) {
						int kind;
						if (pool.slots[i] != null && ((kind = pool.slots[i].getKind()) == 21 || kind == 19 || kind == 14 || kind == 24
								|| kind == 25)
								&& pool.slots[i].state != 4 && !pool.slots[i].isActive()) {
							menusSettled = false;
							break;
						}
					}
				}
				if (menusSettled) {
					phase = 1;
					RecordCache.getPanel().setEnabled(false);
				}
			} else {
				phase = 1;
				RecordCache.getPanel().setEnabled(false);
			}
		}

		// A deferred requestMenu is retried once per tick, before the superclass tick.
		if (pendingRedraw) {
			pendingRedraw = false;
			requestMenu();
		}
		super.onTick(fx, fy);
	}

	public final boolean isFeatureUnlocked(int action) {
		PlayerState playerState = RecordCache.getRootView();
		boolean result;
		// A busy player state claims every action, and none of the menu logic runs.
		if (playerState.busy) {
			result = true;
		} else {
			SlotPool pool = ((GameMain) GameGlobals.state.camera).imageCache;
			boolean enabled = false;

			// As in isRepeatable, the first slot that accepts the key stops the others from being
			// asked.
			for (int i = 0; i < pool.capacity; ++i) {
				if (pool.slots[i] != null && pool.slots[i].isActive()) {
					if (pool.slots[i].isVisible()) {
						enabled = enabled || pool.slots[i].acceptsKey(action);
					}
				}
			}
			boolean handled = enabled;
			if (!enabled) {
				if (action == -22) {
					SlotPool imageCache = ((GameMain) GameGlobals.state.camera).imageCache;
					// The main menu (-22) opens from the closed state. With the menu already open,
					// it opens only at phase 1 and when no kind 19 page is active.
					if (!hud || phase == 1 && imageCache.findActive(19) == null) {
						TransitionState soundPlayer = ((GameMain) GameGlobals.state.camera).soundPlayer;
						// Entering from the closed state unregisters the session, restarts a
						// finished controller, locks the script and saves the sound transition and
						// phase for action 3.
						if (!hud) {
							BattleSession session = RecordCache.getRootView().session;
							session.unregister();
							BattleScene3 battle;
							if (session.battle != null && (battle = session.battle).controller != null && battle.controller.finished) {
								battle.controller.restart();
							}
							playerState.script.locked = true;
							((GameMain) GameGlobals.state.camera).imageCache.setPaused(false);
							savedVolume = soundPlayer.current;
							savedPhase = phase;
						}
						soundPlayer.setTransition(1);
						// A main-menu page that already exists is not acquired again. Only the
						// sound transition, hud and the slot 23 call are applied again.
						if (activeMenu == null) {
							activeMenu = (ElementType21) ((GameMain) GameGlobals.state.camera).imageCache.acquire(21, 425997, 0, 0);
							ElementType21 menu = activeMenu;
							menu.parentScreen = RecordCache.getRootView().view;
							menu.setParent(targetSprite);
							menu.setTitle(RecordCache.getText(1048608, 10));
							// The five items carry the action codes handled by this method: 3
							// (close), -24, 4, -28 and -27.
							if (!menu.hasItems()) {
								menu.menuList.setCount(5);
								menu.createItem(RecordCache.getText(1048608, 12), 3);
								menu.createItem(RecordCache.getText(1048608, 13), -24);
								menu.createItem(RecordCache.getText(983070, 12), 4);
								menu.createItem(RecordCache.getText(1048608, 14), -28);
								menu.createItem(RecordCache.getText(1048608, 15), -27);
							}
							// A page the pool gives back once done is opened again, as onTick does a new one.
							ScreenRouter.reopen(menu);
							// Phase 0 makes onTick wait until the new page settles.
							phase = 0;
						}
						handled = true;
						hud = true;
						RecordCache.getSlots()[23].onRelease();
					}
				} else if (action == -28) {
					// Opening a sub-page drops the main-menu reference, so a later -22 acquires a
					// fresh main menu. The right bar gets -22, the same value as the main-menu
					// action code.
					activeMenu = null;
					rightBar.applyState(0, -22);
					ScaledSprite menu = (ScaledSprite) ((GameMain) GameGlobals.state.camera).imageCache.acquire(24, 425997, 0, 0);
					menu.parentScreen = RecordCache.getRootView().view;
					menu.setParent(targetSprite);
					menu.setTitle(RecordCache.getText(1048608, 18));
					if (!menu.hasItems()) {
						// The second item (-22) returns to the main menu. This method has no
						// branch for -84, so that code goes to the superclass.
						menu.menuList.setCount(2);
						menu.createItem(RecordCache.getText(1048608, 16), -84);
						menu.createItem(RecordCache.getText(1048608, 17), -22);
					}
					ScreenRouter.reopen(menu);
					phase = 0;
					handled = true;
				} else if (action == -27) {
					activeMenu = null;
					rightBar.applyState(0, -22);
					MenuPage menu = (MenuPage) ((GameMain) GameGlobals.state.camera).imageCache.acquire(25, 425997, 0, 0);
					menu.parentScreen = RecordCache.getRootView().view;
					menu.setParent(targetSprite);
					menu.setTitle(RecordCache.getText(983070, 14));
					if (!menu.hasItems()) {
						menu.menuList.setCount(2);
						// As with -28, -22 leads back to the main menu, and -73 goes to the
						// superclass.
						menu.createItem(RecordCache.getText(1048608, 16), -73);
						menu.createItem(RecordCache.getText(1048608, 17), -22);
					}
					ScreenRouter.reopen(menu);
					phase = 0;
					handled = true;
				} else if (action == 4) {
					activeMenu = null;
					rightBar.applyState(0, -22);
					ElementType14 menu = (ElementType14) ((GameMain) GameGlobals.state.camera).imageCache.acquire(14, 425997, 0, 0);
					menu.grid = this;
					menu.panel.resetScroll();
					menu.setParent(targetSprite);
					menu.setTitle(RecordCache.getText(983070, 12));
					// The help text is built only when the panel reports zero items after
					// setCount(1).
					menu.panel.setCount(1);
					if (menu.panel.count == 0) {
						NullTermString source = new NullTermString('\0');
						source.append(RecordCache.getText(983070, 13));
						NullTermString helpText = GameGlobals.expandTags(new NullTermString(source));
						WrappedText text = new WrappedText();
						TextLayout[] layouts = { menu.loadIcon(2), menu.loadIcon(3), menu.loadIcon(7) };
						text.setFonts(layouts, (short) 3);
						text.updateVisibility(true);
						// The wrapped text is 30 units narrower than the page, is forced to
						// alignment 0 and uses the fonts from icons 2, 3 and 7.
						text.setSize((short) (menu.getWidth() - 30), (short) 0);
						if (text.align != 0) {
							text.align = 0;
							text.invalidate();
						}

						text.setText(new NullTermString(helpText), true);
						GameGlobals.insertItem(menu.panel, text, 0);
					}
					ScreenRouter.reopen(menu);
					phase = 0;
					handled = true;
				} else if (action == -24) {
					activeMenu = null;
					rightBar.applyState(0, -22);
					// The kind 19 page is acquired with a different resource id from the other
					// pages. While it is active, -22 will not reopen the main menu.
					MusicScene menu = (MusicScene) ((GameMain) GameGlobals.state.camera).imageCache.acquire(19, 458766, 0, 0);
					menu.owner = this;
					menu.setParent(targetSprite);
					menu.setTitle(RecordCache.getText(1048608, 13));
					// The three rows are created in the order 1, 0, 2, and only when the page is
					// empty.
					if (menu.container.countChildren() <= 0) {
						menu.createRow(1);
						menu.createRow(0);
						menu.createRow(2);
					}
					ScreenRouter.reopen(menu);
					phase = 0;
					handled = true;
				} else if (action == 3) {
					// Closing restores the saved phase and resets the saved value to 1 for the
					// next time the menu opens.
					phase = savedPhase;
					savedPhase = 1;
					activeMenu = null;
					SlotPool imageCache = ((GameMain) GameGlobals.state.camera).imageCache;
					imageCache.setPaused(true);
					Control input;
					// If a kind 7 text input is active, its field is shown again and onTouch sets
					// the bars from its text; otherwise the bars go back to their defaults.
					if ((input = imageCache.findActive(7)) != null) {
						T9InputScreen screen = (T9InputScreen) input;
						screen.inputField.updateVisibility(true);
						onTouch(screen.inputField);
					} else {
						leftBar.applyState(-1, -1);
						rightBar.applyState(2, -22);
					}
					// In session state 2 with a battle that is still running (state3 not 7 and not
					// finished), transition 2 is used; in every other case the saved transition is
					// restored.
					if (RecordCache.getRootView().session.state == 2) {
						if (RecordCache.getRootView().session.battle.state3 != 7 && !RecordCache.getRootView().session.battle.isFinished()) {
							((GameMain) GameGlobals.state.camera).soundPlayer.setTransition(2);
						} else {
							((GameMain) GameGlobals.state.camera).soundPlayer.setTransition(savedVolume);
						}
					} else {
						((GameMain) GameGlobals.state.camera).soundPlayer.setTransition(savedVolume);
					}
					playerState.script.locked = false;
					hud = false;
					BattleSession session;
					// The session is registered again only for session states 0 to 2 with a
					// battle. A controller with work remaining is finished at once.
					if ((session = RecordCache.getRootView().session).battle != null && session.state >= 0 && session.state < 3) {
						session.register();
						BattleScene3 battle;
						if (!(battle = session.battle).isDone() && battle.controller != null && battle.controller.remaining > 0) {
							RecordCache.getRootView().view.leftBar.applyState(-1, 0);
							battle.controller.finish();
						}
					}
					handled = true;
					RecordCache.getSlots()[23].onReset();
				}
				// Codes that no slot accepted and no branch handled go to the superclass,
				// including -22 when its guard fails.
				result = handled || super.isFeatureUnlocked(action);
			} else {
				result = handled;
			}
		}
		return result;
	}

	public final boolean handleEvent(Widget source, int code, int value) {
		SlotPool pool = ((GameMain) GameGlobals.state.camera).imageCache;
		boolean handled = false;

		for (int i = 0; i < pool.capacity; ++i) {
			if (pool.slots[i] != null && pool.slots[i].isActive()) {
				if (pool.slots[i].isVisible()) {
					handled = handled || pool.slots[i].handleEvent(source, code, value);
				}
			}
		}
		// Slots are offered the event first, and the superclass sees it only if none of them
		// handled it.
		return handled || super.handleEvent(source, code, value);
	}

	public final boolean dispatchEvent2(Widget source, int code, int value) {
		SlotPool pool = ((GameMain) GameGlobals.state.camera).imageCache;
		boolean handled = false;

		for (int i = 0; i < pool.capacity; ++i) {
			if (pool.slots[i] != null && pool.slots[i].isActive()) {
				if (pool.slots[i].isVisible()) {
					handled = handled || pool.slots[i].handlePress(source, code, value);
				}
			}
		}
		return handled || super.dispatchEvent2(source, code, value);
	}

	/** открывает меню (действие -22) или откладывает открытие до следующего тика */
	public final void requestMenu() {
		// If the view is in state 5 and the menu is already open, nothing happens and nothing is
		// deferred.
		if (state == 5) {
			if (!hud) {
				isFeatureUnlocked(-22);
				return;
			}
		} else {
			pendingRedraw = true;
		}
	}

	public final boolean acceptsKey(int k) {
		return super.acceptsKey(k);
	}

	public final void onKeyReleased(int code) {
		if (code == 1) {
			// Key 1 (sent after the other save blocks are written) writes save block 2 only when the
			// script machine holds something to save.
			if (!RecordCache.getRootView().faded) {
				GameGlobals.getEngine().write(2);
			}
		}

	}

	public final void onTouch2(NullTermString str) {
		ScreenRouter router = this.backdrop;
		// The title is appended to, not replaced, so text from earlier calls is kept. A current
		// page of kind 4 is laid out again with the whole title; any other page is committed
		// through the router.
		router.mode = 4;
		router.title.append(str);
		if (router.current != null && router.current.getKind() == 4) {
			((Monster) router.current).layout(router.title);
			return;
		}
		router.commit();

	}
}
