/**
 * Holds a width (default 26), a height and an int array. setData allocates a fresh array and
 * copies the first length entries of the caller's array into it. markDirty sets the flag whatever
 * the mask, clearDirty resets it, and the release and reset hooks are empty.
 */
public class ShapeBuffer {
	public int width = 26;
	public int[] data = null;
	public int length;
	public int height;
	public boolean dirty;

	public final void setData(int width, int[] data, int length, int height) {
		this.width = width;
		this.data = new int[length];
		this.length = length;
		this.height = height;

		for(int i = 0; i < length; i++)
			this.data[i] = data[i];
	}
	
	public void markDirty(int mask) {
		dirty = true;
	}
	
	public void clearDirty() {
		dirty = false;
	}
	
	public void onRelease() {
	}
	
	public void onReset() {
	}
}
