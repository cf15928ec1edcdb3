import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J5/J7 with the keys: starts chapter 2, whose script says a first line, then asks for a name on
 * the keypad (T9InputScreen); the digit keys type it, the select key stores it (record 2, 4004)
 * and the line panel draws the script's next line, which greets the player by it. The right soft
 * key then opens the pause menu, whose focused row is drawn and follows Down; Options opens and
 * closes, "Main menu" asks a question whose focus is drawn too, "No" comes back to the pause menu,
 * where "Resume" goes on with the game.
 */
public class TextEntryTest {

    private static final int SELECT = -6, BACK = -7, DOWN = -2, UP = -1;

    /**
     * Returns the keypad only while it is open, so callers can poll until it shows. Otherwise it
     * returns null.
     */
    private static T9InputScreen keypad() {
        Control open = ((GameMain) GameGlobals.state.camera).imageCache.findActive(7);
        return open != null && ((T9InputScreen) open).isSwiping() ? (T9InputScreen) open : null;
    }

    /** The list of the shown in-game page of the given kind. */
    private static SelectionList page(int kind) throws InterruptedException {
        // This waits for the page to open. findActive returns nothing for a page not shown, and
        // the cast then fails.
        Thread.sleep(1500);
        return ((BaseScreen) ((GameMain) GameGlobals.state.camera).imageCache.findActive(kind)).menuList;
    }

    @Test
    public void nameTypedOnTheKeypadIsStoredAndUsed() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        GameHost.key(SELECT);                   // Play: the chapter list
        GameHost.waitFor(FollowUpScreen.class);
        Thread.sleep(1000);
        GameHost.key(DOWN);                     // chapter 2
        GameHost.key(SELECT);
        GameHost.waitFor(PanelScreen.class);
        Thread.sleep(1000);
        GameHost.key(SELECT);                   // Start
        GameHost.waitFor(BattleState.class);
        long end = System.currentTimeMillis() + 20000;
        // Keep pressing select until the keypad opens, since the Guide's lines before it are not
        // counted. Give up after 20 s.
        while (keypad() == null && System.currentTimeMillis() < end) {
            GameHost.key(SELECT);               // select: past the Guide's first line
            Thread.sleep(500);
        }
        assertTrue("no text entry shown", keypad() != null);
        Thread.sleep(1000);                     // the keypad opens
        GameHost.key('5');                      // j
        Thread.sleep(1300);                     // the letter commits
        // Multi-tap: three presses of '2' give "c", so with "j" before it the name reads "Jc".
        GameHost.key('2');                      // a, b, c
        GameHost.key('2');
        GameHost.key('2');
        // Without this pause the last letter would not commit before the text is read.
        Thread.sleep(1300);
        assertEquals("Jc", RecordCache.toJavaString(keypad().inputField.display.text));
        GameHost.key(SELECT);                   // select: confirm
        PlayerState game = RecordCache.getRootView();
        // The greeting is drawn some time after confirming. Poll for up to 10 s.
        for (end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !GameHost.drawnText(GameGlobals.state.camera).contains("Hello, Jc! Off we go.");) {
            Thread.sleep(200);
        }
        assertEquals("Jc", RecordCache.toJavaString(game.cache.getRecord((short) 2, (short) 4004)));
        String drawn = GameHost.drawnText(GameGlobals.state.camera);
        // The greeting must replace the first line, not be added after it.
        assertTrue(drawn, drawn.contains("Hello, Jc! Off we go.") && !drawn.contains("Welcome."));

        GameHost.key(BACK);                     // right soft key: the pause menu
        SelectionList pause = page(21);
        assertEquals("focus drawn on the pause menu", 0, GameHost.focusedRow(pause));
        GameHost.key(DOWN);                     // "Options", select
        assertEquals("focus drawn after Down", 1, GameHost.focusedRow(pause));
        GameHost.key(SELECT);
        Thread.sleep(2500);
        assertTrue("options not open", ((GameMain) GameGlobals.state.camera).imageCache.findActive(19) != null);
        GameHost.key(BACK);                     // Back: the pause menu again
        // Start from the row the focus is drawn on after Back. Row 3 is "Main menu".
        for (int row = GameHost.focusedRow(page(21)); row < 3; row++) {
            GameHost.key(DOWN);                 // down to "Main menu", select
        }
        GameHost.key(SELECT);
        SelectionList question = page(24);
        assertEquals("focus drawn on the question", 0, GameHost.focusedRow(question));
        GameHost.key(DOWN);                     // "No"
        assertEquals("focus drawn after Down", 1, GameHost.focusedRow(question));
        GameHost.key(SELECT);
        // Whatever row the pause menu comes back with, go up to row 0, "Resume".
        for (int row = GameHost.focusedRow(page(21)); row > 0; row--) {
            GameHost.key(UP);                   // up to "Resume", select
        }
        GameHost.key(SELECT);
        Thread.sleep(1500);
        // This is the root view taken before the pause menu opened, and it must show the game
        // again.
        assertFalse("pause menu still up", game.view.hud);
    }
}
