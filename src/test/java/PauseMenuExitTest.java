import org.junit.Test;

/**
 * Issue 11 (1): the in-game pause menu's pages are pooled; Help closes itself on Back, and when
 * "Main menu" ends the game every pooled page is released once more. The main menu comes back.
 */
public class PauseMenuExitTest {

    @Test
    public void helpThenOptionsThenMainMenuGoesBackToTheMainMenu() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        GameHost.tapFor(36, 0, FollowUpScreen.class);       // Play: the chapter list
        GameHost.tapFor(17, 0, PanelScreen.class);          // chapter 1
        GameHost.tapFor(-93, 0, BattleState.class);         // Start
        // The fixed sleeps let each page open or close. A tap sent earlier would land on the page
        // before.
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
        // This is the only check: the test fails unless the main menu shows again once the pooled
        // pages are released.
        GameHost.waitFor(BattleScene2.class);
    }
}
