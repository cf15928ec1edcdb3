import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 15: the phone pauses the MIDlet in game (pauseApp, then startApp): when the game comes
 * back its pause menu is open, and "Resume" goes on with the game.
 */
public class SystemPauseTest {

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
    public void pauseInGameOpensThePauseMenu() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        tapFor(36, FollowUpScreen.class);       // Play: the chapter list
        tapFor(17, PanelScreen.class);          // chapter 1
        tapFor(-93, BattleState.class);         // Start
        Thread.sleep(3000);                     // the Guide's line shows
        GameMidlet midlet = GameGlobals.midlet;
        midlet.pauseApp();
        Thread.sleep(1000);
        midlet.startApp();
        GameHost.tap(GameHost.waitForItem(3));  // "Resume" in the pause menu
        Thread.sleep(1000);
        assertFalse("pause menu still up", RecordCache.getRootView().view.hud);
        assertTrue("game left", GameHost.shownScreen() instanceof BattleState);
    }
}
