/**
 * Runs a small stack-based bytecode interpreter and hands its host calls ("natives") to the game's
 * record cache, screen router, menus and battle session. isReady drives a state machine on the
 * inherited value. State 0 moves on to state 1 once the root view is not dirty. State 1 executes
 * opcodes until one requests a native (ops 30 or 31) or halts (op 51), and state 2 runs that
 * native, pops its arguments when it yields a result, and chooses the next state in pendingState.
 * peekByte hands that state out once, and finishStep lets a caller deliver a late native result
 * and resume. Addresses at or above localOffset name stack cells, so globals and locals share
 * readVar and writeVar. writeTo and readFrom serialize the machine; readFrom only stages data that
 * commit later installs.
 */
public abstract class ScriptVm extends ByteSlot {
    /**
     * Next state for the inherited value. peekByte hands it out once and then resets it to -1, and
     * isReady sets it as it moves between the interpreter and native states.
     */
    public byte pendingState = -1;
    public int pendingCount = 0;
    /**
     * opcodes and operands are parallel arrays indexed by programCounter, so each instruction is
     * one opcode byte plus one 16-bit operand.
     */
    public byte[] opcodes = null;
    public short[] operands = null;
    /**
     * Global script variables, addressed directly by readVar and writeVar for any address below
     * localOffset.
     */
    public short[] variables = null;
    public short programCounter = 0;
    public short stackTop = 0;
    /**
     * Base of the current call frame on the stack. Op 74 sets it to stackTop, op 72 saves it, op
     * 34 restores it, and local addresses are formed as accumulator + offset + localOffset.
     */
    public short accumulator = 0;
    /**
     * Scratch register loaded by ops 1, 3 and 5. It is the variable address for the increments of
     * ops 37 and 38 and the value that ops 46 and 92 compare against.
     */
    private short value2 = 0;
    private short auxValue = 0;
    /**
     * Holds the argument count set by op 31 or 32 before a native runs, and afterwards the
     * native's result, which op 33 pushes back onto the stack.
     */
    private short resultCode = 0;
    /**
     * Number of the native that state 2 dispatches on, set by op 30 or by the high byte of op 31's
     * operand.
     */
    public int opcode = 58;
    private short[] stack = null;
    /**
     * Boundary between variable and stack addresses. After onEnter, address 28666 is stack cell 0
     * and 28667 is stack cell 1.
     */
    private short localOffset = 0;
    private int stackSize = 0;
    public short variableCount = 0;
    public short lengthA = 0;
    public short lengthB = 0;
    public short lengthC = 0;
    /**
     * Five slots for strings built by native 55. Each one is referenced on the stack by the token
     * 32762 + slot index and is cleared when readString consumes it.
     */
    private NullTermString[] stringSlots = null;
    /**
     * Number of stack entries that the native currently running treats as its arguments. peekArg
     * counts back from stackTop by this amount, and popFrame drops that many entries.
     */
    public short pendingPop = 0;
    /**
     * Serialized by writeTo; readFrom reads the matching short and discards it.
     */
    public short lastReturn = -1;
    /**
     * The saved fields below are a staging copy filled by readFrom. They do not affect execution
     * until commit moves them into the live fields.
     */
    private byte savedState = -1;
    private short[] savedVariables = null;
    private short savedPc = 0;
    private short savedStackTop = 0;
    private short savedAccumulator = 0;
    private short savedValue = 0;
    private short savedAuxValue = 0;
    private short savedResultCode = 0;
    private int savedOpcode = 58;
    private short[] savedStack = null;
    private int savedCount = 0;
    private short savedVariableCount = 0;
    private NullTermString[] savedStringSlots = null;
    private short savedOther = 0;

    /**
     * True only while the inherited state value is 8, which peekByte produces when the current
     * state is 7, the halted state set by op 51.
     */
    public final boolean isEmpty() {
        return this.value == 8;
    }

    /**
     * Prepares a fresh run. pendingPop starts at -1, locals are mapped above 28666, the 4096-entry
     * stack is allocated only when it is absent or has a different size, and all five string slots
     * start empty.
     */
    public final void onEnter() {
        super.onEnter();
        this.pendingPop = -1;
        this.localOffset = 28666;
        if (this.stack == null || 4096 != this.stackSize) {
            this.stack = null;
            this.stack = new short[4096];
        }
        this.stackSize = 4096;
        this.stringSlots = null;
        this.stringSlots = new NullTermString[5];
    }

    /**
     * Drops every array and string reference, both live and staged, so that a later run must go
     * through onEnter and load fresh code before executing.
     */
    public final void onExit() {
        this.stack = null;
        this.opcodes = null;
        this.operands = null;
        this.variables = null;
        if (this.stringSlots != null) {
            for (int i = 0; i < 5; i++) {
                if (this.stringSlots[i] != null) {
                    this.stringSlots[i] = null;
                }
            }
            this.stringSlots = null;
        }
        this.savedStack = null;
        this.savedVariables = null;
        if (this.savedStringSlots != null) {
            for (int i = 0; i < 5; i++) {
                if (this.savedStringSlots[i] != null) {
                    this.savedStringSlots[i] = null;
                }
            }
            this.savedStringSlots = null;
        }
        this.savedStringSlots = null;
        super.onExit();
    }

    /**
     * The layout is fixed by padding the variables to 16800 entries, so the fields after them sit
     * at the same offset whatever variableCount is. readFrom must read the same fields in the same
     * order.
     */
    public final void writeTo(ByteWriter writer) {
        super.writeTo(writer);
        writer.writeByte(this.pendingState);
        writer.writeShort(this.variableCount);
        int i = 0;
        for (; i < this.variableCount; i++) {
            writer.writeShort(this.variables[i]);
        }
        // Fills the remaining entries up to 16800 with -1. A variableCount above 16800 writes no
        // padding at all.
        for (int pad = i; pad < 16800; pad++) {
            writer.writeShort((short) -1);
        }
        writer.writeShort(this.programCounter);
        writer.writeShort(this.stackTop);
        writer.writeShort(this.accumulator);
        writer.writeShort(this.value2);
        writer.writeShort(this.auxValue);
        writer.writeShort(this.resultCode);
        writer.writeInt(this.opcode);
        writer.writeShort(this.lengthA);
        writer.writeShort(this.lengthB);
        writer.writeShort(this.lengthC);
        // The stack is written as its size followed by that many entries. readFrom reads the size
        // as savedCount and reads exactly that many.
        writer.writeInt(this.stackSize);
        writer.writeShorts(this.stack, this.stackSize);
        // Each of the five string slots is written at width 100. An empty slot is written as an
        // empty string so that the reader always finds five strings.
        for (int slot = 0; slot < 5; slot++) {
            if (this.stringSlots[slot] != null) {
                writer.writeString(this.stringSlots[slot], 100);
            } else {
                writer.writeString(RecordCache.stringToBytes(""), 100);
            }
        }
        writer.writeShort(this.pendingPop);
        writer.writeShort(this.lastReturn);
    }

    /**
     * Mirrors writeTo field by field, but stores everything in the saved fields. The live machine
     * keeps running until commit is called.
     */
    public final void readFrom(ByteWriter reader) {
        super.readFrom(reader);
        this.savedState = reader.readByte();
        this.savedVariableCount = reader.readShort();
        // The variable array is sized exactly to the stored count, and the padding up to 16800 is
        // then read and discarded to stay aligned with writeTo.
        this.savedVariables = null;
        this.savedVariables = new short[this.savedVariableCount];
        int i = 0;
        for (; i < this.savedVariableCount; i++) {
            this.savedVariables[i] = reader.readShort();
        }
        for (int pad = i; pad < 16800; pad++) {
            reader.readShort();
        }
        this.savedPc = reader.readShort();
        this.savedStackTop = reader.readShort();
        this.savedAccumulator = reader.readShort();
        this.savedValue = reader.readShort();
        this.savedAuxValue = reader.readShort();
        this.savedResultCode = reader.readShort();
        this.savedOpcode = reader.readInt();
        // The three lengthA..C shorts written by writeTo are read and discarded here.
        reader.readShort();
        reader.readShort();
        reader.readShort();
        // savedCount entries are read into a fresh 4096-entry stack, the size that onEnter uses.
        this.savedCount = reader.readInt();
        this.savedStack = new short[4096];
        reader.readShorts(this.savedStack, this.savedCount);
        this.savedStringSlots = new NullTermString[5];
        for (int slot = 0; slot < 5; slot++) {
            // Each stored string is copied into a new buffer, so all five saved slots are non-null
            // afterwards, even when the stored text was empty.
            NullTermString str = new NullTermString('\0');
            str.append(reader.readString());
            this.savedStringSlots[slot] = str;
        }
        // The stored pendingPop goes to savedOther, and the trailing lastReturn short is consumed
        // and dropped.
        this.savedOther = reader.readShort();
        reader.readShort();
    }

    /**
     * Installs the state staged by readFrom. It needs a prior readFrom, because it dereferences
     * every saved string slot. The variable and stack arrays are handed over, and their saved
     * references are cleared.
     */
    public final void commit() {
        super.commit();
        this.pendingState = this.savedState;
        this.variableCount = this.savedVariableCount;
        this.variables = null;
        // The saved array itself becomes the live array. Clearing savedVariables straight after
        // leaves the live machine as the only holder.
        this.variables = this.savedVariables;
        this.savedVariables = null;
        this.programCounter = this.savedPc;
        this.stackTop = this.savedStackTop;
        this.accumulator = this.savedAccumulator;
        this.value2 = this.savedValue;
        this.auxValue = this.savedAuxValue;
        this.resultCode = this.savedResultCode;
        this.opcode = this.savedOpcode;
        this.stack = null;
        this.stack = this.savedStack;
        this.savedStack = null;
        this.stringSlots = null;
        this.stringSlots = new NullTermString[5];
        // The string slots are rebuilt from the saved buffers' bytes rather than sharing the saved
        // NullTermString objects.
        for (int i = 0; i < 5; i++) {
            this.stringSlots[i] = new NullTermString(this.savedStringSlots[i].bytes);
        }
        this.pendingPop = this.savedOther;
        // The saved scalars go back to their initial values (-1, 0, or 58 for the opcode),
        // matching the field initializers.
        this.savedState = -1;
        this.savedVariableCount = 0;
        this.savedPc = 0;
        this.savedStackTop = 0;
        this.savedAccumulator = 0;
        this.savedValue = 0;
        this.savedAuxValue = 0;
        this.savedResultCode = 0;
        this.savedOpcode = 58;
        this.savedCount = 0;
        this.savedOther = 0;
    }

    /**
     * True in states 3, 5, 6 and 9. isReady returns false for all of them, and native dispatch
     * sets 3, 5 and 6 when a native leaves the script waiting.
     */
    public final boolean isFull() {
        return this.value == 5 || this.value == 3 || this.value == 6 || this.value == 9;
    }

    /**
     * Runs one step of the state machine and returns true when the step completed. The paths that
     * return false are state 0 with a dirty root view and any state other than 0, 1, 2 or 7.
     */
    public boolean isReady() {
        boolean done = false;
        state:
        switch (this.value) {
            // Before starting, a dirty root view is sent op 5 and the method returns false, so
            // state 0 is retried until the view is clean.
            case 0:
                if (RecordCache.getRootView().dirty) {
                    RecordCache.getRootView().executeOp((byte) 5, -1);
                    return done;
                }
                // Once the view is clean, the next state is the interpreter state 1, and the
                // method returns true.
                this.pendingState = 1;
                break;
            case 1:
                // This loop body runs once. The update sets done to true, so the method returns
                // true however the interpreter loop ends.
                for (; !done; done = true) {
                    if (this.value != 7) {
                        // Caps a single step at two billion instructions. Apart from that, the
                        // loop ends only at op 30, 31 or 51.
                        int guard = 2000000000;
                        run:
                        while (guard-- > 0) {
                            byte op = this.opcodes[this.programCounter];
                            short operand = this.operands[this.programCounter];
                            // top is the value on top of the stack without popping it. With an
                            // empty stack it falls back to stack[0].
                            short top = this.stack[this.stackTop];
                            if (this.stackTop > 0) {
                                top = this.stack[this.stackTop - 1];
                            }
                            // Unknown opcodes fall to default and do nothing. The shared increment
                            // after the switch then advances programCounter.
                            switch (op) {
                                case 1:
                                    this.value2 = operand;
                                    break;
                                case 3:
                                    this.value2 = pop();
                                    break;
                                case 4:
                                    this.auxValue = pop();
                                    break;
                                case 5:
                                    this.value2 = top;
                                    break;
                                case 7:
                                    push(this.value2);
                                    break;
                                case 8:
                                    push(this.auxValue);
                                    break;
                                case 10:
                                    // The right operand is popped first, so the test compares the
                                    // second entry with the top entry. The comparisons below pop
                                    // inline, and Java evaluates left to right, so their first
                                    // pop() is the top value.
                                    short right = pop();
                                    pushBool(pop() == right);
                                    break;
                                case 11:
                                    pushBool(pop() != pop());
                                    break;
                                case 12:
                                    // Pushes 1 when the top value is less than the entry beneath
                                    // it. With 3 on top of 5, that is 3 < 5, so it pushes 1.
                                    pushBool(pop() < pop());
                                    break;
                                case 13:
                                    pushBool(pop() <= pop());
                                    break;
                                case 14:
                                    pushBool(pop() > pop());
                                    break;
                                case 15:
                                    pushBool(pop() >= pop());
                                    break;
                                case 17:
                                    short orRight = pop();
                                    pushBool(pop() != 0 || orRight != 0);
                                    break;
                                case 18:
                                    short andRight = pop();
                                    short andLeft = pop();
                                    pushBool(andRight != 0 && andLeft != 0);
                                    break;
                                case 19:
                                    // Logical not: pushes 1 only for a popped zero, and 0 for
                                    // anything else.
                                    if (pop() == 0) {
                                        push((short) 1);
                                    } else {
                                        push((short) 0);
                                    }
                                    break;
                                // Ops 21 to 24 discard one to four entries by moving stackTop
                                // alone. Op 25 discards operand entries.
                                case 21:
                                    this.stackTop = (short) (this.stackTop - 1);
                                    break;
                                case 22:
                                    this.stackTop = (short) (this.stackTop - 2);
                                    break;
                                case 23:
                                    this.stackTop = (short) (this.stackTop - 3);
                                    break;
                                case 24:
                                    this.stackTop = (short) (this.stackTop - 4);
                                    break;
                                case 25:
                                    this.stackTop = (short) (this.stackTop - operand);
                                    break;
                                case 26:
                                    push(operand);
                                    break;
                                case 27:
                                    // operand packs two signed bytes
                                    short low = (short) (operand & 255);
                                    short high = (short) ((operand >> 8) & 255);
                                    // Converts each byte to a signed value. Operand 0xFF02 gives
                                    // low 2 and high -1, pushed in that order so that -1 ends up
                                    // on top.
                                    if (low > 127) {
                                        low = (short) (low - 256);
                                    }
                                    if (high > 127) {
                                        high = (short) (high - 256);
                                    }
                                    push(low);
                                    push(high);
                                    break;
                                // Duplicates the top entry.
                                case 28:
                                    push(top);
                                    break;
                                // Requests native number operand and leaves the loop.
                                // programCounter is advanced here because break run skips the
                                // shared increment, so execution resumes after the call.
                                case 30:
                                    this.opcode = operand;
                                    this.pendingState = 2;
                                    this.programCounter = (short) (this.programCounter + 1);
                                    break run;
                                // Packed call. The low byte becomes the argument count in
                                // resultCode and the high byte the native number. Operand 0x0302
                                // calls native 3 with two arguments.
                                case 31:
                                    this.resultCode = (short) (operand & 255);
                                    this.opcode = (short) ((operand >> 8) & 255);
                                    this.pendingState = 2;
                                    this.programCounter = (short) (this.programCounter + 1);
                                    break run;
                                // Sets the argument count for a following op 30, which has no room
                                // for it in its own operand.
                                case 32:
                                    this.resultCode = operand;
                                    break;
                                case 33:
                                    push(this.resultCode);
                                    break;
                                // Frame return. stackTop drops to just below the frame base, where
                                // op 72 saved the caller's accumulator, and that value is
                                // restored.
                                case 34:
                                    this.stackTop = (short) (this.accumulator - 1);
                                    this.accumulator = this.stack[this.stackTop];
                                    break;
                                // Pushes the address of local operand in the current frame.
                                // readVar maps it back to stack[accumulator + operand].
                                case 35:
                                    push((short) (this.accumulator + operand + this.localOffset));
                                    break;
                                case 36:
                                    push((short) (-pop()));
                                    break;
                                // Ops 37 and 38 increment and decrement, with 16-bit wraparound,
                                // the variable whose address is in value2.
                                case 37:
                                    writeVar(this.value2, (short) (readVar(this.value2) + 1));
                                    break;
                                case 38:
                                    writeVar(this.value2, (short) (readVar(this.value2) - 1));
                                    break;
                                // Relative jump. It subtracts 1 because of the shared increment:
                                // pc 10 with operand 5 ends at 15. Op 41 jumps to the absolute
                                // target the same way.
                                case 40:
                                    this.programCounter = (short) (this.programCounter + (operand - 1));
                                    break;
                                case 41:
                                    this.programCounter = (short) (operand - 1);
                                    break;
                                // Ops 42 and 43 pop the condition. Ops 44 and 45 below test top
                                // without popping it, so the value stays on the stack for later
                                // code.
                                case 42:
                                    if (pop() != 0) {
                                        this.programCounter = (short) (this.programCounter + (operand - 1));
                                    }
                                    break;
                                case 43:
                                    if (pop() == 0) {
                                        this.programCounter = (short) (this.programCounter + (operand - 1));
                                    }
                                    break;
                                case 44:
                                    if (top != 0) {
                                        this.programCounter = (short) (this.programCounter + (operand - 1));
                                    }
                                    break;
                                case 45:
                                    if (top == 0) {
                                        this.programCounter = (short) (this.programCounter + (operand - 1));
                                    }
                                    break;
                                // Pops and jumps by operand when the value equals value2.
                                case 46:
                                    if (pop() == this.value2) {
                                        this.programCounter = (short) (this.programCounter + (operand - 1));
                                    }
                                    break;
                                // Sets the next state to 6 but keeps executing. A later op 30 or
                                // 31 overwrites it with 2.
                                case 50:
                                    this.pendingState = 6;
                                    break;
                                // Halts the script. Later calls to isReady in state 7 just return
                                // true, and peekByte reports it as 8.
                                case 51:
                                    this.pendingState = 7;
                                    break run;
                                // Store: the value is on top and the target address beneath it.
                                // Both are popped, the value is written, and the value is pushed
                                // back as the expression result.
                                case 62:
                                    short stored = pop();
                                    writeVar(pop(), stored);
                                    push(stored);
                                    break;
                                // Replaces the address on top of the stack with the value stored
                                // at that address.
                                case 63:
                                    this.stack[this.stackTop - 1] = readVar(top);
                                    break;
                                case 64:
                                    push(readVar(operand));
                                    break;
                                // Pushes the value of a local variable, using the same address
                                // form as op 35.
                                case 65:
                                    push(readVar((short) (this.accumulator + operand + this.localOffset)));
                                    break;
                                // Pushes a return address. Op 67 later sets pc to it and the
                                // shared increment adds one, so execution resumes two instructions
                                // after this op, skipping the one right after it.
                                case 66:
                                    push((short) (this.programCounter + 1));
                                    break;
                                case 67:
                                    this.programCounter = pop();
                                    break;
                                // Restores a saved stack height.
                                case 70:
                                    this.stackTop = pop();
                                    break;
                                case 72:
                                    push(this.accumulator);
                                    break;
                                // Starts a frame: locals are addressed from the current stackTop.
                                case 74:
                                    this.accumulator = this.stackTop;
                                    break;
                                case 80:
                                    push((short) (pop() + pop()));
                                    break;
                                // Subtracts the top entry from the entry beneath it. With 7 under
                                // 2, the result is 5.
                                case 81:
                                    short subtrahend = pop();
                                    push((short) (pop() - subtrahend));
                                    break;
                                case 82:
                                    push((short) (pop() * pop()));
                                    break;
                                // Divides the second entry by the top entry. A zero divisor throws
                                // ArithmeticException out of isReady, and op 84 behaves the same
                                // way.
                                case 83:
                                    short divisor = pop();
                                    push((short) (pop() / divisor));
                                    break;
                                case 84:
                                    short modulus = pop();
                                    push((short) (pop() % modulus));
                                    break;
                                case 90:
                                    push((short) 0);
                                    break;
                                case 91:
                                    push((short) 1);
                                    break;
                                case 92:
                                    // low byte is the value to match, high byte the jump distance
                                    short distance = (short) ((operand >> 8) & 255);
                                    short match = (short) (operand & 255);
                                    // Example: value2 5 and operand 0x0405 give match 5 and
                                    // distance 4, so pc advances by 4 once the shared increment
                                    // runs.
                                    if (match == this.value2) {
                                        this.programCounter = (short) ((this.programCounter + distance) - 1);
                                    }
                                    break;
                                case 95:
                                case 96:
                                case 97:
                                case 98:
                                    // Ops 95 to 98 are short forms of op 35 for local offsets 0 to
                                    // 3.
                                    push((short) (this.accumulator + (op - 95) + this.localOffset));
                                    break;
                                default:
                                    break;
                            }
                            // Every op that does not leave the loop advances here, which is why
                            // the jumps store their target minus 1.
                            this.programCounter = (short) (this.programCounter + 1);
                        }
                    }
                }
                return done;
            case 2: {
                // The argument count set by op 31 or 32 becomes pendingPop for peekArg. resultCode
                // is then reset to -1, so a native that yields no result leaves it at -1.
                this.pendingPop = this.resultCode;
                this.resultCode = -1;
                GameScript script = (GameScript) this;
                short result = -1;
                int call;
                // Natives read arguments with peekArg, where 1 is the deepest. Those that set
                // result other than -1 get their arguments dropped in popFrame.
                switch (call = script.opcode) {
                    case 0: {
                        PlayerState root = RecordCache.getRootView();
                        short p1 = peekArg(1);
                        short p2 = peekArg(2);
                        short p3 = peekArg(3);
                        root.cache.putIndexEntry(p1, p2, p3);
                        break;
                    }
                    case 1: {
                        PlayerState root = RecordCache.getRootView();
                        short p1 = peekArg(1);
                        short p2 = peekArg(2);
                        result = root.cache.getIndexEntry(p1, p2);
                        break;
                    }
                    case 2: {
                        PlayerState root = RecordCache.getRootView();
                        short p1 = peekArg(1);
                        short p2 = peekArg(2);
                        short p3 = peekArg(3);
                        short p4 = peekArg(4);
                        RecordCache records = root.cache;
                        short existing = records.getIndexEntry(p1, p2);
                        short updated;
                        // p4 equal to 1 sets bit p3 of the entry and any other p4 clears it. With
                        // an entry of 0b0100, p3 0 and p4 1, the result is 0b0101.
                        if (p4 == 1) {
                            updated = (short) (existing | 1 << p3);
                        } else {
                            updated = (short) (existing & ~(1 << p3));
                        }
                        records.putIndexEntry(p1, p2, updated);
                        break;
                    }
                    case 3: {
                        PlayerState root = RecordCache.getRootView();
                        short p1 = peekArg(1);
                        short p2 = peekArg(2);
                        short p3 = peekArg(3);
                        RecordCache records = root.cache;
                        // Returns bit p3 of the entry as 0 or 1.
                        result = (short) (records.getIndexEntry(p1, p2) >> p3 & 1);
                        break;
                    }
                    case 4: {
                        short p1 = peekArg(1);
                        RecordCache.getRootView().cache.putIndexEntry((short) 0, (short) 2003, p1);
                        break;
                    }
                    case 5: {
                        // Argument 1 is a variable address where a block starts: record id, value,
                        // the address of a name string, and then 42 values. The block is stored
                        // under keys 4003, 4004 and 4005 to 4046.
                        short p1 = peekArg(1);
                        short p2 = (short) (p1 + 1);
                        short recordId = readVar(p1);
                        short p3 = (short) (p2 + 1);
                        short recordValue = readVar(p2);
                        short p4 = (short) (p3 + 1);
                        NullTermString recordName = readStringAt(readVar(p3));
                        short[] values = new short[42];
                        for (int i = 0; i < 42; i++) {
                            values[i] = readVar(p4++);
                        }
                        RecordCache records = RecordCache.getRootView().cache;
                        records.putIndexEntry(recordId, (short) 4003, recordValue);
                        records.putRecord(recordId, (short) 4004, recordName);
                        for (short key = 4005; key < 4047; key++) {
                            records.putIndexEntry(recordId, key, values[key - 4005]);
                        }
                        break;
                    }
                    case 6: {
                        NullTermString first = readString(1);
                        NullTermString second = readString(2);
                        RecordCache.getRootView().cache.insertRecordPair(first, second);
                        break;
                    }
                    case 7: {
                        short p1 = peekArg(1);
                        short p2 = peekArg(2);
                        NullTermString text = readString(3);
                        RecordCache.getRootView().cache.putRecord(p1, p2, text);
                        break;
                    }
                    case 8: {
                        short p1 = peekArg(1);
                        short p2 = peekArg(2);
                        writeString(RecordCache.getRootView().cache.getRecord(p1, p2), peekArg(3));
                        break;
                    }
                    case 9: {
                        short p1 = peekArg(1);
                        short p2 = peekArg(2);
                        RecordCache records = RecordCache.getRootView().cache;
                        // Copies the 42 entries under keys 4005 to 4046 from record p2 to record
                        // p1.
                        for (short key = 4005; key < 4047; key++) {
                            records.putIndexEntry(p1, key, records.getIndexEntry(p2, key));
                        }
                        // Then evicts image cache slots of kind 31 that report done. Each one is
                        // detached, exited and nulled, and compact runs afterwards.
                        SlotPool pool = ((GameMain) GameGlobals.state.camera).imageCache;
                        if (pool.slots != null) {
                            for (int idx = 0; idx < pool.capacity; idx++) {
                                if (pool.slots[idx] != null && pool.slots[idx].getKind() == 31 && pool.slots[idx].isDone()) {
                                    pool.slots[idx].setParent(null);
                                    pool.slots[idx].onExit();
                                    pool.slots[idx] = null;
                                }
                            }
                            pool.compact();
                        }
                        break;
                    }
                    case 10: {
                        short count = peekArg(1);
                        if (count > 0) {
                            short addr = peekArg(2);
                            // count is a number of variables, read two at a time as key and value.
                            // Count 4 at address 100 maps var100 to var101 and var102 to var103,
                            // each under key 4000.
                            for (int i = 0; i < count; i += 2) {
                                short next = (short) (addr + 1);
                                short key = readVar(addr);
                                addr = (short) (next + 1);
                                short mapValue = readVar(next);
                                RecordCache.getRootView().cache.putIndexEntry(key, (short) 4000, mapValue);
                            }
                        }
                        break;
                    }
                    case 11: {
                        short count = peekArg(1);
                        if (count > 0) {
                            short addr = peekArg(2);
                            // Each of count consecutive variables is a key, and each gets the
                            // entry 0 under record 0.
                            for (int i = 0; i < count; i++) {
                                short key = readVar((short) (addr + i));
                                RecordCache.getRootView().cache.putIndexEntry((short) 0, key, (short) 0);
                            }
                        }
                        break;
                    }
                    case 12: {
                        PlayerState root = RecordCache.getRootView();
                        short slot = peekArg(1);
                        NullTermString label = readString(2);
                        NullTermString other = readString(3);
                        // The label is paired with the main timer's record 4004 for this slot when
                        // that record exists, and otherwise with argument 3. The slot's records
                        // are then copied from the main timer.
                        NullTermString saved = ((GameMain) GameGlobals.state.camera).mainTimer.getRecord(slot, (short) 4004);
                        if (saved != null) {
                            root.cache.insertRecordPair(label, saved);
                        } else {
                            root.cache.insertRecordPair(label, other);
                        }
                        root.cache.copyRecords(((GameMain) GameGlobals.state.camera).mainTimer, slot);
                        break;
                    }
                    case 13: {
                        PlayerState root = RecordCache.getRootView();
                        short p1 = peekArg(1);
                        short p2 = peekArg(2);
                        RecordCache records = root.cache;
                        // An entry of -1 from the main timer means nothing is copied into the root
                        // cache.
                        short entry = ((GameMain) GameGlobals.state.camera).mainTimer.getIndexEntry(p1, p2);
                        if (entry != -1) {
                            records.putIndexEntry(p1, p1, entry);
                        }
                        break;
                    }
                    case 14: {
                        PlayerState root = RecordCache.getRootView();
                        short p1 = peekArg(1);
                        short p2 = peekArg(2);
                        RecordCache records = root.cache;
                        NullTermString entryRecord = ((GameMain) GameGlobals.state.camera).mainTimer.getRecord(p1, p2);
                        if (entryRecord != null) {
                            records.putRecord(p1, p1, entryRecord);
                        }
                        break;
                    }
                    case 15: {
                        PlayerState root = RecordCache.getRootView();
                        short p1 = peekArg(1);
                        NullTermString key = readString(2);
                        // The reverse of native 12: the root's string at p1 is paired with the key
                        // in the main timer, and the records are copied from the root cache.
                        NullTermString existing = root.readString(p1);
                        if (existing != null) {
                            ((GameMain) GameGlobals.state.camera).mainTimer.insertRecordPair(key, existing);
                        }
                        ((GameMain) GameGlobals.state.camera).mainTimer.copyRecords(root.cache, p1);
                        break;
                    }
                    case 16: {
                        PlayerState root = RecordCache.getRootView();
                        short p1 = peekArg(1);
                        short p2 = peekArg(2);
                        RecordCache mainTimer = ((GameMain) GameGlobals.state.camera).mainTimer;
                        // Natives 16 and 17 copy a root-cache entry or record into the main timer,
                        // skipping -1 entries and null records.
                        short val = root.cache.getIndexEntry(p1, p2);
                        if (val != -1) {
                            mainTimer.putIndexEntry(p1, p1, val);
                        }
                        break;
                    }
                    case 17: {
                        PlayerState root = RecordCache.getRootView();
                        short p1 = peekArg(1);
                        short p2 = peekArg(2);
                        RecordCache mainTimer = ((GameMain) GameGlobals.state.camera).mainTimer;
                        NullTermString entryRecord = root.cache.getRecord(p1, p2);
                        if (entryRecord != null) {
                            mainTimer.putRecord(p1, p1, entryRecord);
                        }
                        break;
                    }
                    case 18: {
                        short p1 = peekArg(1);
                        RecordCache.getRootView().executeOp((byte) 1, p1);
                        break;
                    }
                    case 19: {
                        short p1 = peekArg(1);
                        ChannelController controller = ((GameMain) GameGlobals.state.camera).menuState;
                        short key = p1;
                        // Maps the script's key number to the controller's key code. 0 becomes 2,
                        // 1 becomes 0, and any value above 10 or below 0 becomes 12.
                        switch (key) {
                            case 0:
                                key = 2;
                                break;
                            case 1:
                                key = 0;
                                break;
                            case 2:
                                key = 4;
                                break;
                            case 3:
                                key = 5;
                                break;
                            case 4:
                                key = 3;
                                break;
                            case 5:
                                key = 6;
                                break;
                            case 6:
                                key = 7;
                                break;
                            case 7:
                                key = 8;
                                break;
                            case 8:
                                key = 9;
                                break;
                            case 9:
                                key = 10;
                                break;
                            case 10:
                                key = 11;
                                break;
                            default:
                                key = 12;
                                break;
                        }
                        controller.pressKey(key);
                        break;
                    }
                    case 22: {
                        short count = peekArg(1);
                        short addr = peekArg(2);
                        // Reads count sizes from consecutive variables into the router. A negative
                        // count makes the array allocation throw.
                        short[] sizes = new short[count];
                        for (short sIndex = 0; sIndex < count; sIndex++) {
                            sizes[sIndex] = readVar((short) (addr + sIndex));
                        }
                        ScreenRouter router = RecordCache.getRootView().view.backdrop;
                        router.mode = 8;
                        router.columnHint = count;
                        for (int i = 0; i < count; i++) {
                            router.sizes[i] = sizes[i];
                        }
                        router.commit();
                        break;
                    }
                    case 23:
                    case 24:
                        // Natives 23 and 24 do nothing while slot 24's flag is dirty. Native 23
                        // takes an extra first argument, which shifts the text and the later
                        // arguments by one.
                        if (!RecordCache.getSlots()[24].dirty) {
                            int index = 1;
                            short disc = 0;
                            if (call == 23) {
                                index = 2;
                                disc = peekArg(1);
                            }
                            int curIndex = index + 1;
                            NullTermString text = script.readString(index);
                            // A discriminator of -2 wraps the text in parentheses: byte 40 is '('
                            // in ASCII.
                            if (call == 23 && disc == -2) {
                                text.insert(0, (byte) 40);
                                text.appendBytes(new NullTermString(")").bytes);
                            }
                            // The category and item index follow the text, at argument 2 and 3 for
                            // native 24 and at 3 and 4 for native 23.
                            short catId = peekArg(curIndex);
                            short itemIdx = peekArg(curIndex + 1);
                            ScreenRouter router = RecordCache.getRootView().view.backdrop;
                            router.mode = 0;
                            router.lastStyle = catId;
                            router.title.append(text);
                            router.lastIndex = itemIdx;
                            // the panel already shows this category: update it in place
                            if (router.current != null && catId == router.lastKey && router.current.getKind() == 0) {
                                // The open panel is re-laid out with the new text and selection.
                                // Its height, frame list position and paging are reset and it is
                                // registered again.
                                ElementType0 panel = (ElementType0) router.current;
                                NullTermString shown = router.title;
                                int itemIndex = router.lastIndex;
                                if (panel.stage != null) panel.stage.setSelected(itemIndex);
                                PagedTextView layout = panel.scroll;
                                layout.mode = itemIndex;
                                panel.scroll.setContent(shown, panel.getWidth(), 1);
                                short textHeight = layout.layoutText(panel.isVisible2(), panel.getFlags(), 1);
                                layout.setPosition((short) 0, panel.getTopMargin());
                                panel.updateHeight(textHeight);
                                panel.frameList.setSize((short) 230, panel.contentHeight);
                                panel.frameList.setPosition((short) ((panel.width - panel.frameList.width) / 2), panel.getBottomY());
                                panel.setHeight(panel.contentHeight);
                                layout.clearLines();
                                layout.accumulated = 0;
                                layout.setVisible(true);
                                layout.dirty = true;
                                layout.currentPage = 0;
                                layout.register();
                                // This break leaves the native switch, so router.commit is skipped
                                // for the in-place update.
                                break;
                            }
                            router.commit();
                        }
                        break;
                    case 25: {
                        NullTermString lineA = script.readString(1);
                        NullTermString lineB = script.readString(2);
                        NullTermString lineC = script.readString(3);
                        short choiceCount = peekArg(4);
                        ScreenRouter router = RecordCache.getRootView().view.backdrop;
                        router.mode = 1;
                        // The first line goes to textC, the second to textA and the third to
                        // textB, and choiceCount gives the number of choices.
                        router.textC.append(lineA);
                        router.textA.append(lineB);
                        router.textB.append(lineC);
                        router.count = choiceCount;
                        router.commit();
                        break;
                    }
                    case 26: {
                        NullTermString message = script.readString(1);
                        NullTermString prompt = script.readString(2);
                        ScreenRouter router = RecordCache.getRootView().view.backdrop;
                        router.mode = 3;
                        router.textC.append(message);
                        router.textD.append(prompt);
                        router.commit();
                        break;
                    }
                    case 27: {
                        // The title and body come from model values 19 and 20 of a resolved
                        // resource node. The handle is released once the bars are set.
                        ResourceSlot slot = RecordCache.getResources().resolveNode(1048608, (short) 11, 0);
                        NullTermString titleText = (NullTermString) slot.model.getValue(19);
                        NullTermString bodyText = (NullTermString) slot.model.getValue(20);
                        BattleState gameView = RecordCache.getRootView().view;
                        Listener listener = gameView;
                        ScreenRouter router = gameView.backdrop;
                        router.mode = 27;
                        router.textC.append(titleText);
                        router.textD.append(bodyText);
                        router.commit();
                        listener.leftBar.applyState(-1, -1);
                        listener.rightBar.applyState(-1, 0);
                        RecordCache.releaseHandle(slot);
                        break;
                    }
                    case 28:
                        result = 1;
                        break;
                    case 29: {
                        NullTermString text = script.readString(1);
                        short count = peekArg(2);
                        short style = peekArg(3);
                        ScreenRouter router = RecordCache.getRootView().view.backdrop;
                        router.mode = 10;
                        router.textC.append(text);
                        router.count = count;
                        router.style = style;
                        router.pageCount = 0;
                        router.dirty = false;
                        router.commit();
                        break;
                    }
                    case 30: {
                        NullTermString text = script.readString(1);
                        short mode = peekArg(2);
                        // Adds one page of text to the router, without a commit and without
                        // changing the router mode.
                        RecordCache.getRootView().view.backdrop.appendPage(text, mode);
                        break;
                    }
                    case 31:
                        RecordCache.getRootView().view.backdrop.cancel();
                        break;
                    case 32: {
                        PlayerState root = RecordCache.getRootView();
                        NullTermString textC = script.readString(1);
                        NullTermString labelA = readString(2);
                        NullTermString labelB = readString(3);
                        short styleA = peekArg(4);
                        ScreenRouter router = root.view.backdrop;
                        router.mode = 7;
                        router.textC.append(textC);
                        router.labelA.append(labelA);
                        router.labelB.append(labelB);
                        router.styleA = styleA;
                        router.commit();
                        break;
                    }
                    case 33:
                        if (!RecordCache.getSlots()[24].dirty) {
                            NullTermString message = script.readString(1);
                            RecordCache.getRootView().view.onTouch2(message);
                        }
                        break;
                    case 34: {
                        NullTermString text = script.readString(1);
                        ScreenRouter router = RecordCache.getRootView().view.backdrop;
                        router.mode = 5;
                        router.title.append(text);
                        router.commit();
                        break;
                    }
                    case 35:
                        if (!RecordCache.getSlots()[24].dirty) {
                            NullTermString title = script.readString(1);
                            NullTermString body = script.readString(2);
                            short valueA = peekArg(3);
                            short valueB = peekArg(4);
                            ScreenRouter router = RecordCache.getRootView().view.backdrop;
                            router.mode = 2;
                            router.textC.append(title);
                            router.title.append(body);
                            router.styleB = valueA;
                            router.styleC = valueB;
                            router.commit();
                        }
                        break;
                    case 36: {
                        short p1 = peekArg(1);
                        short p2 = peekArg(2);
                        ScreenRouter router = RecordCache.getRootView().view.backdrop;
                        router.mode = 32;
                        router.styleB = p2;
                        router.styleC = p1;
                        router.commit();
                        break;
                    }
                    case 37: {
                        short level = peekArg(1);
                        InputState menu = ((GameMain) GameGlobals.state.camera).dialogMenu;
                        short actionIndex = RecordCache.getRootView().target;
                        boolean raise = false;
                        short oldVal;
                        // The action's stored level is raised only when it is unset (-1) or lower
                        // than the new level. It is never lowered.
                        if ((oldVal = menu.keys.getShort(actionIndex)) == -1 || level > oldVal) {
                            raise = true;
                        }
                        if (raise) {
                            // menu.changed is set when raising the level flips either hasBothKeys
                            // or isFireHeld. native 40 reads this flag.
                            boolean hadBoth = menu.hasBothKeys();
                            boolean wasFire = menu.isFireHeld();
                            menu.keys.setShort(actionIndex, level);
                            boolean changed = false;
                            if (menu.hasBothKeys() != hadBoth) {
                                changed = true;
                            }
                            if (menu.isFireHeld() != wasFire) {
                                changed = true;
                            }
                            if (changed) {
                                menu.changed = true;
                            }
                        }
                        break;
                    }
                    case 38:
                        RecordCache.getPanel().setEnabled(true);
                        break;
                    case 39:
                        GameGlobals.getEngine().protocols[0].entryAt(2).setFlag(false);
                        RecordCache.getRootView().stopped = true;
                        break;
                    case 40:
                        if (((GameMain) GameGlobals.state.camera).dialogMenu.changed) {
                            ResourceSlot slot = RecordCache.getResources().resolveNode(1048608, (short) 11, 0);
                            NullTermString message = (NullTermString) slot.model.getValue(21);
                            RecordCache.getRootView().view.onTouch2(message);
                            RecordCache.releaseHandle(slot);
                        }
                        break;
                    case 41: {
                        RecordCache records = RecordCache.getRootView().cache;
                        // Empties both the index and store buckets of the root cache, sets both
                        // bars and sends op 0 to the root view.
                        records.index.clearBuckets();
                        records.store.clearBuckets();
                        Listener listener = RecordCache.getRootView().view;
                        listener.leftBar.applyState(-1, -1);
                        listener.rightBar.applyState(2, -22);
                        RecordCache.getRootView().executeOp((byte) 0, -1);
                        break;
                    }
                    case 42:
                        ((GameMain) GameGlobals.state.camera).screenHolder.handleKey(37);
                        break;
                    case 43:
                        ((GameMain) GameGlobals.state.camera).screenHolder.handleKey(-84);
                        break;
                    case 44:
                        result = 0;
                        break;
                    case 48: {
                        result = -1;
                        ShapeBuffer[] flags = RecordCache.getSlots();
                        // Yields 0 when flag 21 or 22 is dirty. Otherwise result stays -1, the
                        // arguments stay on the stack and resultCode stays -1.
                        if (flags[21].dirty || flags[22].dirty) {
                            result = 0;
                        }
                        break;
                    }
                    case 49:
                        // Begins the mini-game native 50 set up; the script waits (state 3) for its
                        // grade, unless flag 21 or 22 holds it back (as beginBattle does).
                        RecordCache.getRootView().session.beginBattle();
                        break;
                    case 50: {
                        BattleState gameView = RecordCache.getRootView().view;
                        // A first argument of 0 selects router mode 35 and any other value mode
                        // 36. Both pass arguments 2 to 4 as count, duration and difficulty hints.
                        if (peekArg(1) == 0) {
                            short argA = peekArg(2);
                            short argB = peekArg(3);
                            short argC = peekArg(4);
                            ScreenRouter router = gameView.backdrop;
                            router.mode = 35;
                            router.countHint = argA;
                            router.durationHint = argB;
                            router.difficultyHint = argC;
                            router.commit();
                            break;
                        }
                        short argA = peekArg(2);
                        short argB = peekArg(3);
                        short argC = peekArg(4);
                        ScreenRouter router = gameView.backdrop;
                        router.mode = 36;
                        router.countHint = argA;
                        router.durationHint = argB;
                        router.difficultyHint = argC;
                        router.commit();
                        break;
                    }
                    case 51: {
                        BattleSession session = RecordCache.getRootView().session;
                        // Natives 51 and 52 fill session.enemies and session.items through the
                        // same itemIndex counter, so each call moves both tables' next position
                        // forward.
                        Look look = new Look(readString(1), readString(2), peekArg(3), peekArg(4), peekArg(5), peekArg(6));
                        session.enemies[session.itemIndex] = look;
                        session.itemIndex++;
                        break;
                    }
                    case 52: {
                        BattleSession session = RecordCache.getRootView().session;
                        Kit kit = new Kit(peekArg(1), peekArg(2), peekArg(3), peekArg(4), peekArg(5), peekArg(6), peekArg(7), peekArg(8), peekArg(9), peekArg(10), peekArg(11), peekArg(12), peekArg(13));
                        session.items[session.itemIndex] = kit;
                        session.itemIndex++;
                        break;
                    }
                    case 53: {
                        NullTermString target = script.readString(1);
                        // Appends string 2 to string 1 and writes the result to the variable
                        // address given by argument 1.
                        target.appendBytes(script.readString(2).bytes);
                        writeString(target, peekArg(1));
                        break;
                    }
                    case 54: {
                        short roll;
                        // The roll is bounded by argument 1 minus 1, and a negative roll is
                        // negated, so the result is the roll's magnitude.
                        short magnitude = roll = GameGlobals.randomBelowShort((short) (peekArg(1) - 1));
                        if (roll < 0) {
                            magnitude = (short) -roll;
                        }
                        result = magnitude;
                        break;
                    }
                    case 55: {
                        // printf-style formatting of %d, %c and %s into a string slot
                        int index = 1;
                        int slotIndex = 0;
                        short first = peekArg(1);
                        // A negative first argument picks the output slot and moves the format
                        // string to argument 2. For example, -1 selects slot 1 and -4 selects slot
                        // 4, the last of the five slots that onEnter allocates.
                        if (first < 0) {
                            slotIndex = -first;
                            index = 2;
                        }
                        short formatted;
                        // While slot 24's flag is dirty, no text is built and the format argument
                        // itself is returned as the result.
                        if (RecordCache.getSlots()[24].dirty) {
                            formatted = peekArg(index);
                        } else {
                            NullTermString fmt = script.readString(index);
                            NullTermString out = new NullTermString('\0');
                            // An empty format stores an empty string in the slot. Otherwise each
                            // byte up to the second-to-last is scanned together with the byte
                            // after it.
                            if (RecordCache.cStringLength(fmt.bytes) != 0) {
                                boolean appendLast = true;
                                // len is the index of the final byte. For "a%d", len is 2: 'a' is
                                // emitted, "%d" consumes the last byte, and nothing is appended
                                // afterwards.
                                int len = RecordCache.cStringLength(fmt.bytes) - 1;
                                for (int pos = 0; pos < len; pos++) {
                                    byte ch = fmt.bytes[pos];
                                    byte next = fmt.bytes[pos + 1];
                                    boolean emit = true;
                                    if (ch == 37) {
                                        // A '%' in the second-to-last position means its letter is
                                        // the final byte. That byte is consumed here, so appendLast
                                        // goes false and the byte is not appended a second time.
                                        appendLast = pos != len - 1;
                                        // Only d, c and s are directives. Any other byte after '%'
                                        // leaves emit true, so the '%' is copied literally and the
                                        // next byte is handled on its own.
                                        if (next != 100 && next != 99) {
                                            if (next == 115) {
                                                pos++;
                                                index++;
                                                emit = false;
                                                out.appendBytes(script.readString(index).bytes);
                                            }
                                        } else {
                                            pos++;
                                            index++;
                                            emit = false;
                                            // %c appends argument index as a single byte. %d
                                            // appends it as the text of a NullTermString built
                                            // from the number.
                                            if (next == 99) {
                                                out.appendBytes(RecordCache.charToString((byte) peekArg(index)).bytes);
                                            } else {
                                                out.appendBytes(new NullTermString(peekArg(index)).bytes);
                                            }
                                        }
                                    }
                                    // A literal byte sets appendLast back to true, so the final
                                    // byte is appended unless the last step consumed it as a
                                    // directive letter.
                                    if (emit) {
                                        appendLast = true;
                                        out.appendBytes(RecordCache.charToString(ch).bytes);
                                    }
                                }
                                if (appendLast) {
                                    out.appendBytes(RecordCache.charToString(fmt.bytes[len]).bytes);
                                }
                            }
                            // The built string goes to the chosen slot, and the result is the
                            // token 32762 + slot, which readString consumes once.
                            this.stringSlots[slotIndex] = out;
                            formatted = (short) (slotIndex + 32762);
                        }
                        result = formatted;
                        break;
                    }
                    default:
                        break;
                }
                // Drops the arguments and records the result, unless the native left result at -1.
                popFrame(result);
                ScriptVm vm = script;
                // Chooses the next state from the native number. Natives that show a screen wait
                // in state 5, the mode-10, mode-32 and mode-35/36 natives wait in 6, native 38
                // waits in 4 and native 49 waits in 3.
                switch (vm.opcode) {
                    case 22:
                    case 25:
                    case 26:
                    case 27:
                    case 31:
                    case 32:
                    case 34:
                        vm.pendingState = 5;
                        break state;
                    case 23:
                    case 24:
                    case 33:
                    case 35:
                    // These natives wait in state 5 only when slot 24's flag is clean. Otherwise
                    // they drop to the shared fall-through, which resumes execution in state 1.
                    case 47:
                        if (!RecordCache.getSlots()[24].dirty) {
                            vm.pendingState = 5;
                            break state;
                        }
                        break;
                    case 29:
                    case 36:
                    case 50:
                        vm.pendingState = 6;
                        break state;
                    case 38: {
                        ShapeBuffer[] flags = RecordCache.getSlots();
                        // A dirty flag 23 is cleared before native 38 waits in state 4.
                        if (flags[23].dirty) {
                            flags[23].clearDirty();
                        }
                        vm.pendingState = 4;
                        break state;
                    }
                    case 40:
                        // Waits in state 5 only when native 40 showed its message. Otherwise the
                        // script continues in state 1.
                        if (((GameMain) GameGlobals.state.camera).dialogMenu.changed) {
                            vm.pendingState = 5;
                            break state;
                        }
                        vm.pendingState = 1;
                        break state;
                    case 49: {
                        ShapeBuffer[] flags = RecordCache.getSlots();
                        // The script waits in state 3 only when beginBattle was not held back.
                        // Otherwise it continues at once.
                        if (!flags[21].dirty && !flags[22].dirty) {
                            vm.pendingState = 3;
                            break state;
                        }
                        vm.pendingState = 1;
                        break state;
                    }
                    default:
                        break;
                }
                // Natives not listed above resume the interpreter on the next step.
                vm.pendingState = 1;
                break;
            }
            // Halted state: nothing runs, and the step counts as complete.
            case 7:
                break;
            // States 3 to 6, 8 and 9 are waiting states. isReady makes no progress in them and
            // returns false, so the state must be changed from outside, for example through
            // finishStep.
            default:
                return done;
        }
        done = true;
        return done;
    }

    /**
     * Returns the pending state for most current states and 8 for state 7. Any other state returns
     * -1.
     */
    public final byte peekByte() {
        byte result = -1;
        switch (this.value) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
                result = this.pendingState;
                break;
            case 7:
                result = 8;
                break;
            default:
                break;
        }
        // The pending state is always cleared, so a second call returns -1 unless isReady has set
        // a new one.
        this.pendingState = -1;
        return result;
    }

    /**
     * Delivers a result for a native that waited. A result of -1 leaves the arguments on the
     * stack, and any other value pops them and loads resultCode.
     */
    public final void finishStep(short result) {
        popFrame(result);
        this.pendingState = 1;
        // peekByte reads the current value before this assignment. From a waiting state such as 5
        // the new value is 1, but from state 7 it becomes 8.
        this.value = peekByte();
    }

    /**
     * Argument 1 is the deepest of the pendingPop entries. With pendingPop 3 and stackTop 10,
     * argument 1 is stack[7] and argument 3 is stack[9].
     */
    private short peekArg(int number) {
        return this.stack[(this.stackTop - this.pendingPop) + number - 1];
    }

    public final NullTermString readString(int number) {
        short val = peekArg(number);
        // values from 32762 up refer to a formatted string slot, which is consumed
        if (val >= 32762) {
            // The slot is cleared as it is read, so a second readString on the same token returns
            // null.
            int idx = val - 32762;
            NullTermString str = this.stringSlots[idx];
            this.stringSlots[idx] = null;
            return str;
        }
        return readStringAt(val);
    }

    /**
     * Example after onEnter: address 28670 reads stack[4], and address 12 reads variables[12].
     */
    private short readVar(short address) {
        if (address >= this.localOffset) {
            return this.stack[address - this.localOffset];
        }
        return this.variables[address];
    }

    // packs two bytes per variable, high byte first, null-terminated
    private void writeString(NullTermString text, int address) {
        // The terminator is written too: the loop covers len + 1 bytes. "ab" fills one word with
        // 'a' and 'b' and then a zero word, while "abc" ends with the word ('c', 0).
        int len = RecordCache.cStringLength(text.bytes);
        boolean high = true;
        short pendingHigh = 0;
        for (int i = 0; i <= len; i++) {
            byte cur = 0;
            if (i < len) {
                cur = text.bytes[i];
            }
            if (high) {
                pendingHigh |= (cur & 255) << 8;
                high = false;
            } else {
                high = true;
                writeVar((short) address, (short) (pendingHigh | cur & 255));
                pendingHigh = 0;
                address++;
            }
        }
        // A terminator that lands in a high byte leaves the loop with no pending write, so an
        // all-zero word is written to close the string.
        if (!high) {
            writeVar((short) address, (short) 0);
        }
    }

    /**
     * A result of -1 means no value. The arguments then stay on the stack and resultCode keeps its
     * previous value.
     */
    private void popFrame(short result) {
        if (result != -1) {
            this.stackTop = (short) (this.stackTop - this.pendingPop);
            this.resultCode = result;
        }
    }

    /**
     * No bounds check is made: pushing past entry 4096, or popping an empty stack, throws
     * ArrayIndexOutOfBoundsException.
     */
    private void push(short entry) {
        this.stack[this.stackTop] = entry;
        this.stackTop = (short) (this.stackTop + 1);
    }

    private void pushBool(boolean value) {
        push((short) (value ? 1 : 0));
    }

    private short pop() {
        int dec = this.stackTop - 1;
        short value = this.stack[dec];
        this.stackTop = (short) dec;
        return value;
    }

    /**
     * Uses the same address split as readVar, so a write to a local address lands in the current
     * frame's stack cells.
     */
    private void writeVar(short address, short data) {
        if (address >= this.localOffset) {
            this.stack[address - this.localOffset] = data;
        } else {
            this.variables[address] = data;
        }
    }

    /**
     * An address of -1 means no string. Otherwise the bytes are read two per word, high byte
     * first, until the first zero byte.
     */
    private NullTermString readStringAt(int addr) {
        if (addr == -1) {
            return null;
        }
        int idx = addr;
        // The first pass only counts bytes, to size the array. Words ('a','b') and ('c',0) give
        // count 3 and an array of 4 bytes.
        int count = 0;
        short wordValue = readVar((short) idx++);
        while (true) {
            byte high = (byte) ((wordValue >> 8) & 255);
            if (high == 0) {
                break;
            }
            count++;
            byte low = (byte) wordValue;
            if (low == 0) {
                break;
            }
            count++;
            wordValue = readVar((short) idx++);
        }
        // The second pass rereads the words from addr and copies the bytes. It stops at the same
        // zero byte and writes the terminator into the last array cell.
        byte[] out = new byte[count + 1];
        int outIdx = 0;
        while (true) {
            short word = readVar((short) addr++);
            byte high2 = (byte) ((word >> 8) & 255);
            byte low2 = (byte) word;
            if (high2 != 0) {
                out[outIdx] = high2;
                outIdx++;
                if (low2 != 0) {
                    out[outIdx] = low2;
                    outIdx++;
                } else {
                    out[outIdx] = 0;
                    return new NullTermString(out);
                }
            } else {
                out[outIdx] = 0;
                return new NullTermString(out);
            }
        }
    }
}
