import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * J3/J4: boots the game headless, picks Play, chapter 1 and Start; the in-game screen loads the
 * chapter's scene from the "default" archive and its script shows one line of dialogue (the game
 * is then saved in block 2); the select key moves on, and the script ends the chapter, drops the
 * save and goes back to the main menu.
 */
public class ChapterTest {

    private static Listener shownScreen() {
        if (GameGlobals.state == null || !(GameGlobals.state.camera instanceof GameMain)) {
            return null;
        }
        InputController screens = ((GameMain) GameGlobals.state.camera).screenHolder;
        Listener screen = screens == null ? null : screens.sceneManager.activeScreen;
        return screen != null && screen.state == 5 ? screen : null;
    }

    private static Cannon findItem(Widget root, int power) {
        if (!root.visible) {
            return null;
        }
        if (root instanceof Cannon && ((Cannon) root).power == power) {
            return (Cannon) root;
        }
        if (root instanceof Sprite) {
            for (Widget child = ((Sprite) root).firstChild; child != null; child = child.below) {
                Cannon found = findItem(child, power);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tap(Widget w) throws InterruptedException {
        int x = w.left + w.width / 2;
        int y = w.top + w.height / 2;
        for (Sprite p = w.parent; p != null; p = p.parent) {
            x += p.left - p.originX;
            y += p.top - p.originY;
        }
        GameGlobals.midletHost.postEvent((short) 9, (short) x, (short) y);
        Thread.sleep(100);
        GameGlobals.midletHost.postEvent((short) 11, (short) x, (short) y);
    }

    /** Waits for the screen of the given class, answering "No" to the sound question on the way. */
    private static Listener waitFor(Class<?> kind) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Listener screen = shownScreen();
            if (kind.isInstance(screen)) {
                Thread.sleep(1000);  // let its list come in
                return screen;
            }
            Cannon no = screen instanceof MenuEntryScreen ? findItem(GameGlobals.state.camera, -62) : null;
            if (no != null) {
                tap(no);
            }
            Thread.sleep(500);
        }
        throw new AssertionError(kind.getName() + " not shown, top screen: " + shownScreen());
    }

    /** Taps the first shown item of action power until the screen of the given class shows. */
    private static void tapFor(int power, Class<?> kind) throws InterruptedException {
        for (int tries = 0; tries < 5 && !kind.isInstance(shownScreen()); tries++) {
            Cannon item = findItem(GameGlobals.state.camera, power);
            if (item != null && shownScreen() != null) {
                tap(item);
            }
            Thread.sleep(2000);
        }
        waitFor(kind);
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
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "src/main/resources/Program.jad",
                "GameMidlet"});
        waitFor(BattleScene2.class);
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

        // The select key (left soft key, MIDP code -6) until the chapter is over.
        end = System.currentTimeMillis() + 20000;
        while (!(shownScreen() instanceof BattleScene2) && System.currentTimeMillis() < end) {
            GameGlobals.midletHost.postEvent((short) 1, (short) -1, (short) -6);
            Thread.sleep(150);
            GameGlobals.midletHost.postEvent((short) 2, (short) -1, (short) -6);
            Thread.sleep(1000);
        }
        assertTrue("main menu not back, top screen: " + shownScreen(), shownScreen() instanceof BattleScene2);
        assertFalse("save of the ended chapter kept", GameGlobals.getEngine().protocols[0].entryAt(2).flagState);
    }
}
