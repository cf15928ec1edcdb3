import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 11 (2): chapter 3's keypad game with sound on. Hits, misses and the wave bonus play the
 * in-game sounds (ChannelController.pressKey: codes 2-11 on the in-game bank); the game plays to
 * its end and the chapter goes back to the main menu.
 */
public class KeypadSoundTest {

    @Test
    public void keypadGameWithSoundPlaysToItsEnd() throws Exception {
        GameHost.start();
        // Waits up to 20 s for the sound question; a missed screen then shows up as a failed tap.
        for (long end = System.currentTimeMillis() + 20000; !(GameHost.shownScreen() instanceof MenuEntryScreen)
                && System.currentTimeMillis() < end;) {
            Thread.sleep(200);
        }
        GameHost.tap(-61);                      // "Yes" to sound
        GameHost.waitFor(BattleScene2.class);
        GameHost.tapFor(36, 0, FollowUpScreen.class);    // Play: the chapter list
        GameHost.tapFor(17, 2, PanelScreen.class);       // chapter 3
        GameHost.tapFor(-93, 0, BattleState.class);      // Start
        long end = System.currentTimeMillis() + 90000;
        while (!(GameHost.shownScreen() instanceof BattleScene2) && System.currentTimeMillis() < end) {
            GameHost.key(-6);                   // select: past the line and the tutorial
            // The digits go in as character codes '1' to '9' (49 to 57).
            for (int k = '1'; k <= '9'; k++) {
                GameHost.key(k);                // every box: green ones hit, the others miss
            }
        }
        assertTrue("chapter 3 did not end at the main menu", GameHost.shownScreen() instanceof BattleScene2);
    }
}
