import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J6, issue 17: chapter 4's script opens the memory game (native 50, arg 0), adds its levels (native
 * 51) and begins it (native 49). The select key closes the tutorial's panels (the level text closes
 * itself); in each round the digit keys press the cards in the order the level text named them: a
 * right order scores, a wrong card takes 5 s off the timer; when the time is up the grade goes back
 * to the script, which keeps it (native 37) and ends the chapter at the main menu.
 */
public class MemoryGameTest {

    /** The text of the game's open panel (a tutorial step or a level text), or null. */
    private static String openPanel() {
        SlotPool pool = ((GameMain) GameGlobals.state.camera).imageCache;
        for (int i = 0; i < pool.capacity; i++) {
            if (pool.slots[i] instanceof MenuItem && pool.slots[i].isActive() && pool.slots[i].visible) {
                MenuItem panel = (MenuItem) pool.slots[i];
                // A panel counts as open only in state2 2 with its lines laid out. Its first line
                // is returned.
                if (panel.state2 == 2 && panel.scroll != null && panel.scroll.lines != null) {
                    return RecordCache.toJavaString(panel.scroll.lines[0].text);
                }
            }
        }
        return null;
    }

    /** Seconds left on the game's timer, as it shows them ("m:ss"). */
    private static int timerShown(BattleScene3 game) {
        // Child 9 holds the timer as "m:ss"; for example, "1:05" gives 65.
        String[] t = RecordCache.toJavaString(((WrappedText) game.controller.getChild(9)).text).split(":");
        return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
    }

    @Test
    public void memoryGamePlaysItsRoundsAndHandsItsGradeToTheScript() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        GameMain main = (GameMain) GameGlobals.state.camera;
        GameHost.newChapter(4);
        BattleSession session = RecordCache.getRootView().session;
        int played = -1;
        int penalty = 0;
        int score = 0;
        String levelText = null;
        long end = System.currentTimeMillis() + 120000;
        while (!(GameHost.shownScreen() instanceof BattleScene2) && System.currentTimeMillis() < end) {
            BattleScene3 game = session.battle;
            String panel = openPanel();
            // The highest count seen is kept, since the game may be gone by the time the loop
            // ends.
            score = game != null ? Math.max(score, game.gauge.count) : score;
            // Each phase is played only once, on the first tick it is seen in state3 5.
            if (game instanceof StageSession && game.state3 == 5 && game.phase != played) {
                played = game.phase;
                StageSession memory = (StageSession) game;
                byte[] order = memory.entries[game.phase].sequence.bytes;
                // A wrong card is tried only in round 1, so the timer is read before and after
                // just that one press.
                if (played == 1) {                 // a wrong card first: an empty box (X)
                    for (int i = 0; i < 9; i++) {
                        if (((Card) game.hud.cells[i].getChild(0)).colorIndex == 'X') {
                            int before = timerShown(game);
                            GameHost.key('1' + i);
                            penalty = before - timerShown(game);
                            break;
                        }
                    }
                }
                // The sequence ends at a 0 byte. Each named colour is matched to whichever of the
                // 9 cells shows it.
                for (int k = 0; order[k] != 0; k++) {
                    for (int i = 0; i < 9; i++) {
                        if (((Card) game.hud.cells[i].getChild(0)).colorIndex == order[k]) {
                            GameHost.key('1' + i);
                        }
                    }
                }
            } else if (game == null || panel != null && game.overlay != null && game.overlay.state2 == 2) {
                GameHost.key(-6);                  // the select key: the line, the tutorial's steps
            } else if (panel != null && main.inputState.dirty) {
                levelText = panel;                 // a level's text after the tutorial
            }
            Thread.sleep(200);
        }
        assertTrue("no level text shown after the tutorial", levelText != null && levelText.startsWith("Remember"));
        assertTrue("no round played past the second", played >= 2);
        assertTrue("no score made with the keys", score > 0);
        // Asks for at least 4 rather than 5 because the timer shows whole seconds and may tick
        // between the two readings.
        assertTrue("a wrong card took no time off, timer -" + penalty + " s", penalty >= 4);
        GameHost.waitFor(BattleScene2.class);
        assertEquals("session not ended", 3, session.state);
        assertTrue("no grade kept for chapter 4", main.dialogMenu.keys.getShort(4) > 0);
    }
}
