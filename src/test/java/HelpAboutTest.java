import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * J9 and J11 in the headless host: main menu "Help" opens AboutScreen with a MessageBox of two
 * tabs; the Right key moves to the second tab and its arrow (action 6) shows the About text with
 * the version. Then "Quit", "Yes" ends the MIDlet and writes the save store "a" again.
 */
public class HelpAboutTest {

    private static String shownText(MessageBox box) {
        return RecordCache.toJavaString(((WrappedText) box.titleBar.getChild(0)).text);
    }

    @Test
    public void helpShowsBothTabsAndQuitSaves() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        GameHost.tap(-25);
        MessageBox box = (MessageBox) ((AboutScreen) GameHost.waitFor(AboutScreen.class)).content;
        assertEquals("tabs", 2, box.list.count);
        assertTrue(shownText(box), shownText(box).startsWith("Read each page"));

        GameHost.key(-4);   // Right
        assertEquals("selected tab", 1, box.list.selectedIndex);
        GameHost.tap(6);
        assertTrue(shownText(box), shownText(box).contains("Version 1.37.20\n"));

        GameHost.tap(-74);
        GameHost.waitFor(BattleScene2.class);
        RecordStore.deleteRecordStore("a");
        GameHost.tap(-27);
        GameHost.waitFor(SendMessageTask.class);
        GameHost.tap(-73);
        assertTrue("not ended", GameGlobals.midlet.destroyed);
        RecordStore.openRecordStore("a", false).closeRecordStore();
    }
}
