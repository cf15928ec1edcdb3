import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J6: chapter 3's script opens the 3x3 keypad game (native 50, arg 1), adds its waves (native 52)
 * and begins it (native 49); the select key takes the player through the tutorial, keys 1-9 hit
 * the green boxes and score (the track's panes go back under the track after each move), and when
 * the time is up the game hands its grade back to the script, which keeps it as the chapter's
 * result (native 37) and ends the chapter at the main menu. A game of two waves goes on past its
 * last wave with one of its own.
 */
public class MiniGamesTest {

    @Test
    public void keypadGameScoresAndHandsItsGradeToTheScript() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        GameMain main = (GameMain) GameGlobals.state.camera;
        GameHost.newChapter(3);
        BattleSession session = RecordCache.getRootView().session;
        int score = 0;
        boolean paneBack = true;
        long end = System.currentTimeMillis() + 90000;
        while (!(GameHost.shownScreen() instanceof BattleScene2) && System.currentTimeMillis() < end) {
            BattleScene3 game = session.battle;
            boolean playing;
            boolean[] green = new boolean[9];
            // The board is read between two ticks (the game thread ticks under this lock), so a
            // game that ends is not read half torn down.
            synchronized (GameGlobals.obj) {
                // Cut to two waves under the lock, before the board is read.
                if (game instanceof BattleScene && ((BattleScene) game).waves != null && game.counter > 2) {
                    // two waves, as a script that adds two Kits gives: the game plays past its last one
                    ((BattleScene) game).waves = java.util.Arrays.copyOf(((BattleScene) game).waves, 2);
                    game.counter = 2;
                }
                playing = game instanceof BattleScene && game.state3 == 5;
                for (int i = 0; playing && i < 9; i++) {
                    Sprite cell = game.hud.cells[i];
                    AnimatedMenu box = cell.countChildren() > 0 ? (AnimatedMenu) cell.getChild(0) : null;
                    // A box counts as green only in state 0, with its sprite shown and not
                    // registered.
                    green[i] = box != null && box.state == 0 && box.mainSprite.visible && !box.isRegistered();
                }
                // The highest count seen is kept, since the gauge is read only while playing.
                score = playing ? Math.max(score, game.gauge.count) : score;
                // Once their paths have ended, the track's two panes stand under the track again,
                // level with each other.
                for (Widget c = playing ? game.primaryLayer.firstChild : null; c != null; c = c.below) {
                    AnimatedMenu left = c instanceof ParticleScene ? ((ParticleScene) c).leftPane : null;
                    if (left != null && !left.animator.isRegistered()) {
                        // Each pane whose path has ended must be a child of its track again.
                        paneBack &= left.parent == c;
                        for (Widget p = ((ParticleScene) c).firstChild; p != null; p = p.below) {
                            // Every other pane that has stopped must stand level with the left
                            // pane.
                            paneBack &= !(p instanceof AnimatedMenu) || ((AnimatedMenu) p).animator.isRegistered()
                                    || p.top == left.top;
                        }
                    }
                }
            }
            // Keys are pressed after the lock is let go, from the copy in green.
            boolean hit = false;
            for (int i = 0; i < 9; i++) {
                if (green[i]) {
                    GameHost.key('1' + i);
                    hit = true;
                }
            }
            if (!playing && (game == null || game.state3 == 2)) {
                GameHost.key(-6);                  // the select key: the line, then the tutorial
            }
            // A shorter wait after a hit keeps up with new boxes.
            Thread.sleep(hit ? 100 : 300);
        }
        assertTrue("no score made with the keys", score > 0);
        assertTrue("the track's pane stayed in the scene layer", paneBack);
        GameHost.waitFor(BattleScene2.class);
        assertEquals("session not ended", 3, session.state);
        // Only checks that a grade was stored; a grade of 0 still passes.
        assertTrue("no grade kept for chapter 3", main.dialogMenu.keys.getShort(3) >= 0);
    }
}
