public final class DialogToggler {
    public ResourceSlot host;

    /** Attach the first model entry to the game main view, or detach it. */
    public final void setEnabled(boolean enabled) {
        // The model's first value must be a LoadedView; the cast throws otherwise.
        LoadedView model = (LoadedView) host.model.getValue(0);
        if (enabled) {
            model.setParent((GameMain) Globals.state.gameMain);
        } else {
            model.setParent((Sprite) null);
        }
    }
}
