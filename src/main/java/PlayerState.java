/**
 * Root of the game in progress (RecordCache.getRootView()): the chapter, its records, the two
 * steps that run it and the screens the script talks through.
 *
 * The steps sit in script.slots: slot 0 (ItemCommand) loads the script of scene top from the
 * "default" archive, slot 1 (GameScript) runs it. The in-game screen steps them every tick with
 * requestState(2); screens that the script opened answer with requestState(3, 4 or 5), which
 * resumes a script that waits for them. The steps call executeOp themselves:
 *   0 start the chapter again at its first scene (cursor)
 *   1 go to scene arg, remembering the current one; arg -1 goes back to the remembered one
 *   2 start loading scene top
 *   3 put the loaded scene into the script machine
 *   4 take the saved game (save block 2) back, then load its scene
 *   5 give the script its saved state back (the continue flag dirty is then cleared)
 */
public final class PlayerState {
    /** Chapter (its ConfigEntry key) of the game in progress, -1 for none. */
    public short target = -1;
    /** First scene of the chapter. */
    public short cursor = -1;
    /** Scene being played. */
    public short top = -1;
    /** Scenes to go back to, depth of them. */
    public short[] stack = new short[5];
    /**
     * Ranges from 0 to stack.length; op 1 never pushes past 5.
     */
    public short depth;

    public RecordCache cache;
    public Equipment script;
    public ScreenRouter router;
    public BattleSession session;
    /** The in-game screen while it is attached. */
    public BattleState view;
    /** Script data of scene top while it loads. */
    public StreamedResource pendingBlob;

    /** Set to continue the saved game instead of starting the chapter. */
    public boolean dirty;
    /** Set while a scene loads; the in-game screen then takes no input. */
    public boolean busy;
    /** Set while the script machine holds nothing to save: no chapter, or its scene loads. */
    public boolean faded = true;
    /** Set by the script when the chapter is over and its save is dropped. */
    public boolean stopped;

    public PlayerState() {
        // 2500 index entries and 75 strings fill the rest of save block 2.
        this.cache = new RecordCache(2500, 75);
        this.cache.allocate();
        this.script = new Equipment();
        this.script.slots = new ByteSlot[]{new ItemCommand(), new GameScript()};
        // Both steps start finished; executeOp(0) starts them.
        this.script.slots[0].value = 3;
        this.script.slots[1].value = 8;
        this.router = new ScreenRouter();
        this.session = new BattleSession();
    }

    /**
     * Clears what belongs to one visit of the in-game screen.
     */
    public final void reset() {
        this.busy = false;
        this.stopped = false;
        if (this.script != null) {
            this.script.locked = false;
        }
    }

    /**
     * The in-game screen goes away: a chapter under way is continued next time from the last time
     * the script waited for the player (save block 2), unless the script has stopped it; the
     * script machine lets go of its data.
     */
    public final void release() {
        // The dirty flag is set only mid-chapter, when the loader has finished and the script has
        // not.
        if (!this.stopped && this.script.slots[0].isEmpty() && !this.script.slots[1].isEmpty()) {
            this.dirty = true;
        }
        if (this.pendingBlob != null) {
            // A scene still loading is given update and then dropped, as in restart.
            this.pendingBlob.update();
            this.pendingBlob = null;
        }
        this.script.slots[1].onExit();
        // The steps go back to the finished values the constructor gives.
        this.script.slots[0].value = 3;
        this.script.slots[1].value = 8;
        this.busy = false;
        this.faded = true;
        this.view = null;
    }

    /**
     * True when chapter key is the one in progress.
     */
    public final boolean isActive(int key) {
        return key == this.target;
    }

    /**
     * Kind of character style (record 4003), -1 when it has none or style is none (-1).
     */
    public final short getWord(short style) {
        if (style < 0) {
            return -1;
        }
        return this.cache.getIndexEntry(style, (short) 4003);
    }

    /**
     * Name of character id (record 4004), or null.
     */
    public final NullTermString readString(short id) {
        if (id < 0) {
            return null;
        }
        return this.cache.getRecord(id, (short) 4004);
    }

    public final boolean executeOp(byte op, int arg) {
        boolean done = false;
        switch (op) {
            case 0:
                this.top = this.cursor;
                // The return stack is emptied, so ending this scene goes back nowhere.
                this.depth = 0;
                this.restart();
                done = true;
                break;
            case 1:
                if (arg >= 0) {
                    // With 5 scenes stacked the new scene is still entered, but the one left is
                    // not remembered.
                    if (this.depth < this.stack.length) {
                        this.stack[this.depth] = this.top;
                        this.depth++;
                    }
                    this.top = (short) arg;
                } else if (this.depth > 0) {
                    this.depth--;
                    this.top = this.stack[this.depth];
                }
                this.restart();
                done = true;
                break;
            case 2:
                this.pendingBlob = new StreamedResource(this.top, ((GameMain) GameGlobals.state.camera).storage);
                done = true;
                break;
            case 3: {
                // pendingBlob must have been set by op 2. It is released once the script has its
                // data.
                GameScript vm = (GameScript) this.script.slots[1];
                vm.onEnter();
                vm.load(this.pendingBlob.data);
                vm.value = 0;
                this.faded = false;
                this.pendingBlob.update();
                this.pendingBlob = null;
                done = true;
                break;
            }
            case 4: {
                SaveCodec codec = GameGlobals.getEngine();
                // Only a saved game in block 2 is read. Without one, dirty is cleared; either way
                // op 2 then loads the scene in top.
                if (codec.protocols[0].entryAt(2).flagState) {
                    codec.read(2);
                } else {
                    this.dirty = false;
                }
                done = this.executeOp((byte) 2, -1);
                break;
            }
            case 5: {
                ScriptVm vm = (ScriptVm) this.script.slots[1];
                vm.commit();
                this.dirty = false;
                // A script that waited for a screen gets that screen again.
                if (vm.isFull() && this.router.mode >= 0) {
                    this.router.commit();
                }
                done = true;
                break;
            }
        }
        return done;
    }

    /**
     * Requests from the screens: 0 starts the chapter, 2 steps the script machine, 3, 4 and 5
     * hand a waiting script the answer arg of the screen it opened, or, given during the native
     * call itself (state 2, as BattleSession.beginBattle answers for flags 21 and 22), its result.
     */
    public final boolean requestState(byte request, int arg) {
        boolean done = false;
        switch (request) {
            case 0:
                done = this.executeOp((byte) 0, arg);
                break;
            case 2:
                // While the script is locked, no step runs and false is returned.
                if (!this.script.locked) {
                    this.step();
                    done = true;
                }
                break;
            case 3:
            case 4:
            case 5: {
                ScriptVm vm = (ScriptVm) this.script.slots[1];
                // The answer is taken only once loading is over and the script waits (full, or
                // value 4 or 2). Otherwise it is dropped and false is returned.
                if (this.script.slots[0].isEmpty() && (vm.isFull() || vm.value == 4 || vm.value == 2)) {
                    vm.finishStep((short) arg);
                    done = true;
                }
                break;
            }
        }
        return done;
    }

    /**
     * Starts the steps again: the loader first, then the script.
     */
    private void restart() {
        if (this.pendingBlob != null) {
            this.pendingBlob.update();
            this.pendingBlob = null;
        }
        this.script.slots[1].onExit();
        // The script stops and the loader starts from 0. busy holds input off until step finds the
        // loader finished.
        this.script.slots[1].value = 8;
        this.script.slots[0].value = 0;
        this.busy = true;
        this.faded = true;
    }

    /**
     * Moves the step in charge on as far as it can go now. When the script comes to wait for the
     * player, save block 2 takes the game so far.
     */
    private void step() {
        if (this.pendingBlob != null) {
            this.pendingBlob.reset();
        }
        // At most 64 moves run per tick, so a script that never waits cannot hold the tick.
        for (int moves = 0; moves < 64; moves++) {
            ByteSlot slot = this.script.slots[0];
            // Once the loader has finished, the script takes over in the same tick.
            if (slot.isEmpty()) {
                this.busy = false;
                slot = this.script.slots[1];
            }
            if (slot.isEmpty() || !slot.isReady()) {
                break;
            }
            byte next = slot.peekByte();
            // -1 keeps the step where it is.
            if (next != -1) {
                slot.value = next;
            }
            // Still loading, or a jump to another scene started loading again.
            if (!this.script.slots[0].isEmpty()) {
                continue;
            }
            ScriptVm vm = (ScriptVm) this.script.slots[1];
            if (vm.isFull() || vm.value == 4) {
                if (!this.stopped) {
                    // Every wait point overwrites save block 2, unless the chapter is stopped.
                    GameGlobals.getEngine().write(2);
                }
                break;
            }
            if (vm.isEmpty()) {
                // With nothing stacked, a scene that ends simply stops.
                if (this.depth > 0) {
                    // A scene that ends goes back to the one that sent the player there.
                    this.executeOp((byte) 1, -1);
                }
                break;
            }
        }
    }
}
