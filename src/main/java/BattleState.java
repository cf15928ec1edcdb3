public final class BattleState extends Listener {
	private int savedPhase;
	public int phase;
	private ResourceSlot workSprite;
	public Sprite leftPanel;
	public Sprite rightPanel;
	private Sprite targetSprite;
	private Sprite boardFrame;
	private Sprite overlaySprite;
	public boolean hud;
	private boolean pendingRedraw;
	public ScreenRouter backdrop;
	private ElementType21 activeMenu;
	private int savedVolume;

	public BattleState() {
		super(58, 917532);
		// Phase 1 means no overlay menu is open; 0 means overlays are still transitioning.
		this.savedPhase = 1;
		this.phase = 1;
		this.savedVolume = 1;
		flags |= 4;
	}

	public final void onLoad() {
		super.onLoad();
		workSprite = RecordCache.getResources().resolveNode(163845, (short) 11, 0);
		((GameMain) GameGlobals.state.camera).menuState.keyMap.third = workSprite;
	}

	public final boolean isLoaded() {
		boolean var1 = false;
		Equipment var2 = RecordCache.getRootView().script;
		if (var2 != null) {
			var1 = var2.count() != 0;
		}
		boolean var3;
		// Ready as soon as a chapter step is under way, otherwise only once both the superclass and the
		// work sprite are loaded.
		if (!var1 && (!super.isLoaded() || !GameGlobals.isHandleValid(workSprite))) {
			var3 = false;
		} else {
			var3 = true;
		}
		return var3;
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
			SaveCodec fadeEffect = GameGlobals.getEngine();
			gameState.reset();
			fadeEffect.read(2);
		} else {
			gameState.reset();
			gameState.faded = false;
			gameState.requestState((byte) 0, -1);
		}

		leftBar.applyState(-1, -1);
		rightBar.applyState(2, -22);
		SerialObject s = resource.model;
		leftPanel = (Sprite) s.getValue(2);
		rightPanel = (Sprite) s.getValue(3);
		targetSprite = (Sprite) s.getValue(4);
		boardFrame = new Sprite();
		// boardFrame copies the left panel's bounds and is registered with the router as its
		// frame.
		boardFrame.setParent(leftPanel);
		Widget target = leftPanel;
		boardFrame.setBoundsFromArray(RecordCache.newShortQuad(target.left, target.top, target.width, target.height));
		backdrop = gameState.router;
		ScreenRouter var3 = backdrop;
		var3.host = leftPanel;
		var3.overlayHost = boardFrame;
		// Registers this as the current battle; other classes reach hud through it.
		gameState.view = this;
		phase = 1;
		RecordCache.getSlots()[23].onReset();
	}

	public final void onDispose() {
		((GameMain) GameGlobals.state.camera).levelLoader.active = false;
		activeMenu = null;
		leftPanel = null;
		rightPanel = null;
		if (RecordCache.getRootView().session != null) {
			BattleSession r = RecordCache.getRootView().session;
			r.clearSession();
		}
		SlotPool z = ((GameMain) GameGlobals.state.camera).imageCache;
		if (z.slots != null) {
			// All sprites are detached before any slot is disposed, so no disposal sees a sibling
			// still holding a sprite.
			for (int var2 = 0; var2 < z.capacity; ++var2) {
				if (z.slots[var2] != null) {
					z.slots[var2].setParent((Sprite) null);
				}
			}

			for (int var3 = 0; var3 < z.capacity; ++var3) {
				if (z.slots[var3] != null) {
					z.slots[var3].dispose();
					z.slots[var3] = null;
				}
			}
		}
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
		ChannelController toggler = ((GameMain) GameGlobals.state.camera).menuState;
		toggler.refresh();
		toggler.clearDisplay();
		toggler.keyMap.third = null;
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
		// Player state is released before the superclass disposal runs.
		RecordCache.getRootView().release();
		super.onDispose();
	}

	public final void onSuspend() {
		super.onSuspend();
		startUpdates();
	}

	public final boolean isRepeatable(int p1) {
		boolean var2 = false;
		SlotPool z = ((GameMain) GameGlobals.state.camera).imageCache;

		for (int var3 = 0; var3 < z.capacity; ++var3) {
			if (z.slots[var3] != null && z.slots[var3].isActive()) {
				if (z.slots[var3].isVisible()) {
					// Short-circuit OR: once one slot handles the repeat, later slots are not
					// asked.
					var2 = var2 || z.slots[var3].isRepeatable(p1);
				}
			}
		}
		return var2;
	}

	public final boolean isBlocked(int p1) {
		boolean var2 = false;
		SlotPool z = ((GameMain) GameGlobals.state.camera).imageCache;

		for (int var3 = 0; var3 < z.capacity; ++var3) {
			if (z.slots[var3] != null && z.slots[var3].isActive()) {
				if (z.slots[var3].isVisible()) {
					var2 = var2 || z.slots[var3].isBlocked(p1);
				}
			}
		}
		return var2;
	}

	public final boolean onTouch(MultiTapInput e) {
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
		// Without the HUD, phase 1 keeps requesting player state 2 every tick.
		if (phase == 1 && !hud) {
			RecordCache.getRootView().requestState((byte) 2, -1);
		} else if (phase == 0) {
			SlotPool z = ((GameMain) GameGlobals.state.camera).imageCache;
			boolean var3 = false;
			DialogToggler c = RecordCache.getPanel();
			for (int var6 = 0; var6 < z.capacity; ++var6) {
				Control var9 = z.slots[var6];
				// Steps only slots that are neither open nor releasable, and skips states 5 and 1.
				if (var9 != null && !var9.isActive() && !var9.isDone()) {
					boolean var10 = false;
					if (var9.state != 5 && var9.state != 1) {
						var10 = true;
						boolean var8;
						// Slot animation advances only while the loading overlay is up (its first model sprite
						// hangs on this game).
						if (GameGlobals.isHandleValid(c.host)
								&& ((Sprite) c.host.model.getValue(0)).parent == (GameMain) GameGlobals.state.camera) {
							var8 = true;
						} else {
							var8 = false;
						}
						if (var8) {
							// With the overlay up the slot's nodes load at once, as a screen's do
							// (ScreenManager): its onEnter lays it out from them.
							RecordCache.getResources().deferFree = true;
							try {
								var9.onEnter();
							} catch (OutOfMemoryError var15) {
								if (z.slots != null) {
									for (int var14 = 0; var14 < z.capacity; ++var14) {
										if (z.slots[var14] != null && z.slots[var14].isDone()) {
											z.slots[var14].setParent((Sprite) null);
											z.slots[var14].dispose();
											z.slots[var14] = null;
										}
									}
									z.compact();
								}
								var9.onResume();
								System.gc();
							}
							RecordCache.getResources().deferFree = false;
						}
					}
					if (var9.isEnabled()) {
						var10 = false;
						var9.onPause();
					}
					var3 = var3 || var10;
				}
			}
			// The loading overlay stays up while any slot is still mid-transition.
			c.setEnabled(var3);

			// все элементы либо закрыты, либо открыты
			boolean var7 = true;
			for (int var6 = 0; var6 < z.capacity; ++var6) {
				if (z.slots[var6] != null && z.slots[var6] != null && z.slots[var6].state != 4 && !z.slots[var6].isActive()) {
					var7 = false;
					break;
				}
			}
			if (!var7) {
				boolean var11 = false;
				// With the HUD up, phase returns to 1 only when no menu slot of kind 21, 19, 14,
				// 24 or 25 is still between open and state 4.
				if (RecordCache.getRootView().view.hud) {
					var11 = true;
					for (int var6 = 0; var6 < z.capacity; ++var6) {
						int var13;
						if (z.slots[var6] != null && ((var13 = z.slots[var6].getKind()) == 21 || var13 == 19 || var13 == 14 || var13 == 24
								|| var13 == 25) && z.slots[var6] != null
								&& z.slots[var6].state != 4 && !z.slots[var6].isActive()) {
							var11 = false;
							break;
						}
					}
				}
				if (var11) {
					phase = 1;
					RecordCache.getPanel().setEnabled(false);
				}
			} else {
				phase = 1;
				RecordCache.getPanel().setEnabled(false);
			}
		}

		if (pendingRedraw) {
			pendingRedraw = false;
			requestMenu();
		}
		super.onTick(fx, fy);
	}

	public final boolean isFeatureUnlocked(int action) {
		PlayerState var2 = RecordCache.getRootView();
		boolean var3;
		if (var2.busy) {
			var3 = true;
		} else {
			SlotPool z = ((GameMain) GameGlobals.state.camera).imageCache;
			boolean enabled = false;

			for (int var4 = 0; var4 < z.capacity; ++var4) {
				if (z.slots[var4] != null && z.slots[var4].isActive()) {
					if (z.slots[var4].isVisible()) {
						enabled = enabled || z.slots[var4].acceptsKey(action);
					}
				}
			}
			boolean var6 = enabled;
			if (!enabled) {
				// Action -22 opens the pause menu; other negative codes below open its submenus.
				if (action == -22) {
					SlotPool var10 = ((GameMain) GameGlobals.state.camera).imageCache;
					boolean var8;
					// The menu opens if the HUD is off, or if it is on with phase 1 and no kind-19
					// slot.
					if (hud && (hud != true || phase != 1 || var10.findActive(19) != null)) {
						var8 = false;
					} else {
						var8 = true;
					}
					if (var8) {
						TransitionState var13 = ((GameMain) GameGlobals.state.camera).soundPlayer;
						// Entering the HUD for the first time pauses the session, stops scene
						// sound, locks equipment and stores transition mode and phase for action
						// 3.
						if (!hud) {
							BattleSession var11 = RecordCache.getRootView().session;
							var11.unregister();
							BattleScene3 var14;
							if (var11.battle != null && (var14 = var11.battle).controller != null && var14.controller.finished) {
								var14.controller.restart();
							}
							var2.script.locked = true;
							((GameMain) GameGlobals.state.camera).imageCache.setPaused(false);
							savedVolume = var13.current;
							savedPhase = phase;
						}
						var13.setTransition(1);
						if (activeMenu == null) {
							// The menu is created once; with hud already set, later -22 actions
							// reuse it.
							activeMenu = (ElementType21) ((GameMain) GameGlobals.state.camera).imageCache.acquire(21, 425997, 0, 0);
							Sprite var24 = targetSprite;
							ElementType21 var17 = activeMenu;
							var17.parentScreen = RecordCache.getRootView().view;
							var17.setParent(var24);
							var17.setTitle(RecordCache.getText(1048608, 10));
							if (!var17.hasItems()) {
								// Items are added only if the reused menu is still empty.
								var17.menuList.setCount(5);
								var17.createItem(RecordCache.getText(1048608, 12), 3);
								var17.createItem(RecordCache.getText(1048608, 13), -24);
								var17.createItem(RecordCache.getText(983070, 12), 4);
								var17.createItem(RecordCache.getText(1048608, 14), -28);
								var17.createItem(RecordCache.getText(1048608, 15), -27);
							}
							// A page the pool gives back once done is opened again, as onTick does a new one.
							ScreenRouter.reopen(var17);
							phase = 0;
						}
						var6 = true;
						hud = true;
						RecordCache.getSlots()[23].onRelease();
					}
				} else if (action == -28) {
					activeMenu = null;
					rightBar.applyState(0, -22);
					ScaledSprite var74 = (ScaledSprite) ((GameMain) GameGlobals.state.camera).imageCache.acquire(24, 425997, 0, 0);
					Sprite var75 = targetSprite;
					var74.parentScreen = RecordCache.getRootView().view;
					var74.setParent(var75);
					var74.setTitle(RecordCache.getText(1048608, 18));
					if (!var74.hasItems()) {
						var74.menuList.setCount(2);
						var74.createItem(RecordCache.getText(1048608, 16), -84);
						var74.createItem(RecordCache.getText(1048608, 17), -22);
					}
					ScreenRouter.reopen(var74);
					phase = 0;
					var6 = true;
				} else if (action == -27) {
					activeMenu = null;
					rightBar.applyState(0, -22);
					MenuPage var74 = (MenuPage) ((GameMain) GameGlobals.state.camera).imageCache.acquire(25, 425997, 0, 0);
					Sprite var75 = targetSprite;
					var74.parentScreen = RecordCache.getRootView().view;
					var74.setParent(var75);
					var74.setTitle(RecordCache.getText(983070, 14));
					if (!var74.hasItems()) {
						var74.menuList.setCount(2);
						var74.createItem(RecordCache.getText(1048608, 16), -73);
						var74.createItem(RecordCache.getText(1048608, 17), -22);
					}
					ScreenRouter.reopen(var74);
					phase = 0;
					var6 = true;
				} else if (action == 4) {
					activeMenu = null;
					rightBar.applyState(0, -22);
					ElementType14 var74 = (ElementType14) ((GameMain) GameGlobals.state.camera).imageCache.acquire(14, 425997, 0, 0);
					Sprite var75 = targetSprite;
					var74.grid = this;
					var74.panel.resetScroll();
					var74.setParent(var75);
					var74.setTitle(RecordCache.getText(983070, 12));
					var74.panel.setCount(1);
					// Help text is built only once, into an empty list.
					if (var74.panel.count == 0) {
						NullTermString var48 = new NullTermString('\0');
						var48.append(RecordCache.getText(983070, 13));
						NullTermString var33 = GameGlobals.expandTags(new NullTermString(var48));
						WrappedText var49 = new WrappedText();
						TextLayout var40 = var74.loadIcon(2);
						TextLayout var44 = var74.loadIcon(3);
						TextLayout var51 = var74.loadIcon(7);
						TextLayout[] layouts = new TextLayout[3];
						layouts[0] = var40;
						layouts[1] = var44;
						layouts[2] = var51;
						var49.setFonts(layouts, (short) 3);
						var49.updateVisibility(true);
						var49.setSize((short) (var74.getWidth() - 30), (short) 0);
						// A nonzero offset is cleared and reflowed before the text is set.
						if (var49.align != 0) {
							var49.align = 0;
							var49.invalidate();
						}

						var49.setText(new NullTermString(var33), true);
						GameGlobals.insertItem(var74.panel, var49, 0);
					}
					ScreenRouter.reopen(var74);
					phase = 0;
					var6 = true;
				} else if (action == -24) {
					activeMenu = null;
					rightBar.applyState(0, -22);
					MusicScene var37 = (MusicScene) ((GameMain) GameGlobals.state.camera).imageCache.acquire(19, 458766, 0, 0);
					MusicScene var56 = var37;
					Sprite var52 = targetSprite;
					var56.owner = this;
					var37.setParent(var52);
					var56.setTitle(RecordCache.getText(1048608, 13));
					boolean var76;
					if (var56.container.countChildren() > 0) {
						var76 = true;
					} else {
						var76 = false;
					}
					if (!var76) {
						var56.createRow(1);
						var56.createRow(0);
						var56.createRow(2);
					}
					ScreenRouter.reopen(var56);
					phase = 0;
					var6 = true;
				} else if (action == 3) {
					// Action 3 closes the HUD, restoring the phase and transition mode saved on
					// opening.
					phase = savedPhase;
					savedPhase = 1;
					activeMenu = null;
					SlotPool var68 = ((GameMain) GameGlobals.state.camera).imageCache;
					var68.setPaused(true);
					Control var53;
					// An open kind-7 slot has its state and text restored; otherwise the default
					// soft keys come back.
					if ((var53 = var68.findActive(7)) != null) {
						T9InputScreen var54 = (T9InputScreen) var53;
						var54.inputField.updateVisibility(true);
						onTouch(var54.inputField);
					} else {
						leftBar.applyState(-1, -1);
						rightBar.applyState(2, -22);
					}
					boolean var78;
					if (RecordCache.getRootView().session.state == 2) {
						var78 = true;
					} else {
						var78 = false;
					}
					if (var78) {
						boolean var11;
						if (RecordCache.getRootView().session.battle.state3 == 7) {
							var11 = true;
						} else {
							var11 = false;
						}
						// In stage 2, ordinary scenes use transition mode 2; kind-7 or special
						// scenes restore the saved mode.
						if (!var11 && !RecordCache.getRootView().session.battle.isFinished()) {
							((GameMain) GameGlobals.state.camera).soundPlayer.setTransition(2);
						} else {
							((GameMain) GameGlobals.state.camera).soundPlayer.setTransition(savedVolume);
						}
					} else {
						((GameMain) GameGlobals.state.camera).soundPlayer.setTransition(savedVolume);
					}
					var2.script.locked = false;
					hud = false;
					BattleSession var93;
					// Only stages 0 to 2 resume the session, and queued sound replays only if the
					// scene is unfinished.
					if ((var93 = RecordCache.getRootView().session).battle != null && var93.state >= 0 && var93.state < 3) {
						var93.register();
						BattleScene3 var96;
						if (!(var96 = var93.battle).isDone() && var96.controller != null && var96.controller.remaining > 0) {
							RecordCache.getRootView().view.leftBar.applyState(-1, 0);
							var96.controller.finish();
						}
					}
					var6 = true;
					RecordCache.getSlots()[23].onReset();
				}
				// Unhandled actions fall through to the superclass.
				if (!var6 && !super.isFeatureUnlocked(action)) {
					var3 = false;
				} else {
					var3 = true;
				}
			} else {
				var3 = var6;
			}
		}
		return var3;
	}

	public final boolean handleEvent(Widget a1, int a2, int a3) {
		SlotPool z = ((GameMain) GameGlobals.state.camera).imageCache;
		boolean var4 = false;

		for (int var5 = 0; var5 < z.capacity; ++var5) {
			if (z.slots[var5] != null && z.slots[var5].isActive()) {
				if (z.slots[var5].isVisible()) {
					var4 = var4 || z.slots[var5].handleEvent(a1, a2, a3);
				}
			}
		}
		boolean var6 = var4;
		if (!var4 && !super.handleEvent(a1, a2, a3)) {
			var6 = false;
		} else {
			var6 = true;
		}
		return var6;
	}

	public final boolean dispatchEvent2(Widget a1, int a2, int a3) {
		SlotPool z = ((GameMain) GameGlobals.state.camera).imageCache;
		boolean var4 = false;

		for (int var5 = 0; var5 < z.capacity; ++var5) {
			if (z.slots[var5] != null && z.slots[var5].isActive()) {
				if (z.slots[var5].isVisible()) {
					var4 = var4 || z.slots[var5].handlePress(a1, a2, a3);
				}
			}
		}
		boolean var6 = var4;
		if (!var4 && !super.dispatchEvent2(a1, a2, a3)) {
			var6 = false;
		} else {
			var6 = true;
		}
		return var6;
	}

	/** открывает меню (действие -22) или откладывает открытие до следующего тика */
	public final void requestMenu() {
		// Opens only when the state is 5 and the HUD is closed; in any other state it waits for
		// the next tick.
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

	public final void onKeyReleased(int p_KEY_RELEASED) {
		if (p_KEY_RELEASED == 1) {
			PlayerState var2 = RecordCache.getRootView();
			boolean var4;
			// Key 1 (sent after the other save blocks are written) writes save block 2 only when the
			// script machine holds something to save.
			if (!var2.faded) {
				var4 = true;
			} else {
				var4 = false;
			}
			if (var4) {
				SaveCodec var5 = GameGlobals.getEngine();
				var5.write(2);
			}
		}

	}

	public final void onTouch2(NullTermString str) {
		ScreenRouter var2 = this.backdrop;
		var2.mode = 4;
		var2.title.append(str);
		// A Monster item relays the text itself; any other item gets a router update.
		if (var2.current != null && var2.current.getKind() == 4) {
			((Monster) var2.current).layout(var2.title);
			return;
		}
		var2.commit();
	}
}
