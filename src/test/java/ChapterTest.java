import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J3/J4: boots the game headless, picks Play, chapter 1 and Start; the in-game screen loads the
 * chapter's scene from the "default" archive and its script shows one line of dialogue (the game
 * is then saved in block 2); the select key moves on, and the script ends the chapter, drops the
 * save and goes back to the main menu.
 */
public class ChapterTest {

    /** Taps the first shown item of action power until the screen of the given class shows. */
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

    private static ElementType0 shownLine() {
        SlotPool pool = ((GameMain) GameGlobals.state.camera).imageCache;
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
        tapFor(36, FollowUpScreen.class);       // Play: the chapter list
        tapFor(17, PanelScreen.class);          // chapter 1
        tapFor(-93, BattleState.class);         // Start
        long end = System.currentTimeMillis() + 20000;
        while (shownLine() == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue("no line of dialogue shown", shownLine() != null);
        PlayerState game = RecordCache.getRootView();
        assertEquals(1, game.target);
        assertEquals("Your story starts here.", RecordCache.toJavaString(game.router.title));
        assertTrue("game not saved while the line waits", GameGlobals.getEngine().protocols[0].entryAt(2).flagState);

        // The select key (left soft key, MIDP code -6) until the chapter is over (through its choice
        // panels: the question runs for 8 s).
        end = System.currentTimeMillis() + 40000;
        while (!(GameHost.shownScreen() instanceof BattleScene2) && System.currentTimeMillis() < end) {
            GameHost.key(-6);
            Thread.sleep(700);
        }
        GameHost.waitFor(BattleScene2.class);
        assertFalse("save of the ended chapter kept", GameGlobals.getEngine().protocols[0].entryAt(2).flagState);
    }
}
