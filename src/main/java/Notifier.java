/**
 * Routes events to one target slot and a list of listener widgets; clear flushes the slot with a
 * type -114 event to all of them before emptying it.
 */
public final class Notifier {
    public short[] dimensions;
    public Widget[] slots;
    public boolean dirty;
    private boolean enabled;
    public ObjectList list;

    public final void clear() {
        this.dirty = false;
        for (int idx = 0; idx <= 0; ++idx) {
            this.dispatch(this.slots[0], (byte) -114, RecordCache.packPoint((short) -1, (short) -1), (byte) 0);
            this.slots[0] = null;
        }
    }

    public final boolean contains(Widget widget) {
        return this.list.items.indexOf(widget) >= 0;
    }

    public Notifier() {
        this.enabled = true;
        this.list = new ObjectList((byte) 0);
        this.dimensions = new short[2];
        this.slots = new Widget[1];
        for (int idx = 0; idx <= 0; ++idx) {
            this.slots[0] = null;
        }
    }

    public final void dispatch(Widget target, byte type, int point, byte scope) {
        // Scope 0 reaches both the target and the list, 2 only the target, 1 only the list; the
        // target also has to be non-null with enabled set.
        if ((scope == 0 || scope == 2) && target != null && enabled) {
            target.dispatchEvent(target, type, point);
        }
        if (scope == 0 || scope == 1) {
            for (int i = 0; i < this.list.items.size(); ++i) {
                ((Widget) this.list.items.elementAt(i)).dispatchEvent(target, type, point);
            }
        }
    }
}
