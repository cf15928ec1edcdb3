import org.junit.Test;

/**
 * Issue 11 (1): the in-game pause menu's pages are pooled; Help closes itself on Back, and when
 * "Main menu" ends the game every pooled page is released once more. The main menu comes back.
 */
public class PauseMenuExitTest {

    private static void tapFor(int power, Class<?> kind) throws InterruptedException {
        for (int tries = 0; tries < 5 && !kind.isInstance(GameHost.shownScreen()); tries++) {
            Cannon item = GameHost.findItem(GameGlobals.state.camera, power);
            if (item != null && GameHost.shownScreen() != null) {
                GameHost.tap(item);
            }
            Thread.sleep(2000);
        }
        GameHost.waitFor(kind);
    }

    @Test
    public void helpThenOptionsThenMainMenuGoesBackToTheMainMenu() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        tapFor(36, FollowUpScreen.class);       // Play: the chapter list
        tapFor(17, PanelScreen.class);          // chapter 1
        tapFor(-93, BattleState.class);         // Start
        Thread.sleep(3000);
        GameHost.key(-7);                       // right soft key: the pause menu
        GameHost.tap(4);                        // Help
        Thread.sleep(1500);
        GameHost.key(-7);                       // Back
        Thread.sleep(1500);
        GameHost.tap(-24);                      // Options
        Thread.sleep(1500);
        GameHost.key(-7);                       // Back
        Thread.sleep(1500);
        GameHost.tap(-28);                      // Main menu
        GameHost.tap(-84);                      // Yes
        GameHost.waitFor(BattleScene2.class);
    }
}
