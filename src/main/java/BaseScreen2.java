/**
 * Listener subclass that sets flag bit 2 at construction and applies fixed states to both side
 * bars on attach; its other overrides only call the base class.
 */
public class BaseScreen2 extends Listener {
    public BaseScreen2(int id, int resourceId) {
        super(id, resourceId);
        flags |= 2;
    }

    public void onLoad() {
        super.onLoad();
    }

    public void bindChildren() {
        super.bindChildren();
    }

    public void onAttach() {
        super.onAttach();
        leftBar.applyState(-1, -1);
        rightBar.applyState(-1, -74);
    }

    public boolean isLoaded() {
        return super.isLoaded();
    }

    public void onDispose() {
        super.onDispose();
    }
}
