/**
 * Holds a list text and four cursor sprites; reset zeroes count, sets the text to a NullTermString
 * built from 0 and hides every cursor.
 */
public final class MenuSlots extends Sprite {
    public WrappedText list;

    public Sprite cursorA;

    public Sprite cursorB;

    public Sprite cursorC;

    public Sprite cursorD;

    public int index;

    public int count;

    /** Reset the list view and hide all cursors. */
    public final void reset() {
        this.count = 0;
        this.list.setText(new NullTermString(0), true);
        this.cursorA.setVisible(false);
        this.cursorB.setVisible(false);
        this.cursorC.setVisible(false);
        this.cursorD.setVisible(false);
    }
}
