/**
 * Forwards markDirty to ShapeBuffer unchanged and adds nothing else.
 */
public final class ScrollAdapter extends ShapeBuffer {
    public final void markDirty(int index) {
        super.markDirty(index);
    }
}
