/**
 * The first screen at start: asks whether to play sound. Yes (-61) switches the sound on and no
 * (-62) off; either answer then goes on to the screen below it.
 */
public final class MenuEntryScreen extends SendMessageTask {
	public MenuEntryScreen() {
		super(26, -61, -62, 1);
	}

	public final boolean handleKeyEvent(int key) {
		if (key == -61 || key == -62) {
			InputController input = ((GameMain) GameGlobals.state.camera).screenHolder;
			input.handleKey(key);
			// The answer goes to the screen holder first. Then -87 follows, and only the result of
			// -87 is returned.
			return input.handleKey(-87);
		}
		return super.handleKeyEvent(key);
	}
}
