import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * J9 and J11 with the keys: main menu "Help" opens AboutScreen with a MessageBox of two tabs; the
 * page drawn below the tabs is the How-to-play text, Right draws the About text with the version
 * and Left the first text again. Then "Quit", "Yes" ends the MIDlet and writes the save store "a"
 * again.
 */
public class HelpAboutTest {

    /**
     * Key codes as the host passes them: -6 and -7 for the soft keys, -2, -3 and -4 for Down, Left
     * and Right.
     */
    private static final int SELECT = -6, BACK = -7, DOWN = -2, LEFT = -3, RIGHT = -4;

    @Test
    public void helpShowsBothTabsAndQuitSaves() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        GameHost.key(DOWN);                     // Play, Options, Help
        GameHost.key(DOWN);
        GameHost.key(SELECT);
        MessageBox box = (MessageBox) ((AboutScreen) GameHost.waitFor(AboutScreen.class)).content;
        // Polls every 100 ms for up to 5 s; the page check that follows runs either way.
        for (long end = System.currentTimeMillis() + 5000; !box.isSwiping() && System.currentTimeMillis() < end;) {
            Thread.sleep(100);
        }
        String page = GameHost.drawnText(box.panel);
        assertTrue(page, page.startsWith("Read each page"));

        GameHost.key(RIGHT);
        page = GameHost.drawnText(box.panel);
        assertTrue(page, page.contains("Version 1.37.20\n") && !page.contains("Read each page"));
        GameHost.key(LEFT);
        page = GameHost.drawnText(box.panel);
        assertTrue(page, page.startsWith("Read each page"));

        GameHost.key(BACK);
        GameHost.waitFor(BattleScene2.class);
        // Deleting the store here lets the open at the end show that quitting wrote it again.
        RecordStore.deleteRecordStore("a");
        GameHost.key(DOWN);                     // Help, More games, Quit
        GameHost.key(DOWN);
        GameHost.key(SELECT);
        GameHost.waitFor(SendMessageTask.class);
        // The pauses give the host time to show the dialog and then end the MIDlet.
        Thread.sleep(1000);
        GameHost.key(SELECT);                   // "Yes"
        Thread.sleep(1000);
        assertTrue("not ended", GameGlobals.midlet.destroyed);
        // With false, opening a store that is absent throws, so this line is itself the check.
        RecordStore.openRecordStore("a", false).closeRecordStore();
    }
}
