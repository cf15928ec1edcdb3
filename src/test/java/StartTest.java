import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Starts the MIDlet in MicroEmulator's headless host with the JAD of the start command, answers
 * the sound question of the first screen by tapping "No", and fails unless the boot shows the
 * main menu (BattleScene2) with its items and has created the save store "a".
 */
public class StartTest {

    @Test
    public void bootReachesMainMenu() throws Exception {
        GameHost.start();
        Listener screen = GameHost.waitFor(BattleScene2.class);
        // The main menu must have built its items, not just be shown.
        assertTrue("main menu has no items", ((BattleScene2) screen).recordStore.count > 0);

        boolean found = false;
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when the MIDlet owns no stores, hence the null check.
        for (int i = 0; stores != null && i < stores.length; i++) {
            found |= "a".equals(stores[i]);
        }
        assertTrue("record store \"a\" missing", found);
    }
}
