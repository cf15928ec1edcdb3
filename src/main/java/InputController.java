/*
 * Routes action codes to screens. handleKey either rebuilds or trims a stack of Listener screens
 * and hands the top one to the screen manager, or, when no screen is built for the code, runs a
 * second switch of game-state commands. createAction builds a screen for a code and falls back to
 * createFallbackAction. enqueue pushes a screen after dropping stacked screens in certain column
 * ranges. Many screens are built with follow-up codes that later return through handleKey, so
 * codes chain from one screen to the next.
 */
import javax.microedition.midlet.MIDlet;

public final class InputController {

	public ScreenManager sceneManager;
	public ObjectStack actionQueue;

	/**
	 * Returns false only when createAction yields no screen and the second switch has no case for
	 * the code.
	 */
	public final boolean handleKey(int keyCode) {
		boolean handled = true;
		ObjectStack actions = actionQueue;
		switch (keyCode) {
		case -87:
			dispatchNext();
			break;
		case -86:
			// The zero entry ends the loop; the screens are pushed in array order, so the last
			// non-null one is peeked and queued.
			int[] actionIds = new int[]{-16, -3, -14, 0};
			for (int i = 0; actionIds[i] != 0; i++) {
				Listener screen = createAction(actionIds[i]);
				if (screen != null)
					actions.push(screen);
			}
			Listener next = actions.peek();
			sceneManager.queueScreen(next);
			break;
		// -85 and -84 call popTo(0) and then show a fresh BattleState or BattleScene2 through
		// enqueue.
		case -85:
			actions.popTo(0);
			next = createAction(-18);
			enqueue(next);
			break;
		case -84:
			actions.popTo(0);
			next = createAction(-16);
			enqueue(next);
			break;
		case -83:
			next = actions.peek();
			if (next != null) {
				sceneManager.queueScreen(next);
			}
			break;
		case -78:
			if ((next = actions.peek()) != null)
				next.onUpdate();
			break;
		case -79:
			if ((next = actions.peek()) != null)
				next.onShow();
			break;
		case -74:
			dispatchNext();
			break;
		case -60:
			actions.popTo(0);
			break;
		case -43:
			// A top screen with column 25 is popped, so the new BoardSetup replaces it instead of
			// stacking above it.
			Listener top = actions.peek();
			if (top.column == 25) {
				actions.pop();
			}
			next = createAction(keyCode);
			enqueue(next);
			break;
		case -42:
		case -41:
			// -42 appends the playlist to the pending name before trying to open it; -41 uses the
			// name alone.
			SoundState musicState = ((GameMain) GameGlobals.state.camera).settingsState;
			NullTermString link = new NullTermString(musicState.pendingName);
			if (keyCode == -42) {
				link.append(musicState.playlist);
			}
			if (GameGlobals.state.sound == null) {
				GameGlobals.state.sound = new Sound();
			}
			boolean opened;
			if (link.isEmpty()) {
				opened = false;
			} else {
				String url = RecordCache.toJavaString(link);
				MIDlet midlet = GameGlobals.midlet;
				opened = false;
				// the link is only opened when the application property enables it
				String launchSetting = RecordCache.toJavaString(RecordCache.getAppProperty(RecordCache.stringToBytes("Browser-Launch-Enabled")));
				boolean launchEnabled;
				if (launchSetting != null && launchSetting.equals("1"))
					launchEnabled = true;
				else
					launchEnabled = false;
				if (launchEnabled) {
					try {
						midlet.platformRequest(url);
						opened = true;
					} catch (Throwable ex) {
					}
				}
			}
			// An empty link, a disabled setting or a throwing platformRequest all lead to the -43
			// screen.
			if (!opened) {
				handleKey(-43);
			}
			break;
		// 20 restarts the game and shows screen 22; 21 clears the flag at protocol 0 entry 2,
		// ticks once and shows screen 23.
		case 20:
			((GameMain) GameGlobals.state.camera).restart();
			next = createAction(22);
			enqueue(next);
			break;
		case 21:
			GameMain game = (GameMain) GameGlobals.state.camera;
			GameGlobals.getEngine().protocols[0].entryAt(2).setFlag(false);
			game.onTick();
			next = createAction(23);
			enqueue(next);
			break;
		case 37:
			actions.popTo(0);
			next = createAction(36);
			enqueue(next);
			break;
		// 50 pops once here and again through -74, then shows whatever is then on top.
		case 50:
			actions.pop();
			handleKey(-74);
			break;
		// 56, 57 and 39 pass 57, 14 and 12 to popTo and show whatever is then on top.
		case 56:
			actions.popTo(57);
			next = actions.peek();
			sceneManager.queueScreen(next);
			break;
		case 57:
			actions.popTo(14);
			next = actions.peek();
			sceneManager.queueScreen(next);
			break;
		case 53:
			actions.popTo(0);
			next = createAction(32);
			enqueue(next);
			break;
		case 39:
			actions.popTo(12);
			next = actions.peek();
			sceneManager.queueScreen(next);
			break;
		default:
			next = createAction(keyCode);
			if (next != null)
				enqueue(next);
			else
				handled = false;
		}
		// Codes with no screen reach this switch, which changes game state and calls handleKey
		// again for follow-up codes.
		if (!handled) {
			GameMain host = (GameMain) GameGlobals.state.camera;
			PlayerState player = RecordCache.getRootView();
			SaveCodec engine = GameGlobals.getEngine();
			Settings inputState = ((GameMain) GameGlobals.state.camera).inputState;
			handled = true;
			switch (keyCode) {
			// When the flag at protocol 0 entry 2 is set, this goes to -29 if the player is active
			// for the last entry's key and to 19 if not; when the flag is clear it goes to -80.
			case -93:
				if (engine.protocols[0].entryAt(2).flagState) {
					SortedList entryList = ((GameMain) GameGlobals.state.camera).animationPlayer;
					int entryIndex = entryList.indexOfId(entryList.lastIndex);
					if (player.isActive(((ConfigEntry) entryList.items.elementAt(entryIndex)).key)) {
						handleKey(-29);
					} else {
						handleKey(19);
					}
				} else {
					handleKey(-80);
				}
				break;
			case -82:
				host.restart();
				handleKey(-74);
				break;
			case -81:
				SortedList entries = host.animationPlayer;
				int targetIndex = entries.indexOfId(player.target);
				entries.items.elementAt(targetIndex);
				RecordCache.selectDefaultModel(0);
				player.dirty = true;
				handleKey(-85);
				break;
			// -80 clears and syncs that flag, makes the last listed entry the player's target and
			// cursor, then continues through -85.
			case -80:
				engine.protocols[0].entryAt(2).setFlag(false);
				engine.protocols[0].sync(1);
				SortedList list = host.animationPlayer;
				int selectedIndex = list.indexOfId(list.lastIndex);
				ConfigEntry e = (ConfigEntry) list.items.elementAt(selectedIndex);
				RecordCache.selectDefaultModel(0);
				int id = e.key;
				player.cursor = e.priority;
				player.target = (short) id;
				player.dirty = false;
				handleKey(-85);
				break;
			// Records 0, 1 and 3 are written, then key release 1 goes to the active screen unless
			// the root view's script exists with a count of 0.
			case -77:
				engine = GameGlobals.getEngine();
				engine.write(0);
				engine.write(1);
				engine.write(3);
				Listener active = sceneManager.activeScreen;
				Equipment command = null;
				if (active != null && ((command = RecordCache.getRootView().script) == null || command.count() != 0))
					active.onKeyReleased(1);
				break;
			// -72, -71 and -70 set the start value to 2, 1 and 0.
			case -72:
				inputState.start = 2;
				break;
			case -71:
				inputState.start = 1;
				break;
			case -70:
				inputState.start = 0;
				break;
			case -62:
				((GameMain) GameGlobals.state.camera).menuState.setEnabled(false);
				break;
			case -61:
				((GameMain) GameGlobals.state.camera).menuState.setEnabled(true);
				break;
			// -73 brings the host to the front, ticks it once, then quits.
			case -73:
				host.moveToFront();
				host.onTick();
				GameGlobals.quitApp();
				break;
			default:
				handled = false;
			}
		}
		return handled;
	}

	/**
	 * Codes without a case here go to createFallbackAction, which may also return null.
	 */
	private Listener createAction(int keyCode) {
		Listener screen = null;
		switch (keyCode) {
		case -46:
			screen = new SendMessageTask(32, 20, -74, 5);
			break;
		case -43:
			screen = new BoardSetup(44, 8, 12, 0, -1, -74, 0);
			break;
		case -29:
			screen = new SendMessageTask(29, -81, 21, 3);
			break;
		case -27:
			screen = new SendMessageTask(28, -73, -74, 2);
			break;
		case -25:
			screen = new AboutScreen();
			break;
		case -24:
			screen = new BattleMenu(19);
			break;
		case -23:
			screen = new BattleMenu(16);
			break;
		case -18:
			screen = new BattleState();
			break;
		case -16:
			screen = new BattleScene2();
			break;
		case -15:
			screen = new TimedButton(4, 655380);
			break;
		case -14:
			screen = new MenuEntryScreen();
			break;
		case -3:
			screen = new MenuScene();
			break;
		// The target entry's name is passed only when the player has a target; otherwise the name
		// is null.
		case 18:
			PlayerState player = RecordCache.getRootView();
			NullTermString name = null;
			if (player.target != -1) {
				SortedList entries = ((GameMain) GameGlobals.state.camera).animationPlayer;
				int i = entries.indexOfId(player.target);
				ConfigEntry e = (ConfigEntry) entries.items.elementAt(i);
				name = new NullTermString(e.name);
			}
			screen = new SendMessageTask(30, 884763, -81, -84, 4, 0, name);
			break;
		case 19:
			screen = new SendMessageTask(31, 21, -74, 6);
			break;
		case 22:
			screen = new BoardSetup(48, 2, 5, -74, 4, 0, -1);
			break;
		case 23:
			screen = new BoardSetup(50, 2, 6, -80, 4, 0, -1);
			break;
		case 36:
			screen = new FollowUpScreen();
			break;
		case 40:
			screen = new PanelScreen();
			break;
		case 41:
			screen = new BoardSetup(54, 2, 14, -74, 4, 0, -1);
			break;
		case 42:
			screen = new BoardSetup(54, 2, 13, -74, 4, 0, -1);
			break;
		}
		if (screen == null) {
			screen = createFallbackAction(keyCode);
		}
		return screen;
	}

	/**
	 * Column 24 screens skip the trimming. Otherwise the loop pops while the top's column is in
	 * 25..38 or 46..53, e.g. a column 30 top is popped and a column 40 top stops it.
	 */
	private void enqueue(Listener screen) {
		int col = screen.column;
		ObjectStack actions;
		if (col != 24) {
			actions = actionQueue;
			// drop stacked screens whose column lies in 25..38 or 46..53
			while (actions.count != 0) {
				Listener next = actions.peek();
				col = next.column;
				int column = next.column;
				boolean wantPop = false;
				if (column >= 25 && column <= 38) {
					wantPop = true;
				}
				if (!wantPop) {
					boolean popWanted = false;
					if (col >= 46 && col <= 53) {
						popWanted = true;
					}
					if (popWanted) {
						wantPop = true;
					}
				}
				if (!wantPop)
					break;
				actions.pop();
			}
		}
		actions = actionQueue;
		actions.push(screen);
		sceneManager.queueScreen(screen);
	}

	/**
	 * Pops the current screen and shows the next one down, if there is one.
	 */
	private void dispatchNext() {
		ObjectStack actions = actionQueue;
		actions.pop();
		Listener next = actions.peek();
		if (next != null) {
			sceneManager.queueScreen(next);
		}
	}

	/**
	 * -40 and -39 lead to -42 and -41 respectively; -31 appends a fixed command to the settings
	 * buffer, then returns the -36 screen.
	 */
	private Listener createFallbackAction(int keyCode) {
		Listener screen = null;
		if (keyCode == -34) {
			screen = new BoardSetup(20, 8, 10, 0, -1, -74, 0);
		} else if (keyCode == -40 || keyCode == -39) {
			int code = -41;
			if (keyCode == -40) {
				code = -42;
			}
			screen = new SendMessageTask(25, code, -74, 14);
		} else if (keyCode == -36) {
			screen = new GameScene2();
		} else if (keyCode == -31) {
			String cmd = "mnu";
			((GameMain) GameGlobals.state.camera).settingsState.buffer.append(RecordCache.stringToBytes(cmd));
			screen = createFallbackAction(-36);
		}
		return screen;
	}
}
