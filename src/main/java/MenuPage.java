/**
 * Scroll page of kind 25 that always reports itself visible with an extra panel, and handles key
 * -22 itself before the inherited key handling.
 */
public final class MenuPage extends ScrollPage {
    public MenuPage(int kind) {
        super(kind);
        this.startTimer(kind, 0, 0);
    }
    public final int getKind() {
        return 25;
    }
    public final boolean handleKey(int key) {
        boolean handled = false;
        if (key == -22) {
            this.selectedIndex = key;
            this.arrangeContents();
            this.state2 = 3;
            handled = true;
        }
        // Because of the short-circuit, the parent handler only sees keys other than -22.
        return handled || super.handleKey(key);
    }
    public final boolean hasExtraPanel() {
        return true;
    }
    public final boolean isVisible() {
        return true;
    }
}
