public final class VolumeController {
    public Cannon player;

    /**
     * Pass the selection state to the player if it is active.
     */
    public final void setPaused(boolean paused) {
        // A missing player is ignored; an inactive one keeps its current selection.
        if (player == null) {
            return;
        }
        if (player.active) {
            player.setSelected(paused);
        }
    }

    /** Apply a state index and visibility flag to the display. */
    public final void applyState(int state, int visible) {
        // A scene whose view has no soft key of this side has no player.
        if (player == null) {
            return;
        }
        // State -1 means selectable with the frame hidden; any other state is shown as that frame
        // number.
        player.selectable = state == -1;
        AnimatedTile frame = (AnimatedTile) player.getChild(0);
        boolean enabled = state != -1;
        frame.setVisible(enabled);
        ((AnimatedTile) player.parent.getChild(player.left == 0 ? 0 : 1)).setVisible(enabled);
        if (enabled) {
            frame.setFrame(state);
        }
        player.updateVisibility(visible != 0);
        player.setVisible(visible != 0);
        // The raw visibility value is also stored as power, so values other than 0 and 1 survive
        // here.
        player.power = (byte) visible;
    }
}
