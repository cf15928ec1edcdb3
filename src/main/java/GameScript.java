/**
 * The script machine the player state runs. Its program, loaded by load, is a count of
 * instructions, that many opcode bytes, that many operand shorts, then a count of variables and
 * their start values; string constants sit in the variables, two characters to a short.
 */
public final class GameScript extends ScriptVm {

    public final byte readByte() {
        // Always 0.
        return 0;

    }

    /**
     * Reads the program from its data, big-endian, and starts it at instruction 0.
     */
    public final void load(byte[] data) {
        ByteReader reader = new ByteReader();
        reader.buffer = data;
        reader.pos = 0;
        // Example: count 3 is followed by 3 opcode bytes, then 3 shorts (6 bytes).
        int count = RecordCache.readInt(reader);
        byte[] code = new byte[count];
        reader.transfer(code, count);
        short[] args = new short[count];
        for (int i = 0; i < count; i++) {
            args[i] = GameGlobals.readBigEndianShort(reader);
        }
        // Variables follow the operands, two bytes each.
        int varCount = RecordCache.readInt(reader);
        short[] vars = new short[varCount];
        for (int i = 0; i < varCount; i++) {
            vars[i] = GameGlobals.readBigEndianShort(reader);
        }
        this.opcodes = code;
        this.operands = args;
        this.variables = vars;
        this.variableCount = (short) varCount;
        // Opcodes and operands have one entry per instruction, so both lengths are count.
        this.lengthA = (short) count;
        this.lengthB = (short) count;
        this.lengthC = (short) varCount;
        // Every load restarts at instruction 0 with an empty stack.
        this.programCounter = 0;
        this.stackTop = 0;
    }
}
