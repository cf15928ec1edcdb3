import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * J9 and J11 in the headless host: main menu "Help" opens AboutScreen with a MessageBox of two
 * tabs; the Right key moves to the second tab and its arrow (action 6) shows the About text with
 * the version. Then "Quit", "Yes" ends the MIDlet and writes the save store "a" again.
 */
public class HelpAboutTest {

    private static Listener shownScreen() {
        if (GameGlobals.state == null || !(GameGlobals.state.camera instanceof GameMain)) {
            return null;
        }
        InputController screens = ((GameMain) GameGlobals.state.camera).screenHolder;
        Listener screen = screens == null ? null : screens.sceneManager.activeScreen;
        return screen != null && screen.state == 5 ? screen : null;
    }

    /** A shown Cannon under root whose action is power, or null. */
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

    private static void tap(int power) throws InterruptedException {
        Widget w = null;
        for (int i = 0; i < 50 && (w = findItem(GameGlobals.state.camera, power)) == null; i++) {
            Thread.sleep(100);
        }
        assertTrue("no item " + power + " on " + shownScreen(), w != null);
        int x = w.left + w.width / 2;
        int y = w.top + w.height / 2;
        for (Sprite p = w.parent; p != null; p = p.parent) {
            x += p.left - p.originX;
            y += p.top - p.originY;
        }
        GameGlobals.midletHost.postEvent((short) 9, (short) x, (short) y);
        Thread.sleep(100);
        GameGlobals.midletHost.postEvent((short) 11, (short) x, (short) y);
        Thread.sleep(500);
    }

    private static Listener waitFor(Class<?> kind) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        Listener screen = null;
        while (System.currentTimeMillis() < end && !kind.isInstance(screen = shownScreen())) {
            if (screen instanceof MenuEntryScreen && findItem(GameGlobals.state.camera, -62) != null) {
                tap(-62);
            }
            Thread.sleep(300);
        }
        assertTrue(kind.getName() + " not shown, top screen: " + screen, kind.isInstance(screen));
        return screen;
    }

    private static String shownText(MessageBox box) {
        return RecordCache.toJavaString(((WrappedText) box.titleBar.getChild(0)).text);
    }

    @Test
    public void helpShowsBothTabsAndQuitSaves() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "src/main/resources/Program.jad",
                "GameMidlet"});
        waitFor(BattleScene2.class);
        tap(-25);
        MessageBox box = (MessageBox) ((AboutScreen) waitFor(AboutScreen.class)).content;
        assertEquals("tabs", 2, box.list.count);
        assertTrue(shownText(box), shownText(box).startsWith("Read each page"));

        GameGlobals.midletHost.postEvent((short) 1, (short) -1, (short) -4);   // Right
        GameGlobals.midletHost.postEvent((short) 2, (short) -1, (short) -4);
        Thread.sleep(300);
        assertEquals("selected tab", 1, box.list.selectedIndex);
        tap(6);
        assertTrue(shownText(box), shownText(box).contains("Version 1.37.20\n"));

        tap(-74);
        waitFor(BattleScene2.class);
        RecordStore.deleteRecordStore("a");
        tap(-27);
        waitFor(SendMessageTask.class);
        tap(-73);
        assertTrue("not ended", GameGlobals.midlet.destroyed);
        RecordStore.openRecordStore("a", false).closeRecordStore();
    }
}
