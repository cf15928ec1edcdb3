import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J3/J4 with the keys: from the main menu, the left soft key (select) opens the chapter list,
 * whose focused row is drawn in its selected frame and follows Down; chapter 1's Start panel
 * shows its focus too. The in-game screen loads the chapter's scene from the "default" archive
 * and its script shows one line of dialogue (the game is then saved in block 2); the select key
 * moves on, and the script ends the chapter, drops the save and goes back to the main menu.
 */
public class ChapterTest {

    /**
     * These are the MIDP key codes for the left soft key, Down and Up.
     */
    private static final int SELECT = -6, DOWN = -2, UP = -1;

    private static SelectionList shownList(Class<?> kind) throws InterruptedException {
        ContentScreen screen = (ContentScreen) GameHost.waitFor(kind);
        SelectionList list = ((BaseScreen) screen.content).menuList;
        // The list can become visible after its screen is shown, so this waits up to 5 s. A list
        // that stays hidden is still returned.
        for (long end = System.currentTimeMillis() + 5000; !list.visible && System.currentTimeMillis() < end;) {
            Thread.sleep(100);
        }
        return list;
    }

    private static ElementType0 shownLine() {
        SlotPool pool = ((GameMain) GameGlobals.state.camera).imageCache;
        // All pool slots are scanned for an active, shown line panel. The result is null when none
        // is open.
        for (int i = 0; i < pool.capacity; i++) {
            if (pool.slots[i] instanceof ElementType0 && pool.slots[i].isActive() && pool.slots[i].visible) {
                return (ElementType0) pool.slots[i];
            }
        }
        return null;
    }

    @Test
    public void newChapterShowsItsLineAndEndsBackAtTheMenu() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        GameHost.key(SELECT);                   // Play: the chapter list
        SelectionList chapters = shownList(FollowUpScreen.class);
        assertEquals("focus drawn on the chapter list", 0, GameHost.focusedRow(chapters));
        GameHost.key(DOWN);
        assertEquals("focus drawn after Down", 1, GameHost.focusedRow(chapters));
        GameHost.key(UP);
        assertEquals("focus drawn after Up", 0, GameHost.focusedRow(chapters));
        GameHost.key(SELECT);                   // chapter 1: its Start panel
        assertEquals("focus drawn on the Start panel", 0, GameHost.focusedRow(shownList(PanelScreen.class)));
        GameHost.key(SELECT);                   // Start
        GameHost.waitFor(BattleState.class);
        long end = System.currentTimeMillis() + 20000;
        while (!GameHost.drawnText(GameGlobals.state.camera).contains("Your story starts here.")
                && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue("no line of dialogue drawn", shownLine() != null
                && GameHost.drawnText(shownLine()).contains("Your story starts here."));
        assertEquals(1, RecordCache.getRootView().target);
        // Block 2 of the first protocol holds the save, and its flag is set once the game is
        // saved.
        assertTrue("game not saved while the line waits", GameGlobals.getEngine().protocols[0].entryAt(2).flagState);

        // The select key (left soft key, MIDP code -6) until the chapter is over (through its choice
        // panels: the question runs for 8 s).
        end = System.currentTimeMillis() + 40000;
        // Select is pressed every 0.7 s for up to 40 s, which is long enough to let the 8 s
        // question run out.
        while (!(GameHost.shownScreen() instanceof BattleScene2) && System.currentTimeMillis() < end) {
            GameHost.key(SELECT);
            Thread.sleep(700);
        }
        GameHost.waitFor(BattleScene2.class);
        // Ending the chapter must clear the flag of block 2.
        assertFalse("save of the ended chapter kept", GameGlobals.getEngine().protocols[0].entryAt(2).flagState);
    }
}
