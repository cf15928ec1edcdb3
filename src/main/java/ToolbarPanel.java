/**
 * A Monster kind 5 with a minimum height of 2 that starts its timer on construction.
 */
public final class ToolbarPanel extends Monster {
    public ToolbarPanel(int id) {
        super(id);
        this.startTimer(id, 0, 0);
    }

    @Override
    public final int getKind() {
        return 5;
    }

    @Override
    public final int getMinHeight() {
        return 2;
    }
}
