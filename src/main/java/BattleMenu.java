public final class BattleMenu extends ContentScreen {
    /** Create the menu screen of the given kind. */
    public BattleMenu(int menuKind) {
        super(menuKind, 0xc8019);
    }

    /** Handle attachment to the view. */
    public final void onAttach() {
        super.onAttach();
        ItemHost menu = (ItemHost) content;
        menu.owner = this;
        menu.setParent(root);
        menu.setTitle(RecordCache.getText(0xf001e, 10));
        // Options are added in the order 1, 0, 2, 3, which is the display order.
        menu.createRow(1);
        menu.createRow(0);
        menu.createRow(2);
        menu.createRow(3);
        menu.onEnter();
    }

    /** Let the content handle the key first. */
    public final boolean isBlocked(int keyCode) {
        // The content sees the key first; the superclass is asked only when the content does not
        // consume it.
        return content.handleKey(keyCode) || super.isBlocked(keyCode);
    }

    /** Let the content check the key first. */
    public final boolean isRepeatable(int keyCode) {
        return content.handleKeyUp(keyCode) || super.isRepeatable(keyCode);
    }

    public final boolean acceptsKey(int keyCode) {
        if (keyCode == 1) {
            // Key 1 is accepted only when feature 1 is unlocked on the first screen.
            return GameGlobals.getEngine().protocols[0].sync(1);
        }
        return super.acceptsKey(keyCode);
    }

    /** Handle a key release event. */
    public final void onKeyReleased(int keyCode) {
        if (keyCode == 1) {
            // Releasing key 1 sets engine level 0; other keys do nothing here.
            GameGlobals.getEngine().write(0);
        }
    }

    /** Create the content view for this screen. */
    public final GameScreen createContent() {
        return new ItemHost();
    }
}
