/**
 * Base of the main menu: a list of menu items from the screen's resource, each carrying the
 * action code it sends when picked, and an overlay image shown over the list.
 */
public class GameScene extends Listener {
    public SelectionList recordStore;
    public int savedIndex;
    public BorderedSprite overlay;
    public ImageResource overlayImage;

    public GameScene() {
        super(14, 688149);
        this.savedIndex = 0;
    }

    public void bindChildren() {
        super.bindChildren();
        SerialObject values = resource.model;
        this.recordStore = (SelectionList) values.getValue(1);
        this.overlayImage = (ImageResource) values.getValue(2);
        // The overlay is made once and kept when the children are bound again.
        if (this.overlay == null) {
            this.overlay = new BorderedSprite();
        }
    }

    /**
     * A picked item (a -125 release with value 0) is remembered as the selection; the action code
     * it carries is then run by the default handling.
     */
    public boolean handleEvent(Widget source, int type, int code) {
        if (type == -125 && code == 0 && this.recordStore != null) {
            // Selection needs the exact item; a source not in the list leaves savedIndex as it
            // was.
            for (int i = 0; i < this.recordStore.count; i++) {
                if (this.recordStore.getItem(i) == source) {
                    this.savedIndex = i;
                }
            }
        }
        // Always passed on, so the item's action runs after the selection is saved.
        return super.handleEvent(source, type, code);
    }

    /**
     * Focus goes to the selected menu item, so the keys reach the list.
     */
    public Widget getTarget() {
        // Without the list, focus stays on the scene.
        return this.recordStore != null ? this.recordStore.getTarget() : this;
    }

    public void onDispose() {
        if (this.overlay != null) {
            // Detached and its target cleared before the reference is dropped.
            this.overlay.setParent((Sprite) null);
            this.overlay.setTarget(null);
            this.overlay = null;
        }
        this.overlayImage = null;
        this.recordStore = null;
        super.onDispose();
    }
}
