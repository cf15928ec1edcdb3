public final class BattleState extends Listener {
	private int savedPhase;
	public int phase;
	private TextureResource workSprite;
	public Sprite leftPanel;
	public Sprite rightPanel;
	private Sprite targetSprite;
	private Sprite boardFrame;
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
		workSprite = App.getResources().load(163845, (short) 11, 0);
		((GameMain) GameGlobals.context.game).dialogToggler.view.texture = workSprite;
	}

	public final boolean isLoaded() {
		boolean var1 = false;
		Equipment var2 = App.getPlayerState().equipment;
		if (var2 != null) {
			var1 = var2.items.count() != 0;
		}
		boolean var3;
		// Ready as soon as equipment holds items, otherwise only once both the superclass and the
		// work sprite are loaded.
		if (!var1 && (!super.isLoaded() || !GameGlobals.isLoaded(workSprite))) {
			var3 = false;
		} else {
			var3 = true;
		}
		return var3;
	}

	public final void onUpdate() {
		super.onUpdate();
	}

	public final void onAttach() {
		super.onAttach();
		PlayerState gameState = App.getPlayerState();
		// A busy player state keeps its fade and runs fader mode 2 instead of resetting to state
		// 0.
		if (gameState.busy) {
			FadeEffect fadeEffect = GameGlobals.getFader();
			gameState.reset();
			fadeEffect.set(2);
		} else {
			gameState.reset();
			gameState.faded = false;
			gameState.setState((byte) 0, -1);
		}

		leftSoftKey.set(-1, -1);
		rightSoftKey.set(2, -22);
		SerialObject s = resource.root;
		leftPanel = (Sprite) s.get(2);
		rightPanel = (Sprite) s.get(3);
		targetSprite = (Sprite) s.get(4);
		boardFrame = new Sprite();
		// boardFrame copies the left panel's bounds and is registered with the router as its
		// frame.
		boardFrame.attachTo(leftPanel);
		Widget target = leftPanel;
		boardFrame.setBounds(App.makeBounds(target.left, target.top, target.width, target.height));
		backdrop = gameState.router;
		ScreenRouter var3 = backdrop;
		var3.panel = leftPanel;
		var3.frame = boardFrame;
		// Registers this as the current battle; other classes reach hud through it.
		gameState.currentBattle = this;
		phase = 1;
		App.getControllers()[23].resume();
	}

	public final void onDispose() {
		((GameMain) GameGlobals.context.game).statusBar.visible = false;
		activeMenu = null;
		leftPanel = null;
		rightPanel = null;
		if (App.getPlayerState().session != null) {
			BattleSession r = App.getPlayerState().session;
			r.shutdown();
		}
		SlotPool z = ((GameMain) GameGlobals.context.game).slots;
		if (z.slots != null) {
			// All sprites are detached before any slot is disposed, so no disposal sees a sibling
			// still holding a sprite.
			for (int var2 = 0; var2 < z.count; ++var2) {
				if (z.slots[var2] != null) {
					z.slots[var2].setSprite((Sprite) null);
				}
			}

			for (int var3 = 0; var3 < z.count; ++var3) {
				if (z.slots[var3] != null) {
					z.slots[var3].dispose();
					z.slots[var3] = null;
				}
			}
		}
		ScreenRouter router = App.getPlayerState().router;
		if (router != null) {
			router.panel = null;
			router.frame = null;
			router.activeItem = null;
			router.previous = null;
			router.selection = -1;
			router.visible = false;
			router.deactivate();
			router.source = null;
			router.target = null;
			router.handler = null;
		}
		DialogToggler toggler = ((GameMain) GameGlobals.context.game).dialogToggler;
		toggler.hide();
		toggler.clear();
		toggler.view.texture = null;
		// The work sprite is released here, after the dialog view's reference to it is cleared.
		if (workSprite != null) {
			App.release(workSprite);
		}
		if (this.boardFrame != null) {
			this.boardFrame.attachTo((Sprite) null);
			this.boardFrame = null;
		}
		if (overlaySprite != null) {
			overlaySprite.attachTo((Sprite) null);
			overlaySprite = null;
		}
		// Player state is released before the superclass disposal runs.
		App.getPlayerState().release();
		super.onDispose();
	}

	public final void onSuspend() {
		super.onSuspend();
		onExit();
	}

	public final boolean isRepeatable(int p1) {
		boolean var2 = false;
		SlotPool z = ((GameMain) GameGlobals.context.game).slots;

		for (int var3 = 0; var3 < z.count; ++var3) {
			if (z.slots[var3] != null && z.slots[var3].isOpen()) {
				if (z.slots[var3].acceptsInput()) {
					// Short-circuit OR: once one slot handles the repeat, later slots are not
					// asked.
					var2 = var2 || z.slots[var3].handleRepeat(p1);
				}
			}
		}
		return var2;
	}

	public final boolean isBlocked(int p1) {
		boolean var2 = false;
		SlotPool z = ((GameMain) GameGlobals.context.game).slots;

		for (int var3 = 0; var3 < z.count; ++var3) {
			if (z.slots[var3] != null && z.slots[var3].isOpen()) {
				if (z.slots[var3].acceptsInput()) {
					var2 = var2 || z.slots[var3].handleBlocked(p1);
				}
			}
		}
		return var2;
	}

	public final boolean onTouch(MultiTapInput e) {
		NullTermString s = new NullTermString(e.buffer.getChars());
		if (s.isEmpty()) {
			leftSoftKey.set(-1, 0);
			rightSoftKey.set(-1, 0);
		} else {
			leftSoftKey.set(4, -1);
			rightSoftKey.set(0, 2);
		}
		return super.onTouch(e);
	}

	public final void onTick(int fx, int fy) {
		// Without the HUD, phase 1 keeps requesting player state 2 every tick.
		if (phase == 1 && !hud) {
			App.getPlayerState().requestState((byte) 2, -1);
		} else if (phase == 0) {
			SlotPool z = ((GameMain) GameGlobals.context.game).slots;
			boolean var3 = false;
			ChannelController c = App.getChannelController();
			for (int var6 = 0; var6 < z.count; ++var6) {
				Control var9 = z.slots[var6];
				// Steps only slots that are neither open nor releasable, and skips states 5 and 1.
				if (var9 != null && !var9.isOpen() && !var9.isReleasable()) {
					boolean var10 = false;
					if (var9.state != 5 && var9.state != 1) {
						var10 = true;
						boolean var8;
						// Slot animation advances only while the active display's first screen
						// belongs to this game.
						if (GameGlobals.isActive(c.display)
								&& ((GameScreen) c.display.screens.get(0)).parent == (GameMain) GameGlobals.context.game) {
							var8 = true;
						} else {
							var8 = false;
						}
						if (var8) {
							try {
								var9.step();
							} catch (OutOfMemoryError var15) {
								if (z.slots != null) {
									for (int var14 = 0; var14 < z.count; ++var14) {
										if (z.slots[var14] != null && z.slots[var14].isReleasable()) {
											z.slots[var14].setSprite((Sprite) null);
											z.slots[var14].dispose();
											z.slots[var14] = null;
										}
									}
									z.pack();
								}
								var9.abortTransition();
								System.gc();
							}
						}
					}
					if (var9.isTransitionDone()) {
						var10 = false;
						var9.completeTransition();
					}
					var3 = var3 || var10;
				}
			}
			// The channel stays busy while any slot is still mid-transition.
			c.setBusy(var3);

			// все элементы либо закрыты, либо открыты
			boolean var7 = true;
			for (int var6 = 0; var6 < z.count; ++var6) {
				if (z.slots[var6] != null && z.slots[var6] != null && z.slots[var6].state != 4 && !z.slots[var6].isOpen()) {
					var7 = false;
					break;
				}
			}
			if (!var7) {
				boolean var11 = false;
				// With the HUD up, phase returns to 1 only when no menu slot of kind 21, 19, 14,
				// 24 or 25 is still between open and state 4.
				if (App.getPlayerState().currentBattle.hud) {
					var11 = true;
					for (int var6 = 0; var6 < z.count; ++var6) {
						int var13;
						if (z.slots[var6] != null && ((var13 = z.slots[var6].getKind()) == 21 || var13 == 19 || var13 == 14 || var13 == 24
								|| var13 == 25) && z.slots[var6] != null
								&& z.slots[var6].state != 4 && !z.slots[var6].isOpen()) {
							var11 = false;
							break;
						}
					}
				}
				if (var11) {
					phase = 1;
					App.getChannelController().setBusy(false);
				}
			} else {
				phase = 1;
				App.getChannelController().setBusy(false);
			}
		}

		if (pendingRedraw) {
			requestMenu();
			pendingRedraw = false;
		}
		super.onTick(fx, fy);
	}

	public final boolean isFeatureUnlocked(int action) {
		PlayerState var2 = App.getPlayerState();
		boolean var3;
		if (var2.busy) {
			var3 = true;
		} else {
			SlotPool z = ((GameMain) GameGlobals.context.game).slots;
			boolean enabled = false;

			for (int var4 = 0; var4 < z.count; ++var4) {
				if (z.slots[var4] != null && z.slots[var4].isOpen()) {
					if (z.slots[var4].acceptsInput()) {
						enabled = enabled || z.slots[var4].handleAction(action);
					}
				}
			}
			boolean var6 = enabled;
			if (!enabled) {
				// Action -22 opens the pause menu; other negative codes below open its submenus.
				if (action == -22) {
					SlotPool var10 = ((GameMain) GameGlobals.context.game).slots;
					boolean var8;
					// The menu opens if the HUD is off, or if it is on with phase 1 and no kind-19
					// slot.
					if (hud && (hud != true || phase != 1 || var10.find(19) != null)) {
						var8 = false;
					} else {
						var8 = true;
					}
					if (var8) {
						TransitionState var13 = ((GameMain) GameGlobals.context.game).transition;
						// Entering the HUD for the first time pauses the session, stops scene
						// sound, locks equipment and stores transition mode and phase for action
						// 3.
						if (!hud) {
							BattleSession var11 = App.getPlayerState().session;
							var11.pause();
							BattleScene3 var14;
							if (var11.scene != null && (var14 = var11.scene).sound != null && var14.sound.playing) {
								var14.sound.stop();
							}
							var2.equipment.locked = true;
							((GameMain) GameGlobals.context.game).slots.setEnabled(false);
							savedVolume = var13.mode;
							savedPhase = phase;
						}
						var13.setMode(1);
						if (activeMenu == null) {
							// The menu is created once; with hud already set, later -22 actions
							// reuse it.
							activeMenu = (ElementType21) ((GameMain) GameGlobals.context.game).slots.create(21, 425997, 0, 0);
							Sprite var24 = targetSprite;
							ElementType21 var17 = activeMenu;
							var17.owner = App.getPlayerState().currentBattle;
							var17.setSprite(var24);
							var17.setTitle(App.getText(1048608, 10));
							if (!var17.hasItems()) {
								// Items are added only if the reused menu is still empty.
								var17.items.reserve(5);
								var17.addItem(App.getText(1048608, 12), 3);
								var17.addItem(App.getText(1048608, 13), -24);
								var17.addItem(App.getText(983070, 12), 4);
								var17.addItem(App.getText(1048608, 14), -28);
								var17.addItem(App.getText(1048608, 15), -27);
							}
							phase = 0;
						}
						var6 = true;
						hud = true;
						App.getControllers()[23].pause();
					}
				} else if (action == -28) {
					activeMenu = null;
					rightSoftKey.set(0, -22);
					ElementType24 var74 = (ElementType24) ((GameMain) GameGlobals.context.game).slots.create(24, 425997, 0, 0);
					Sprite var75 = targetSprite;
					var74.owner = App.getPlayerState().currentBattle;
					var74.setSprite(var75);
					var74.setTitle(App.getText(1048608, 18));
					if (!var74.hasItems()) {
						var74.items.reserve(2);
						var74.addItem(App.getText(1048608, 16), -84);
						var74.addItem(App.getText(1048608, 17), -22);
					}
					phase = 0;
					var6 = true;
				} else if (action == -27) {
					activeMenu = null;
					rightSoftKey.set(0, -22);
					ElementType25 var74 = (ElementType25) ((GameMain) GameGlobals.context.game).slots.create(25, 425997, 0, 0);
					Sprite var75 = targetSprite;
					var74.owner = App.getPlayerState().currentBattle;
					var74.setSprite(var75);
					var74.setTitle(App.getText(983070, 14));
					if (!var74.hasItems()) {
						var74.items.reserve(2);
						var74.addItem(App.getText(1048608, 16), -73);
						var74.addItem(App.getText(1048608, 17), -22);
					}
					phase = 0;
					var6 = true;
				} else if (action == 4) {
					activeMenu = null;
					rightSoftKey.set(0, -22);
					ElementType14 var74 = (ElementType14) ((GameMain) GameGlobals.context.game).slots.create(14, 425997, 0, 0);
					Sprite var75 = targetSprite;
					var74.owner = this;
					var74.init();
					var74.setSprite(var75);
					var74.setTitle(App.getText(983070, 12));
					var74.list.reserve(1);
					// Help text is built only once, into an empty list.
					if (var74.list.size == 0) {
						NullTermString var48 = new NullTermString('\0');
						var48.set(App.getText(983070, 13));
						NullTermString var33 = GameGlobals.format(new NullTermString(var48));
						WrappedText var49 = new WrappedText();
						TextLayout var40 = var74.getLayout(2);
						TextLayout var44 = var74.getLayout(3);
						TextLayout var51 = var74.getLayout(7);
						TextLayout[] layouts = new TextLayout[3];
						layouts[0] = var40;
						layouts[1] = var44;
						layouts[2] = var51;
						var49.setLayouts(layouts, (short) 3);
						var49.setWrap(true);
						var49.setSize((short) (var74.getWidth() - 30), (short) 0);
						// A nonzero offset is cleared and reflowed before the text is set.
						if (var49.offset != 0) {
							var49.offset = 0;
							var49.reflow();
						}

						var49.setText(new NullTermString(var33), true);
						GameGlobals.insert(var74.list, var49, 0);
					}
					phase = 0;
					var6 = true;
				} else if (action == -24) {
					activeMenu = null;
					rightSoftKey.set(0, -22);
					ElementType19 var37 = (ElementType19) ((GameMain) GameGlobals.context.game).slots.create(19, 458766, 0, 0);
					MenuPanel var56 = var37;
					Sprite var52 = targetSprite;
					var56.owner = this;
					var37.setSprite(var52);
					var56.setTitle(App.getText(1048608, 13));
					boolean var76;
					if (var56.content.getChildCount() > 0) {
						var76 = true;
					} else {
						var76 = false;
					}
					if (!var76) {
						var56.addEntry(1);
						var56.addEntry(0);
						var56.addEntry(2);
					}
					phase = 0;
					var6 = true;
				} else if (action == 3) {
					// Action 3 closes the HUD, restoring the phase and transition mode saved on
					// opening.
					phase = savedPhase;
					savedPhase = 1;
					activeMenu = null;
					SlotPool var68 = ((GameMain) GameGlobals.context.game).slots;
					var68.setEnabled(true);
					Control var53;
					// An open kind-7 slot has its state and text restored; otherwise the default
					// soft keys come back.
					if ((var53 = var68.find(7)) != null) {
						ElementType7 var54 = (ElementType7) var53;
						var54.restore(var54.savedState);
						onTouch2(var54.text);
					} else {
						leftSoftKey.set(-1, -1);
						rightSoftKey.set(2, -22);
					}
					boolean var78;
					if (App.getPlayerState().session.stage == 2) {
						var78 = true;
					} else {
						var78 = false;
					}
					if (var78) {
						boolean var11;
						if (App.getPlayerState().session.scene.kind == 7) {
							var11 = true;
						} else {
							var11 = false;
						}
						// In stage 2, ordinary scenes use transition mode 2; kind-7 or special
						// scenes restore the saved mode.
						if (!var11 && !App.getPlayerState().session.scene.isSpecial()) {
							((GameMain) GameGlobals.context.game).transition.setMode(2);
						} else {
							((GameMain) GameGlobals.context.game).transition.setMode(savedVolume);
						}
					} else {
						((GameMain) GameGlobals.context.game).transition.setMode(savedVolume);
					}
					var2.equipment.locked = false;
					hud = false;
					BattleSession var93;
					// Only stages 0 to 2 resume the session, and queued sound replays only if the
					// scene is unfinished.
					if ((var93 = App.getPlayerState().session).scene != null && var93.stage >= 0 && var93.stage < 3) {
						var93.resume();
						BattleScene3 var96;
						if (!(var96 = var93.scene).isDone() && var96.sound.queued > 0) {
							App.getPlayerState().currentBattle.leftSoftKey.set(-1, 0);
							var96.sound.play();
						}
					}
					var6 = true;
					App.getControllers()[23].resume();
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
		SlotPool z = ((GameMain) GameGlobals.context.game).slots;
		boolean var4 = false;

		for (int var5 = 0; var5 < z.count; ++var5) {
			if (z.slots[var5] != null && z.slots[var5].isOpen()) {
				if (z.slots[var5].acceptsInput()) {
					var4 = var4 || z.slots[var5].handlePointer(a1, a2, a3);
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
		SlotPool z = ((GameMain) GameGlobals.context.game).slots;
		boolean var4 = false;

		for (int var5 = 0; var5 < z.count; ++var5) {
			if (z.slots[var5] != null && z.slots[var5].isOpen()) {
				if (z.slots[var5].acceptsInput()) {
					var4 = var4 || z.slots[var5].handlePointer2(a1, a2, a3);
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
			PlayerState var2 = App.getPlayerState();
			boolean var4;
			// Key 1 starts fader mode 2 only when not already faded.
			if (!var2.faded) {
				var4 = true;
			} else {
				var4 = false;
			}
			if (var4) {
				FadeEffect var5 = GameGlobals.getFader();
				var5.start(2);
			}
		}

	}

	public final void onTouch2(NullTermString str) {
		ScreenRouter var2 = this.backdrop;
		var2.mode = 4;
		var2.text.set(str);
		// A Monster item relays the text itself; any other item gets a router update.
		if (var2.activeItem != null && var2.activeItem.getKind() == 4) {
			((Monster) var2.activeItem).layout(var2.text);
			return;
		}
		var2.update();
	}
}
