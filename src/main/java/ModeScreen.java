/**
 * Two-choice screen of SendMessageTask. Choosing an item closes it with that item's action, and
 * keyCode, the task's own key, closes it with itself.
 */
public final class ModeScreen extends BaseScreen {

	public int keyCode = -74;

	public ModeScreen() {
		super(425997);
		startTimer(425997, 0, 0);
	}

	public final int getKind() {
		return 17;
	}

	public final boolean handleKey(int key) {
		boolean handled = false;
		// This applies only in state2 2. The key is stored as selectedIndex and state2 moves to 3,
		// so a repeat press goes to super.
		if (state2 == 2 && key == keyCode) {
			selectedIndex = key;
			arrangeContents();
			state2 = 3;
			handled = true;
		}
		return handled || super.handleKey(key);
	}
}
