import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;

import org.junit.Test;

/**
 * J8/J14 with the keys: boots the game headless, opens Options from the main menu, checks that the
 * rows are laid out and shown, turns sound on with the keys (which hands sample 0 to the player),
 * closes the screen with the right soft key back to the main menu, opens it again and, on the
 * "Reset data" row, the select key (which presses the row's icon, leaving its frame as it is) draws
 * the "Reset all data?" question; "Yes" resets the data: the note that says so shows its left soft
 * key, the options go back to their defaults and save block 0 in store "a" holds sound on.
 */
public class OptionsTest {

    /**
     * Negative values are the key codes GameHost sends for the soft and navigation keys; BACK is
     * the right soft key.
     */
    private static final int SELECT = -6, BACK = -7, DOWN = -2, RIGHT = -4;

    @Test
    public void optionsShowChangeSoundAndSaveOnClose() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        GameMain game = (GameMain) GameGlobals.state.camera;
        // GameHost.start answers the first screen's sound question with No, so sound starts off
        // and the RIGHT press below has something to switch.
        assertTrue("sound should be off after answering No", !game.menuState.enabled);

        GameHost.key(DOWN);     // Play, Options
        GameHost.key(SELECT);
        BattleMenu menu = (BattleMenu) GameHost.waitFor(BattleMenu.class);
        ItemHost rows = (ItemHost) menu.content;
        // The panel swipes in over time. Poll for up to 10 s so the row checks don't run before it
        // opens.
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

        GameHost.key(DOWN);   // the sound row (rows show in the order A, sound, B, reset)
        GameHost.key(RIGHT);  // sound on
        assertTrue("sound not switched on", game.menuState.enabled);
        // Sample 0 of the sound node went to the player, as a WAV clip.
        AudioPlayerController audio = game.menuState.display;
        // This is an identity check: the player must hold the very sample object of the sound
        // node, not an equal one.
        assertTrue("sample 0 not played", audio.player == game.menuState.keyMap.first.model.getValue(0));
        assertEquals("audio/x-wav", audio.mediaHandle.mimeType);
        if (AudioSystem.isLineSupported(new Line.Info(Clip.class))) {
            // Only where the host has an audio line can MicroEmulator make the Player.
            assertNotNull("no Player for sample 0", audio.mediaHandle.player);
            assertTrue("Player not started", audio.retryCount == 0 && !audio.stopped);
        }

        GameHost.key(BACK);   // right soft key: back to the main menu
        GameHost.waitFor(BattleScene2.class);

        GameHost.key(SELECT); // Options again
        rows = (ItemHost) ((BattleMenu) GameHost.waitFor(BattleMenu.class)).content;
        // The panel animates in again on the second opening, so wait before sending keys it would
        // miss.
        for (long end = System.currentTimeMillis() + 10000; !rows.isSwiping() && System.currentTimeMillis() < end;) {
            Thread.sleep(100);
        }
        // Option A moves off its default so the reset can be seen bringing it back to 0.
        GameHost.key(RIGHT);  // on the first row: option A from 0 to 1
        assertEquals(1, game.inputState.start);
        // Three Downs from row 0 reach row 3, because the rows are A, sound, B, reset.
        GameHost.key(DOWN);   // down to "Reset data", drawn in its focused frame
        GameHost.key(DOWN);
        GameHost.key(DOWN);
        assertTrue("reset row not focused", ((Sprite) rows.container.getChild(3)).getChild(1).visible);
        GameHost.key(SELECT);
        // Select presses the row's icon; the row's plain frame keeps its left edge (frame 3).
        Sprite plain = (Sprite) ((Sprite) rows.container.getChild(3)).getChild(0);
        assertEquals("plain frame of the reset row changed", 3, ((AnimatedTile) plain.getChild(3)).frameIndex);
        Listener question = GameHost.waitFor(SendMessageTask.class);
        // This gives the question time to be drawn before its text is read.
        Thread.sleep(1000);
        String drawn = GameHost.drawnText(question);
        assertTrue(drawn, drawn.contains("RESET ALL DATA?"));
        GameHost.key(SELECT); // "Yes"
        Listener note = GameHost.waitFor(BoardSetup.class);
        // The note's only way out, the left soft key (action -74), shows its icon (frame 4).
        assertTrue("left soft key has no icon", note.leftBar.player.getChild(0).visible);
        assertEquals("option A not reset", 0, game.inputState.start);
        RecordStore store = RecordStore.openRecordStore("a", false);
        // getNextRecordID() - 1 is the newest record, the save the reset just wrote.
        byte[] save = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        // CRC, magic, sequence, valid flag of block 0, then its first byte: sound on/off
        assertEquals("block 0 not saved", 1, save[15]);
        // Sound was switched on above and the reset's save still holds it on. Only option A is
        // checked back at its default.
        assertEquals("sound on not saved", 1, save[16]);
    }
}
