public final class ForwardingPanel extends Cannon {
    public Cannon item;

    public ForwardingPanel(Cannon target) {
        this.item = target;
    }

    // Handles the event itself, then lets the target handle it as its own.
    public final boolean handleDefaultEvent(Widget source, int type, int point) {
        super.handleDefaultEvent(source, type, point);
        return item.handleDefaultEvent(item, type, point);
    }

    // Copies the target's first tile frame and its visibility.
    public final void refresh() {
        AnimatedTile tile = (AnimatedTile) item.getChild(0);
        AnimatedTile self = (AnimatedTile) this.getChild(0);
        self.setFrame(tile.frameIndex);
        this.setVisible(item.visible);
    }
}
