import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host with the JAD of the start command, answers
 * the sound question of the first screen by tapping "No", and fails unless the boot shows the
 * main menu (BattleScene2) with its items and has created the save store "a".
 */
public class StartTest {

    private static Listener shownScreen() {
        if (GameGlobals.state == null || !(GameGlobals.state.camera instanceof GameMain)) {
            return null;
        }
        InputController screens = ((GameMain) GameGlobals.state.camera).screenHolder;
        if (screens == null) {
            return null;
        }
        Listener screen = screens.sceneManager.activeScreen;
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

    @Test
    public void bootReachesMainMenu() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "src/main/resources/Program.jad",
                "GameMidlet"});
        long end = System.currentTimeMillis() + 30000;
        Listener screen = null;
        while (System.currentTimeMillis() < end) {
            screen = shownScreen();
            if (screen instanceof BattleScene2) {
                break;
            }
            if (screen instanceof MenuEntryScreen) {
                Cannon no = findItem(GameGlobals.state.camera, -62);
                if (no != null) {
                    tap(no);
                }
            }
            Thread.sleep(500);
        }
        assertTrue("main menu not shown, top screen: " + screen, screen instanceof BattleScene2);
        assertTrue("main menu has no items", ((BattleScene2) screen).recordStore.count > 0);

        boolean found = false;
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            found |= "a".equals(stores[i]);
        }
        assertTrue("record store \"a\" missing", found);
    }
}
