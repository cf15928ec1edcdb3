/**
 * The steps that run a chapter (PlayerState.script): slot 0 loads the scene, slot 1 is the script
 * machine. While locked (the pause menu is up) they are not moved on.
 */
public class Equipment {
	public ByteSlot[] slots;
	public boolean locked;

	/**
	 * How many of the steps are under way; 0 when no chapter is being played.
	 */
	public int count() {
		int n = 0;
		for (int i = 0; i < slots.length; i++) {
			// Null and empty slots are not counted.
			if (slots[i] != null && !slots[i].isEmpty()) {
				n++;
			}
		}
		return n;
	}
}
