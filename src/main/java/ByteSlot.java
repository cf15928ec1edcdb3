public abstract class ByteSlot {
    public byte value;

    private byte pending;

    public void onEnter() {
    }

    public void onExit() {
    }

    public abstract byte readByte();

    public abstract boolean isFull();

    public abstract boolean isEmpty();

    /**
     * Base implementation accepts nothing; subclasses that can hold a code override this and
     * return true when it was stored.
     */
    public boolean tryStore(byte code, int index) {
        return false;
    }

    /** Write the current value. */
    public void writeTo(ByteWriter writer) {
        writer.writeByte(value);
    }

    /** Read a value that becomes current on the next commit. */
    public void readFrom(ByteWriter writer) {
        pending = writer.readByte();
    }

    /** Make the pending value current and clear it. */
    public void commit() {
        value = pending;
        pending = 0;
    }

    public abstract boolean isReady();

    public abstract byte peekByte();

    /**
     * Single-argument form stores with index -1.
     */
    public boolean tryStore(byte code) {
        return tryStore(code, -1);

    }
}
