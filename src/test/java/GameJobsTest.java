import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The script VM, the save store "a" and the packed "/name_<n>" archives, run in-process on
 * MicroEmulator's record stores (a memory store per test) without the UI or the gamelib.
 */
public class GameJobsTest {

    /**
     * Kept so restoreHost can put back whatever host was installed before this test.
     */
    private MicroEmulator previousHost;

    @Before
    public void installRecordStores() {
        previousHost = MIDletBridge.getMicroEmulator();
        MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        // Only getRecordStoreManager is answered; every other MicroEmulator method returns null. A
        // method with a primitive return type would therefore throw NullPointerException through
        // the proxy. Each test gets a new memory store manager, so records never carry over
        // between tests.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores : null));
        // Resource lookups go through the MIDlet's class.
        if (GameGlobals.midlet == null) {
            // Set only when absent, so an existing midlet is kept.
            GameGlobals.midlet = new GameMidlet();
        }
    }

    @After
    public void restoreHost() {
        // Runs even when a test fails, so later tests see the earlier host.
        MIDletBridge.setMicroEmulator(previousHost);
    }

    // ---- J4: the script VM, loaded and stepped the way PlayerState does it ----

    @Test
    public void scriptRunsArithmeticBranchAndCallThroughPlayerState() throws Exception {
        // v2 = v0 * v1 + local (a call with a frame); v3 = 40 > v2 ? 1 : 2
        int[][] code = {
            {66, 0}, {41, 12},                          // 0: call 12
            {26, 3}, {64, 2}, {26, 40}, {14, 0},        // 2: &v3, v2, 40, "40 > v2"
            {43, 3}, {26, 1}, {40, 2}, {26, 2},         // 6: if false +3; push 1; jump +2; push 2
            {62, 0}, {51, 0},                           // 10: v3 = ..., end
            {72, 0}, {74, 0}, {26, 1},                  // 12: frame, local0 = 1
            {26, 2}, {64, 0}, {64, 1}, {82, 0},         // 15: &v2, v0 * v1
            {65, 0}, {80, 0}, {62, 0},                  // 19: + local0, store
            {34, 0}, {67, 0},                           // 22: drop frame, return
        };
        // Worked numbers: v2 = 6 * 7 + local0 (1) = 43. Since 40 > 43 is false, the branch pushes
        // 2, so v3 = 2.
        PlayerState game = startScene(code, new short[] {6, 7, 0, 0});
        GameScript vm = (GameScript) game.script.slots[1];

        // A single request has to carry the script all the way to its end; the assertions below
        // depend on that.
        assertTrue(game.requestState((byte) 2, -1));

        assertArrayEquals(new short[] {6, 7, 43, 2}, vm.variables);
        assertEquals(1, vm.stackTop);          // only the "v3 = ..." result is left
        assertTrue("script not finished", vm.isEmpty());
    }

    // ---- J2/J13: the VM state in save block 2 continues the game after a reload ----

    @Test
    public void scriptSavedAtNativeCallResumesFromBlock2() throws Exception {
        // The operand (53 << 8) | 2 = 13570 packs 53 into the high byte and 2 into the low byte.
        // It still fits the 16-bit operand that script() writes.
        int[][] code = {
            {26, 1}, {26, 4}, {31, (53 << 8) | 2}, {22, 0},    // native 53: string at v1 += string at v4
            {26, 0}, {64, 0}, {26, 3}, {81, 0}, {62, 0},       // v0 = v0 - 3
            {51, 0},
        };
        short[] vars = {10, 0x4142, 0, 0, 0x4344, 0};          // v1 "AB" (room for 4), v4 "CD"
        PlayerState game = startScene(code, vars);
        ScriptVm vm = (ScriptVm) game.script.slots[1];
        // One step of the machine, as PlayerState.step takes it: run up to the native call.
        assertTrue(vm.isReady());
        // The VM is stepped by hand only as far as the native call; nothing after it has run yet.
        vm.value = vm.peekByte();
        assertEquals(2, vm.value);
        SaveCodec codec = new SaveCodec();
        ByteWriter block = codec.protocols[0].entryAt(2);
        for (ByteSlot slot : game.script.slots) {      // the script part of SaveCodec.write(2)
            slot.writeTo(block);
        }
        // Without the valid flag, the reload below would find block 2 unset.
        block.setFlag(true);
        // sync(1) writes store "a"; sync(0), as load() uses it, reads the store back.
        codec.protocols[0].sync(1);

        // Continue after a restart: read(2) stages, the scene loads, executeOp(5) commits.
        SaveCodec reloaded = new SaveCodec();
        // A fresh codec sees the record because the memory store manager lives for the whole test.
        reloaded.protocols[0].sync(0);
        block = reloaded.protocols[0].entryAt(2);
        assertTrue(block.flagState);
        PlayerState resumed = new PlayerState();
        for (ByteSlot slot : resumed.script.slots) {
            slot.readFrom(block);
        }
        // The VM slots come from block 2; the program itself is handed over again, as startScene
        // does.
        resumed.pendingBlob = blob(script(code, vars));
        resumed.executeOp((byte) 3, -1);
        resumed.dirty = true;
        resumed.executeOp((byte) 5, -1);
        assertTrue(resumed.requestState((byte) 2, -1));

        ScriptVm after = (ScriptVm) resumed.script.slots[1];
        // Worked numbers: v0 = 10 - 3 = 7. "CD" is appended after "AB", so its 0x4344 lands in v2.
        // v4 is unchanged.
        assertArrayEquals(new short[] {7, 0x4142, 0x4344, 0, 0x4344, 0}, after.variables);
        assertTrue("script not finished", after.isEmpty());
    }

    // ---- J13: the save store "a" ----

    @Test
    public void saveBlocksRoundTripAndDamagedRecordIsRefused() throws Exception {
        SaveCodec codec = new SaveCodec();
        ByteWriter results = codec.protocols[0].entryAt(1);
        results.writeInt(0x115);
        results.writeShort((short) 4);
        results.setFlag(true);
        codec.protocols[0].sync(1);

        byte[] record = lastRecord("a");
        // CRC, magic, sequence, then a valid-flag before each block
        assertEquals(12 + 4 * 4 + 26 + 600 + 67326 + 4260, record.length);
        // The magic number sits right after the CRC.
        assertEquals(0xE00A8F78, intAt(record, 4));
        CRC32 crc = new CRC32();
        crc.update(record, 4, record.length - 4);
        // The CRC covers every byte except its own four.
        assertEquals((int) crc.getValue(), intAt(record, 0));

        SaveCodec loaded = load();
        assertTrue(loaded.protocols[0].entryAt(1).flagState);
        assertFalse(loaded.protocols[0].entryAt(0).flagState);
        assertArrayEquals(results.buffer, loaded.protocols[0].entryAt(1).buffer);

        // One byte changed: the CRC no longer matches.
        byte[] damaged = record.clone();
        // Offset 12 + 4 + 26 + 4 + 3 = 49 is the last byte of the 0x115 written first into block
        // 1, so 0x115 becomes 0x114.
        damaged[12 + 4 + 26 + 4 + 3] ^= 1;
        replaceRecord("a", damaged);
        // A refused record shows up as block 1 not being flagged valid.
        assertFalse(load().protocols[0].entryAt(1).flagState);

        // A right CRC over a wrong magic number.
        byte[] foreign = record.clone();
        // The CRC is recomputed afterwards, so only the magic check can refuse this record.
        foreign[4] = 0;
        crc.reset();
        crc.update(foreign, 4, foreign.length - 4);
        int sum = (int) crc.getValue();
        // Stored big-endian, the same order intAt reads.
        foreign[0] = (byte) (sum >> 24); foreign[1] = (byte) (sum >> 16);
        foreign[2] = (byte) (sum >> 8); foreign[3] = (byte) sum;
        replaceRecord("a", foreign);
        assertFalse(load().protocols[0].entryAt(1).flagState);
    }

    // ---- R2: items of a packed archive, read back through LazyTextureLoader ----

    @Test
    public void archiveItemsReadBackPackedAndPlain() throws Exception {
        StringBuilder text = new StringBuilder();
        // Long and repetitive enough to give gzip a real compressed stream.
        for (int i = 0; i < 300; i++) {
            text.append("scene ").append(i % 17).append(" line ").append(i * i % 101).append('\n');
        }
        byte[] packed = text.toString().getBytes("ISO-8859-1");
        // The plain item includes the byte values 0, -1, -128 and 127, which must come back
        // unchanged.
        byte[] plain = {1, 2, 3, 4, 5, 0, -1, -128, 127};
        // Short and repetitive: packed with the fixed Huffman tables rather than its own.
        byte[] fixed = "ABABABABABABABABABABABABABABABABABABABABABABABABAB".getBytes("ISO-8859-1");
        SlotPool2 archives = archive("t1pack", new byte[][] {packed, plain, fixed}, new boolean[] {true, false, true});

        assertArrayEquals(packed, loadItem(archives, 0));
        assertArrayEquals(plain, loadItem(archives, 1));
        assertArrayEquals(fixed, loadItem(archives, 2));
    }

    // ---- helpers ----

    /** What PlayerState.executeOp(2) and (3) do for one scene, with the scene in archive item 0. */
    private PlayerState startScene(int[][] code, short[] vars) throws Exception {
        PlayerState game = new PlayerState();
        game.pendingBlob = blob(script(code, vars));
        assertTrue(game.executeOp((byte) 3, -1));
        // State 0 waits for the in-game screen (GameMain); with no saved game it goes on to 1.
        game.script.slots[1].value = 1;
        return game;
    }

    private StreamedResource blob(byte[] program) throws Exception {
        ByteArrayOutputStream item = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(item);
        // Item layout: the program length as an int, then the program bytes.
        out.writeInt(program.length);
        out.write(program);
        StreamedResource blob = new StreamedResource(0, archive("t1scene", new byte[][] {item.toByteArray()},
                new boolean[] {false}));
        blob.reset();
        assertTrue(blob.isReady());
        return blob;
    }

    /** GameScript.load's format: count, opcodes, operands, variable count, variables. */
    static byte[] script(int[][] code, short[] vars) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // All opcodes come first as bytes, then all operands as shorts. Operands therefore keep
        // only their low 16 bits.
        out.writeInt(code.length);
        for (int[] ins : code) {
            out.writeByte(ins[0]);
        }
        for (int[] ins : code) {
            out.writeShort(ins[1]);
        }
        out.writeInt(vars.length);
        for (short v : vars) {
            out.writeShort(v);
        }
        return bytes.toByteArray();
    }

    /**
     * Stores the archive "/name_0" (not in the jar, so StreamBlockReader takes the last record of
     * the record store of that name) and returns a loader pool whose channel 0 reads it.
     */
    private static SlotPool2 archive(String name, byte[][] items, boolean[] gzip) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        int[] offsets = new int[items.length];
        // The header holds the file length, the item count and one offset per item. For example, 3
        // items give 20 bytes.
        int header = 8 + 4 * items.length;
        for (int i = 0; i < items.length; i++) {
            // Offsets are counted from the start of the file, not from the start of the body.
            offsets[i] = header + body.size();
            // Each item is: an int 0, the length, and a gzip flag byte. A packed item then has its
            // compressed size and the gzip stream; a plain item has its bytes.
            out.writeInt(0);
            out.writeInt(items[i].length);
            out.writeByte(gzip[i] ? 1 : 0);
            if (gzip[i]) {
                ByteArrayOutputStream z = new ByteArrayOutputStream();
                // Closing the stream writes the gzip trailer; z.size() must be read after that.
                try (GZIPOutputStream g = new GZIPOutputStream(z)) {
                    g.write(items[i]);
                }
                out.writeInt(z.size());
                out.write(z.toByteArray());
            } else {
                out.write(items[i]);
            }
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        // The first int is the whole file's length.
        f.writeInt(header + body.size());
        f.writeInt(items.length);
        for (int offset : offsets) {
            f.writeInt(offset);
        }
        f.write(body.toByteArray());
        // replaceRecord leaves this as the store's only record, so it is also the last one.
        replaceRecord("/" + name + "_0", file.toByteArray());

        SlotPool2 pool = new SlotPool2();
        pool.channels[0] = new ModelHolder(new NullTermString(name));
        pool.currentIndex = 0;
        return pool;
    }

    private static byte[] loadItem(SlotPool2 pool, int index) {
        BaseAction loader = pool.load(4, index);
        loader.reset();
        assertTrue(loader.isReady());
        // Only the first lifetime bytes of the buffer belong to the item.
        return Arrays.copyOf(loader.timer.buffer, loader.lifetime);
    }

    private static SaveCodec load() {
        SaveCodec codec = new SaveCodec();
        codec.protocols[0].sync(0);
        return codec;
    }

    private static byte[] lastRecord(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            // The record added last has the ID just below getNextRecordID().
            return rs.getRecord(rs.getNextRecordID() - 1);
        } finally {
            rs.closeRecordStore();
        }
    }

    private static void replaceRecord(String store, byte[] data) throws Exception {
        try {
            // Dropping the whole store removes older records. The exception covers a store that
            // does not exist yet.
            RecordStore.deleteRecordStore(store);
        } catch (Exception absent) {
            // first write
        }
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    private static int intAt(byte[] b, int i) {
        // Big-endian. The & 255 masks undo byte sign extension.
        return (b[i] & 255) << 24 | (b[i + 1] & 255) << 16 | (b[i + 2] & 255) << 8 | b[i + 3] & 255;
    }
}
