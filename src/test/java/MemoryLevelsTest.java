import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The memory game past its last level: a game of two levels (as a script that adds two Looks with
 * native 51) plays them in order, then a third one, taken at random from the two, opens and waits
 * for the cards.
 */
public class MemoryLevelsTest {

    @Test
    public void levelAfterTheLastIsOneOfTheGamesLevels() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        GameHost.newChapter(4);
        BattleSession session = RecordCache.getRootView().session;
        int played = -1;
        long end = System.currentTimeMillis() + 120000;
        // Stops as soon as phase 2, the level past the last, has opened.
        while (played < 2 && System.currentTimeMillis() < end) {
            BattleScene3 game = session.battle;
            // Cut to two levels once more than two are present.
            if (game instanceof StageSession && ((StageSession) game).entries != null && game.counter > 2) {
                // Under the lock the game thread ticks under, so the entries and the counter
                // change together.
                synchronized (GameGlobals.obj) {       // two levels, before the first is laid out
                    StageSession memory = (StageSession) game;
                    memory.entries = Arrays.copyOf(memory.entries, 2);
                    memory.counter = 2;
                }
            } else if (game instanceof StageSession && game.state3 == 5 && game.phase != played) {
                played = game.phase;
                // For phase 2, a single zero byte ends the loop at once; that level only has to
                // open.
                byte[] order = played < 2 ? ((StageSession) game).entries[played].sequence.bytes : new byte[1];
                for (int k = 0; order[k] != 0; k++) {
                    for (int i = 0; i < 9; i++) {
                        if (((Card) game.hud.cells[i].getChild(0)).colorIndex == order[k]) {
                            GameHost.key('1' + i);
                        }
                    }
                }
            } else if (game == null || game.overlay != null && game.overlay.state2 == 2) {
                GameHost.key(-6);                  // the select key: the line, the tutorial's steps
            }
            Thread.sleep(200);
        }
        assertEquals("no level opened after the game's last", 2, played);
    }
}
