/**
 * Letter card of the memory game. It shows one letter of the level's sequence (or "X" for a
 * filler card), flies to its cell along the keyframes in frames, and is turned face down by
 * showing "?" in place of the letter.
 */
public final class Card extends WrappedText {

    // The letter this card stands for, compared with the bytes of the sequence.
    public byte colorIndex;
    // The grid cell (0 to 8) the card belongs to.
    public short cell;
    public short[] frames;
    public SpanList animator;
    public ShapeAnimator movement;
    private NullTermString letter;

    public Card(TextLayout font, NullTermString letter, short cell) {
        this.letter = letter;
        // Only the first byte is compared with the sequence.
        this.colorIndex = letter.bytes[0];
        this.cell = cell;
        setFont(font);
        setText(new NullTermString(letter), true);
        // Centred text; invalidate only runs when the alignment actually changes.
        if (this.align != 1) {
            this.align = 1;
            invalidate();
        }
        // One line high, as wide as the letter; the cell width is applied by place.
        byte lineHeight = ((TileLookup) font.font).data[1];
        setSize((short) font.measure(letter), (short) lineHeight);

        this.animator = new SpanList();
        this.movement = new ShapeAnimator();
        this.movement.attach(this, this.movement.slot);
        this.frames = RecordCache.newSectionIndex((short) 4);
        // Same table layout as ResultView: index 5 set to 1 blends between the keyframes.
        this.frames[5] = 1;
        this.movement.samples = this.frames;
        // Attached once to get the owner, then again on channel 1 once samples is set.
        this.movement.attach(this.movement.owner, 1);
    }

    /** Turns the card face up: it shows its own letter again. */
    public final void updateCard() {
        // The face-down "?" is only replaced here; the stored letter itself never changes.
        setText(new NullTermString(this.letter), true);
    }

    /** Sets the card's size from a width/height pair. */
    public final void place(short[] size) {
        setSizeFromArray(size);
    }

    /** Stops the flight and detaches the card. */
    public final void release() {
        if (this.animator != null) {
            // Removes the queued spans before unregistering, so none run after release.
            this.animator.removeAll();
            if (this.animator.isRegistered()) {
                this.animator.unregister();
            }
            this.animator = null;
        }
        this.movement = null;
        this.frames = null;
        // Detached last, after the flight state is gone.
        setParent((Sprite) null);
    }
}
