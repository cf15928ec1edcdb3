import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J5/J7: boots the game headless and starts chapter 2, whose script says a first line, then asks
 * for a name on the keypad (T9InputScreen); the digit keys type it, the select key stores it
 * (record 2, 4004) and the script greets the player by it in a second line (the line panel the
 * pool gives back is opened again). The right soft key then opens the pause menu: its items carry
 * their own labels, the keys move through it, Options and "Main menu" answered "No" come back to it, where
 * "Resume" goes on with the game.
 */
public class TextEntryTest {

    /** The n-th shown Cannon of action power under root (counting from 0), or null. */
    private static Cannon nthItem(Widget root, int power, int[] n) {
        if (!root.visible) {
            return null;
        }
        if (root instanceof Cannon && ((Cannon) root).power == power && n[0]-- == 0) {
            return (Cannon) root;
        }
        for (Widget c = root instanceof Sprite ? ((Sprite) root).firstChild : null; c != null; c = c.below) {
            Cannon found = nthItem(c, power, n);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String label(Widget w) {
        if (w instanceof WrappedText) {
            return RecordCache.toJavaString(((WrappedText) w).text);
        }
        for (Widget c = w instanceof Sprite ? ((Sprite) w).firstChild : null; c != null; c = c.below) {
            String found = label(c);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tapFor(int power, int n, Class<?> kind) throws InterruptedException {
        for (int tries = 0; tries < 5 && !kind.isInstance(GameHost.shownScreen()); tries++) {
            Cannon item = nthItem(GameGlobals.state.camera, power, new int[] {n});
            if (item != null && GameHost.shownScreen() != null) {
                GameHost.tap(item);
            }
            Thread.sleep(2000);
        }
        GameHost.waitFor(kind);
    }

    private static T9InputScreen keypad() {
        Control open = ((GameMain) GameGlobals.state.camera).imageCache.findActive(7);
        return open != null && ((T9InputScreen) open).isSwiping() ? (T9InputScreen) open : null;
    }

    @Test
    public void nameTypedOnTheKeypadIsStoredAndUsed() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        tapFor(36, 0, FollowUpScreen.class);    // Play: the chapter list
        tapFor(17, 1, PanelScreen.class);       // chapter 2
        tapFor(-93, 0, BattleState.class);      // Start
        long end = System.currentTimeMillis() + 20000;
        while (keypad() == null && System.currentTimeMillis() < end) {
            GameHost.key(-6);                   // select: past the Guide's first line
            Thread.sleep(500);
        }
        assertTrue("no text entry shown", keypad() != null);
        Thread.sleep(1000);                     // the keypad opens
        GameHost.key('5');                      // j
        Thread.sleep(1300);                     // the letter commits
        GameHost.key('2');                      // a, b, c
        GameHost.key('2');
        GameHost.key('2');
        Thread.sleep(1300);
        assertEquals("Jc", RecordCache.toJavaString(keypad().inputField.display.text));
        GameHost.key(-6);                       // select: confirm
        PlayerState game = RecordCache.getRootView();
        end = System.currentTimeMillis() + 10000;
        while (!"Hello, Jc! Off we go.".equals(RecordCache.toJavaString(game.router.title))
                && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals("Jc", RecordCache.toJavaString(game.cache.getRecord((short) 2, (short) 4004)));
        assertEquals("Hello, Jc! Off we go.", RecordCache.toJavaString(game.router.title));
        for (end = System.currentTimeMillis() + 5000; !game.router.current.visible && System.currentTimeMillis() < end;) {
            Thread.sleep(200);
        }
        assertTrue("second line not shown", game.router.current.visible);

        GameHost.key(-7);                       // right soft key: the pause menu
        assertEquals("Resume", label(GameHost.waitForItem(3)));
        assertEquals("Options", label(GameHost.waitForItem(-24)));
        assertEquals("Main menu", label(GameHost.waitForItem(-28)));
        GameHost.key(-2);                       // Down to "Options", select
        GameHost.key(-6);
        Thread.sleep(2500);
        assertTrue("options not open", ((GameMain) GameGlobals.state.camera).imageCache.findActive(19) != null);
        GameHost.key(-7);                       // Back: the pause menu again
        GameHost.tap(-28);
        GameHost.tap(-22);                      // "No": back to the pause menu
        GameHost.tap(3);                        // Resume
        Thread.sleep(1000);
        assertFalse("pause menu still up", game.view.hud);
    }
}
