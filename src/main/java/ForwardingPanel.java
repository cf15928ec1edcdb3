public final class ForwardingPanel extends Cannon {
    public Cannon target2;

    public ForwardingPanel(Cannon target) {
        this.target2 = target;
    }

    // Handles the event itself, then lets the target handle it as its own.
    public final boolean handleDefaultEvent(Widget source, int type, int point) {
        super.handleDefaultEvent(source, type, point);
        return target2.handleDefaultEvent(target2, type, point);
    }

    // Copies the target's first tile frame and its visibility.
    public final void refresh() {
        AnimatedTile tile = (AnimatedTile) target2.getChild(0);
        AnimatedTile self = (AnimatedTile) this.getChild(0);
        self.setFrame(tile.frameIndex);
        this.setVisible(target2.visible);
    }
}
