/**
 * Screen that owns one GameScreen, made by the subclass's createContent in onLoad and entered at
 * once. Presses, events and keys go to the content first and fall through to this screen or the
 * base class when the content doesn't take them. Disposal exits the content and drops it before
 * the base disposal runs.
 */
public abstract class ContentScreen extends BaseScreen2 {
    public GameScreen content;

    public ContentScreen(int id, int resourceId) {
        super(id, resourceId);
    }
    
    public boolean handleKeyEvent(int key) {
        return false;
    }

    public void onDispose() {
        if (content != null) {
            content.onExit();
            content = null;
        }
        super.onDispose();
    }

    public abstract GameScreen createContent();

    public final boolean isLoaded() {
        // Reads content without a null check, so it relies on onLoad having run.
        return super.isLoaded() && content.isEnabled();
    }

    public final void onLoad() {
        super.onLoad();
        content = createContent();
        content.enter();
    }

    public void onAttach() {
        super.onAttach();
        rightBar.applyState(0, -74);
    }

    public final boolean dispatchEvent2(Widget widget, int x, int y) {
        return content != null && content.handlePress(widget, x, y)
            || super.dispatchEvent2(widget, x, y);
    }

    public final void onSuspend() {
        super.onSuspend();
        content.onSwipeStart();
    }

    public final boolean handleEvent(Widget widget, int x, int y) {
        return content != null && content.handleEvent(widget, x, y)
            || super.handleEvent(widget, x, y);
    }

    public final boolean isFeatureUnlocked(int key) {
        // Key order: the content only while present and not done, then handleKeyEvent, which
        // returns false unless a subclass overrides it, then the base class.
        boolean handled = (content != null && !content.isDone()
                           && content.isKeyHeld(key));
        return handled || handleKeyEvent(key) || super.isFeatureUnlocked(key);
    }

    public final void onUpdate() {
        if (content != null)
            content.unregister();
    }

    public final void onShow() {
        if (content != null) {
            // Only states 1 to 3 register the content again on show, while onUpdate unregisters it
            // in every state.
            boolean active = (content.state == 2 || content.state == 3
                              || content.state == 1);
            if (active)
                content.register();
        }
    }
}
