import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 11 (3): with sound off, chapter 3 (the reaction game) is played to its end, back at the
 * main menu; then chapter 4's memory game opens and runs (its scene takes the mini-games' shared
 * node again, which chapter 3's end let go of).
 */
public class MemoryAfterReactionTest {

    /** Starts chapter n and presses the select key on its lines until its game is under way. */
    private static BattleSession startGameOf(int chapter) throws InterruptedException {
        GameHost.newChapter(chapter);
        BattleSession session = RecordCache.getRootView().session;
        long end = System.currentTimeMillis() + 30000;
        // Gives up after 30 s and returns the session anyway; the caller checks its state.
        while (session.state != 2 && System.currentTimeMillis() < end) {
            GameHost.key(-6);
            Thread.sleep(500);
        }
        return session;
    }

    @Test
    public void memoryGameOpensAfterTheReactionGamesChapter() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        BattleSession session = startGameOf(3);
        long end = System.currentTimeMillis() + 90000;
        while (!(GameHost.shownScreen() instanceof BattleScene2) && System.currentTimeMillis() < end) {
            // Select is pressed only while no game is open or the game is in state3 2; otherwise
            // the game runs on its own.
            if (session.battle == null || session.battle.state3 == 2) {
                GameHost.key(-6);                 // the tutorial's steps, the last line
            }
            Thread.sleep(500);
        }
        GameHost.waitFor(BattleScene2.class);
        // Chapter 4 is started only after chapter 3 is back at the main menu.
        session = startGameOf(4);
        assertEquals("memory game not begun", 2, session.state);
        assertTrue("memory game not open", session.battle instanceof StageSession && session.battle.state3 > 0);
    }
}
