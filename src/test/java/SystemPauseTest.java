import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 15: the phone pauses the MIDlet in game (pauseApp, then startApp): when the game comes
 * back its pause menu is open, and "Resume" goes on with the game.
 */
public class SystemPauseTest {

    @Test
    public void pauseInGameOpensThePauseMenu() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        GameHost.tapFor(36, 0, FollowUpScreen.class);       // Play: the chapter list
        GameHost.tapFor(17, 0, PanelScreen.class);          // chapter 1
        GameHost.tapFor(-93, 0, BattleState.class);         // Start
        Thread.sleep(3000);                     // the Guide's line shows
        GameMidlet midlet = GameGlobals.midlet;
        // The lifecycle calls are made directly, as the phone would make them, while the game is
        // running.
        midlet.pauseApp();
        // The gap lets the game handle the pause before it is resumed.
        Thread.sleep(1000);
        midlet.startApp();
        GameHost.tap(GameHost.waitForItem(3));  // "Resume" in the pause menu
        Thread.sleep(1000);
        assertFalse("pause menu still up", RecordCache.getRootView().view.hud);
        // Resume must go on with the game, not leave it for another screen.
        assertTrue("game left", GameHost.shownScreen() instanceof BattleState);
    }
}
