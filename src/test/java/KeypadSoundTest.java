import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 11 (2): chapter 3's keypad game with sound on. Hits, misses and the wave bonus play the
 * in-game sounds (ChannelController.pressKey: codes 2-11 on the in-game bank); the game plays to
 * its end and the chapter goes back to the main menu.
 */
public class KeypadSoundTest {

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

    @Test
    public void keypadGameWithSoundPlaysToItsEnd() throws Exception {
        GameHost.start();
        for (long end = System.currentTimeMillis() + 20000; !(GameHost.shownScreen() instanceof MenuEntryScreen)
                && System.currentTimeMillis() < end;) {
            Thread.sleep(200);
        }
        GameHost.tap(-61);                      // "Yes" to sound
        GameHost.waitFor(BattleScene2.class);
        tapFor(36, 0, FollowUpScreen.class);    // Play: the chapter list
        tapFor(17, 2, PanelScreen.class);       // chapter 3
        tapFor(-93, 0, BattleState.class);      // Start
        long end = System.currentTimeMillis() + 90000;
        while (!(GameHost.shownScreen() instanceof BattleScene2) && System.currentTimeMillis() < end) {
            GameHost.key(-6);                   // select: past the line and the tutorial
            for (int k = '1'; k <= '9'; k++) {
                GameHost.key(k);                // every box: green ones hit, the others miss
            }
        }
        assertTrue("chapter 3 did not end at the main menu", GameHost.shownScreen() instanceof BattleScene2);
    }
}
