/**
 * Screen that hosts the More Games catalogue.
 */
public final class GameScene2 extends ContentScreen {
    public GameScene2() {
        super(17, 950301);
    }

    public final void onAttach() {
        super.onAttach();
        // The cast holds because createContent makes a MoreGamesScreen.
        MoreGamesScreen screen = (MoreGamesScreen) content;
        // Set before the screen is attached to the root.
        screen.parentScreen = this;
        screen.setParent(root);
        this.content.onEnter();
        // loaded with the scene, so ready at once (as BattleState readies its panels)
        this.content.onPause();
    }

    public final GameScreen createContent() {
        return new MoreGamesScreen();
    }
}
