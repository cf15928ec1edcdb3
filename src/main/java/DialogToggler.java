public final class DialogToggler {
    public ResourceSlot host;

    /** Attach the first model entry to the game main view, or detach it. */
    public final void setEnabled(boolean enabled) {
        // The model's first value must be a Sprite; the cast throws otherwise.
        Sprite model = (Sprite) host.model.getValue(0);
        if (enabled) {
            model.setParent((GameMain) GameGlobals.state.camera);
        } else {
            model.setParent(null);
        }
    }
}
