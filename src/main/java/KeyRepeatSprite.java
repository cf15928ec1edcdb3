public final class KeyRepeatSprite extends MultiTapInput {

    public KeyRepeatSprite() {
    }

    public KeyRepeatSprite(Sprite parent, TextLayout layout, NullTermString text,
            short width, short height) {
        super(parent, layout, text, width, height);
    }

    public final boolean handleDefaultEvent(Widget source, int type, int code) {
        if (type == -121 && RecordCache.isInRange(code)
                && code != 6 && code != 10 && code != 5 && !numericMode && code != 16) {
            // Upper case only when no other key is still pending and the cursor is at 0
            setUpperCase(!(code != lastKey && idleTicks > 0 || cursorPos != 0));
        }
        return super.handleDefaultEvent(source, type, code);
    }

}
