/**
 * Box widget of kind 2 using background image 13, whose title is drawn uppercased at (30, 20) and
 * whose bottom position is capped so the content and a 37-pixel margin fit inside the box height.
 */
public final class ScrollableBox extends Monster {

    public ScrollableBox(int id) {
        super(id);
        startTimer(id, 0, 0);
    }

    @Override
    public final int getKind() {
        return 2;
    }

    @Override
    public final void setTitle(NullTermString text) {
        WrappedText textView = this.background;
        NullTermString forceUpper = new NullTermString(text);
        forceUpper.toUpperCase();
        RecordCache.setupItem(textView, forceUpper, this.loadIcon(0), textView.parent,
                true, (short) 166);
        textView.setPosition((short) 30, (short) 20);
        textView.setVisible(false);
    }

    @Override
    public final short getBottomY() {
        short defaultY = super.getBottomY();

        // 상자 높이에서 내용 높이와 여백(8 + 29)을 뺀 값으로 제한
        int boxTopLimit = this.height - this.contentHeight - 8 - 29;

        // Example: height 200 and contentHeight 100 give a limit of 63, so a default of 80 becomes
        // 63 while 50 stays.
        if (defaultY < boxTopLimit) {
            return defaultY;
        }
        return (short) boxTopLimit;
    }

    @Override
    public final int getBgImageIndex() {
        return 13;
    }

    @Override
    public final int getMinHeight() {
        return 0;
    }
}
