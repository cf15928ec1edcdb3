import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * J8/J14: boots the game headless, opens Options from the main menu, checks that the rows are laid
 * out and shown, turns sound on with the keys (which hands sample 0 to the player), closes the
 * screen with the right soft key back to the main menu, opens it again and resets the data: the
 * options go back to their defaults and save block 0 in store "a" holds sound on.
 */
public class OptionsTest {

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

    /** Presses and releases a key (MIDP key code) as GameCanvas posts it. */
    private static void key(int code) throws InterruptedException {
        GameGlobals.midletHost.postEvent((short) 1, (short) (code >> 16), (short) code);
        Thread.sleep(150);
        GameGlobals.midletHost.postEvent((short) 2, (short) (code >> 16), (short) code);
        Thread.sleep(300);
    }

    /** Waits for the screen of the given class, answering "No" to the sound question on the way. */
    private static Listener waitFor(Class<?> kind) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        Listener screen = null;
        while (System.currentTimeMillis() < end) {
            screen = shownScreen();
            if (kind.isInstance(screen)) {
                return screen;
            }
            if (screen instanceof MenuEntryScreen) {
                Cannon no = findItem(GameGlobals.state.camera, -62);
                if (no != null) {
                    tap(no);
                }
            }
            Thread.sleep(300);
        }
        throw new AssertionError(kind.getName() + " not shown, top screen: " + screen);
    }

    @Test
    public void optionsShowChangeSoundAndSaveOnClose() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/resources/Program.jad",
                "GameMidlet"});
        waitFor(BattleScene2.class);
        GameMain game = (GameMain) GameGlobals.state.camera;
        assertTrue("sound should be off after answering No", !game.menuState.enabled);

        Cannon options = null;
        for (long end = System.currentTimeMillis() + 10000; options == null && System.currentTimeMillis() < end;) {
            options = findItem(game, -24);
            Thread.sleep(200);
        }
        assertNotNull("no Options item", options);
        tap(options);
        BattleMenu menu = (BattleMenu) waitFor(BattleMenu.class);
        ItemHost rows = (ItemHost) menu.content;
        for (long end = System.currentTimeMillis() + 10000; !rows.isSwiping() && System.currentTimeMillis() < end;) {
            Thread.sleep(100);
        }
        assertTrue("options panel did not open", rows.isSwiping());
        assertEquals("rows", 4, rows.container.countChildren());
        assertTrue("rows not shown", rows.container.visible && rows.container.height > 0
                && rows.contentHeight >= rows.container.height);
        // The value box of the first row is framed to its width on the first layout.
        Sprite valueBox = (Sprite) ((Sprite) rows.container.getChild(0)).getChild(1);
        assertTrue("rows laid out at no width", valueBox.getChild(1).width > 0);

        key(-2);     // down: the sound row (rows show in the order A, sound, B, reset)
        key(-4);     // right: sound on
        assertTrue("sound not switched on", game.menuState.enabled);
        // Sample 0 of the sound node went to the player, as a WAV clip.
        AudioPlayerController audio = game.menuState.display;
        assertTrue("sample 0 not played", audio.player == game.menuState.keyMap.first.model.getValue(0));
        assertEquals("audio/x-wav", audio.mediaHandle.mimeType);
        if (AudioSystem.isLineSupported(new Line.Info(Clip.class))) {
            // Only where the host has an audio line can MicroEmulator make the Player.
            assertNotNull("no Player for sample 0", audio.mediaHandle.player);
            assertTrue("Player not started", audio.retryCount == 0 && !audio.stopped);
        }

        key(-7);     // right soft key: back to the main menu
        waitFor(BattleScene2.class);

        // Reset data: the reset row (code -46), "Yes" (code 20), then the message; the reset saves
        tap(findItem(game, -24));
        rows = (ItemHost) ((BattleMenu) waitFor(BattleMenu.class)).content;
        for (long end = System.currentTimeMillis() + 10000; !rows.isSwiping() && System.currentTimeMillis() < end;) {
            Thread.sleep(100);
        }
        key(-4);     // right on the first row: option A from 0 to 1
        assertEquals(1, game.inputState.start);
        tap(findItem(game, -46));
        waitFor(SendMessageTask.class);
        Cannon yes = null;
        for (long end = System.currentTimeMillis() + 10000; yes == null && System.currentTimeMillis() < end;) {
            yes = findItem(game, 20);
            Thread.sleep(200);
        }
        tap(yes);
        waitFor(BoardSetup.class);
        assertEquals("option A not reset", 0, game.inputState.start);
        RecordStore store = RecordStore.openRecordStore("a", false);
        byte[] save = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        // CRC, magic, sequence, valid flag of block 0, then its first byte: sound on/off
        assertEquals("block 0 not saved", 1, save[15]);
        assertEquals("sound on not saved", 1, save[16]);
    }
}
