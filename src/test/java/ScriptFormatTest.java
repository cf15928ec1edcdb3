import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Script native 55 formats its text into the string slot a negative first argument names (-1 to -4
 * for slots 1 to 4), and the next native that takes a string finds it there. Run beside the game,
 * whose flags native 55 reads.
 */
public class ScriptFormatTest {

    @Test
    public void formatNativeWritesTheSlotItsFirstArgumentNames() throws Exception {
        GameHost.start();
        GameHost.waitFor(BattleScene2.class);
        // Native calls put the native number in the high byte: (55 << 8) | 2 = 14082.
        int[][] code = {
            {26, 1},                                            // &v1, for native 53
            {26, -4}, {26, 4}, {31, (55 << 8) | 2}, {33, 0},    // slot 4 = v4 "CD" formatted
            {31, (53 << 8) | 2}, {22, 0},                       // string at v1 += slot 4
            {51, 0},
        };
        // v2 and v3 are the room after "AB". Appending slot 4 writes "CD" into v2 and leaves v3 at
        // 0.
        short[] vars = {0, 0x4142, 0, 0, 0x4344, 0};           // v1 "AB" (room for 4), v4 "CD"
        synchronized (GameGlobals.obj) {
            PlayerState game = new PlayerState();              // as PlayerState.executeOp(3) starts a scene
            GameScript vm = (GameScript) game.script.slots[1];
            vm.onEnter();
            vm.load(GameJobsTest.script(code, vars));
            vm.value = 1;
            assertTrue(game.requestState((byte) 2, -1));
            // v1 keeps "AB", v2 gains "CD" from slot 4, and v4 is left as it was.
            assertArrayEquals(new short[] {0, 0x4142, 0x4344, 0, 0x4344, 0}, vm.variables);
        }
    }
}
