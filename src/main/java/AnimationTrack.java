import java.util.Vector;

public class AnimationTrack extends EventHook {
    public int offset;
    public boolean looping;
    private boolean dirty;
    public int speed;
    private int remainder;
    public Vector children;

    public AnimationTrack() {
        speed = 65536;
        remainder = 0;
        children = new Vector(0, 32);
    }

    public final void onTick(int offset, int delta) {
        // Looping tracks and tracks with speed zero neither advance nor tick children, but holes
        // are still compacted.
        if (!looping && speed != 0) {
            if (speed != 65536) {
                // scale delta by the 16.16 fixed-point speed, carrying the fractional part over
                // A speed of 32768 turns a delta of 3 into 1.5: one whole unit now, with the half
                // kept in remainder and added next tick.
                int pos = GameGlobals.passThrough((int)((long)(delta << 16) * speed >> 16) + remainder);
                delta = pos >> 16;
                remainder = GameGlobals.passThrough(pos - (delta << 16));
            }
            this.offset += delta;
            tickChildren(this.offset, delta);
        }
        compact();
    }

    /**
     * A child already present is not added twice.
     */
    public void addChild(EventHook child) {
        if (!containsChild(child)) {
            children.addElement(child);
        }
    }

    /**
     * Removal leaves a null slot instead of shifting, so indices stay valid during tickChildren;
     * compact fills them after the tick.
     */
    public void removeChild(EventHook child) {
        int index;
        if ((index = children.indexOf(child)) >= 0) {
            children.setElementAt(null, index);
            dirty = true;
        }
    }

    public final void removeAll() {
        Vector children = this.children;
        for (int i = 0; i < children.size(); i++) {
            if ((EventHook)children.elementAt(i) != null) {
                removeChild((EventHook)children.elementAt(i));
            }
        }
    }

    public final boolean containsChild(EventHook child) {
        return children.indexOf(child) >= 0;
    }

    /**
     * Reads offset, looping flag, speed and a count, then that many children; the list is
     * replaced, not merged.
     */
    public void readState(SerialObject input) {
        offset = input.reader.readInt();
        looping = input.reader.readByte() != 0;
        speed = input.reader.readInt();
        Vector children = this.children;
        int count = input.reader.readInt();
        children.removeAllElements();
        children.ensureCapacity(count);
        for (int i = 0; i < count; i++) {
            children.addElement((EventHook)input.readValue((byte)0, true));
        }
        dirty = false;
    }

    public void compact() {
        if (dirty) {
            // fill the holes left by removeChild with the last element
            Vector children = this.children;
            int hole;
            while ((hole = children.indexOf(null)) != -1) {
                // Child order is not kept after compaction.
                children.setElementAt((EventHook)children.elementAt(children.size() - 1), hole);
                children.removeElementAt(children.size() - 1);
            }
            dirty = false;
        }
    }

    /**
     * The track is in the main hook list, so it is ticked.
     */
    public final boolean isActive() {
        return isRegistered();
    }

    public final void startUpdates() {
        if (!isRegistered()) {
            register();
        }
    }

    public final void stopUpdates() {
        if (isRegistered()) {
            unregister();
        }
    }

    /**
     * Ticked and not yet past its last key.
     */
    public final boolean isUpdating() {
        return isRegistered() && !isDone();
    }

    /**
     * True once offset has passed the last key of every shape animation in the track; one that
     * repeats (a non-zero period) never ends.
     */
    public final boolean isDone() {
        for (int i = 0; i < children.size(); i++) {
            EventHook child = (EventHook)children.elementAt(i);
            if (child instanceof ShapeAnimator) {
                short[] samples = ((ShapeAnimator)child).samples;
                if (samples != null && (samples[6] != 0 || offset <= samples[8 + samples[0] - 1] << samples[4])) {
                    return false;
                }
            }
        }
        return true;
    }

    public void tickChildren(int offset, int delta) {
        int size = children.size();
        for (int idx = 0; idx < children.size(); idx++) {
            EventHook child;
            if ((child = (EventHook)children.elementAt(idx)) != null) {
                // children added during this pass get no time
                if (idx >= size) {
                    delta = 0;
                }
                child.onTick(offset, delta);
            }
        }
    }
}
