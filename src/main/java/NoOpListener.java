/**
 * A ShapeBuffer whose dirty-marking and dirty-clearing hooks do nothing.
 */
public final class NoOpListener extends ShapeBuffer {
	public final void markDirty(int index) {
	}

	public final void clearDirty() {
	}
}
