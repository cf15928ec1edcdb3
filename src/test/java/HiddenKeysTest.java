import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 16: digits typed on the phone's keys reach the flags GameMain registers. On the main menu
 * 8 7 8 4 then 0 sets the More Games mode to 0 (flag 15, its value the digit after) and the menu,
 * built again, has no More games row; 9 4 6 (flag 21) makes chapter 3's reaction game end before
 * it begins, with grade 2, and the chapter goes on to its end.
 */
public class HiddenKeysTest {

    private static void type(String digits) throws InterruptedException {
        for (char c : digits.toCharArray()) {
            GameHost.key(c);
        }
    }

    @Test
    public void typedSequencesSetTheirFlags() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        GameMain main = (GameMain) GameGlobals.state.camera;
        assertTrue("no More games row to begin with", GameHost.findItem(main, -31) != null);
        // 8784 selects flag 15, and the 0 typed after it becomes that flag's value.
        type("87840");
        // The pause lets the menu be built again before the row is looked up.
        Thread.sleep(2000);
        GameHost.waitFor(BattleScene2.class);
        assertTrue("More games row still shown", GameHost.findItem(main, -31) == null);

        type("946");
        GameHost.newChapter(3);
        BattleSession session = RecordCache.getRootView().session;
        boolean begun = false;
        long end = System.currentTimeMillis() + 30000;
        while (!(GameHost.shownScreen() instanceof BattleScene2) && System.currentTimeMillis() < end) {
            // State 2 is a game under way. If it is never seen, the reaction game ended before it
            // began.
            begun |= session.state == 2;
            GameHost.key(-6);                      // the select key: the chapter's lines
            Thread.sleep(300);
        }
        GameHost.waitFor(BattleScene2.class);
        assertTrue("the reaction game began", !begun);
        assertEquals("grade kept for chapter 3", 2, main.dialogMenu.keys.getShort(3));
    }
}
