/**
 * Runs rounds of nine selectable cells in waves, optionally preceded by a guided intro whose texts
 * and demo moves come from the screen model. onEnter builds the nine cells from a template sprite
 * and loads seven texts. startWave picks the next wave and either starts the intro (phase2 1 to 9)
 * or starts hud2 at once (phase2 10). handleKey deals kinds and levels to the cells and sets
 * state3 to 5; dial presses then highlight a cell in isBlocked and releases resolve it in
 * isRepeatable against hud2 and the score queues. updateFrame times the round out, onAction pays
 * the wave bonus and starts the next wave, and advance steps the intro as the overlay is swiped
 * and goes idle.
 */
public final class BattleScene extends BattleScene3 {
    /**
     * Ticks counted in updateFrame until the wave's startDelay plus 650 has passed; startWave and
     * handleKey reset it.
     */
    private int elapsed;
    /**
     * Ticks counted only after elapsed reaches its limit; passing the wave's maxHits while hud2 is
     * unfinished times the round out.
     */
    private int hitCount;
    /**
     * Ticks summed by onAction; it acts only once the sum passes 100, then restarts from 0.
     */
    private int waitTicks;
    /**
     * Ticks since the wave started or the last resolved cell, capped at 750 by updateFrame; below
     * that isSkippable is true and dial keys are ignored. startWave sets it to -1.
     */
    private int totalTicks;
    /**
     * Intro step: 0 before the first wave, 1 to 9 while the intro runs, 10 once it is over or not
     * used; isReady and isFinished read it.
     */
    private short phase2;

    /**
     * Per-wave parameters indexed by phase; startWave only ever picks an index below counter.
     */
    public Kit[] waves;
    private NullTermString introText;
    private NullTermString winText;
    private NullTermString loseText;
    private NullTermString escapeText;

    private NullTermString bonusText;
    private NullTermString noticeText;
    private NullTermString timeoutText;

    private AnimatedMenu leftCursor;
    private AnimatedMenu rightCursor;
    private AnimatedMenu bottomCursor;
    private ParticleScene hud2;

    /**
     * Nine cells built in onEnter, indexed by the same numbers 0 to 8 as hud.cells and the slot
     * tables.
     */
    private AnimatedMenu[] cells = null;

    public BattleScene() {
        super(0x90012);
        this.waves = null;
        this.phase2 = 0;
        startTimer(0x90012, 0, 0);
    }

    public final void resetState() {
        super.resetState();
    }

    public final void onExit() {
        // dispose runs first, so cells, hud2 and waves are released before the hud is cleared and
        // the cursors are disposed.
        dispose();
        if (hud != null) {
            hud.resetCells();
        }
        if (hud2 != null) {
            hud2.dispose();
            hud2 = null;
        }
        if (leftCursor != null) {
            leftCursor.dispose();
            leftCursor = null;
        }
        if (rightCursor != null) {
            rightCursor.dispose();
            rightCursor = null;
        }
        if (bottomCursor != null) {
            bottomCursor.dispose();
            bottomCursor = null;
        }
        super.onExit();
    }

    public final void onEnter() {
        super.onEnter();
        SerialObject state = this.handle2.model;
        cells = new AnimatedMenu[9];
        // Model value 0 is a template sprite whose size and position every cell copies; each
        // cell's bounds are 9 larger than the cell size in both directions.
        Sprite tpl = (Sprite) state.getValue(0);
        short cellWidth = tpl.width;
        short cellHeight = tpl.height;
        for (int i = 0; i < 9; i++) {
            AnimatedMenu cell = new AnimatedMenu(cellWidth, cellHeight, handle2);
            cell.setBounds(tpl.left, tpl.top, (short) (cellWidth + 9), (short) (cellHeight + 9));
            // Size and position come from the global slot tables for slot i, so cell i sits over
            // hud slot i.
            cell.setSizeFromArray(GameGlobals.getSlotBounds(cell, (short) i));
            cell.setPositionFromArray(GameGlobals.slotRect(cell, (short) i));
            cells[i] = cell;
        }
        // Model values 10 to 16 hold the seven texts that the intro shows, in this fixed order.
        this.introText = (NullTermString) state.getValue(10);
        this.winText = (NullTermString) state.getValue(11);
        this.loseText = (NullTermString) state.getValue(12);
        this.escapeText = (NullTermString) state.getValue(13);
        this.bonusText = (NullTermString) state.getValue(14);
        this.noticeText = (NullTermString) state.getValue(15);
        this.timeoutText = (NullTermString) state.getValue(16);
        // hud2 is created anew on each entry; onExit releases it again through dispose.
        hud2 = new ParticleScene(handle2);
        hud2.reset();
    }

    public final boolean isBlocked(int keyCode) {
        // Only while cells are dealt (state3 5) and after the 750-tick lockout does a dial press
        // act, and only on a cell that is no longer registered and whose hud slot shows no other
        // frame.
        if (state3 == 5) {
            if (!isSkippable()) {
                if (RecordCache.isDialAction(keyCode)) {
                    // actionToKey must give 0 to 8, since it indexes cells and slots directly.
                    short index = RecordCache.actionToKey(keyCode);
                    if (!cells[index].isRegistered() && !hud.hasOtherFrame(index)) {
                        hud.selectCell(index, (short) 1);
                    }
                }
            }
        }
        return super.isBlocked(keyCode);
    }

    public final boolean isRepeatable(int keyCode) {
        boolean handled = false;
        if (state3 == 5) {
            if (!isSkippable()) {
                if (RecordCache.isDialAction(keyCode)) {
                    short index = RecordCache.actionToKey(keyCode);
                    int state = 0;
                    // A cell still registered is not resolved, though handled still becomes true;
                    // an unregistered cell is either deselected at once when its hud slot has no
                    // other frame, or resolved below.
                    if (!cells[index].isRegistered()) {
                        if (!hud.hasOtherFrame(index)) {
                            hud.deselectCell(index, (short) state);
                            return true;
                        }
                        // state is the value later passed to deselectCell: 3 when this scene's
                        // cell was dealt kind 0, 2 otherwise.
                        AnimatedMenu cell = cells[index];
                        if (cell.state == 0) {
                            state = 3;
                        } else {
                            state = 2;
                        }
                        Sprite slot = (Sprite) hud.cells[index];
                        if (slot != null) {
                            AnimatedMenu slotCell = (AnimatedMenu) slot.getChild(0);
                            // mult is the level of the cell shown in the hud slot; it scales both
                            // hud2's move and the reward.
                            int mult = slotCell.level;
                            switch (slotCell.state) {
                                // Kind 0 moves hud2 forward by the level and scores the wave
                                // reward times that level, e.g. reward 20 at level 3 pushes 1000
                                // to pending and 60 to costs.
                                case 0: {
                                    hud2.advance(mult, index);
                                    int reward = waves[phase].reward;
                                    pending.push(1000);
                                    reward *= ((AnimatedMenu) hud.cells[index].getChild(0)).level;
                                    costs.push(reward);
                                    // Rewards of 100 or more get text style 1, smaller ones style
                                    // 0.
                                    ResultView text = new ResultView(palette, new NullTermString(reward),
                                            reward >= 100 ? (short) 1 : (short) 0);
                                    // The score text is centred over the slot and clamped into
                                    // children: a left edge of 0 or less becomes 0, and one whose
                                    // right edge passes children.width becomes children.width
                                    // minus the text width. For a slot at 10 with width 30 and
                                    // text width 50, left is 10 + (30 - 50) / 2 = 0, so tx stays
                                    // 0.
                                    int left = slot.getAbsoluteLeft() + (slot.width - text.width) / 2;
                                    int tx = 0;
                                    if (left > 0) tx = left;
                                    if (left + text.width > children.width) tx = children.width - text.width;
                                    // The text starts just above the slot, and renderPath is given
                                    // a point 36 higher.
                                    int ty = slot.getAbsoluteTop() - text.height;
                                    text.setParent(children);
                                    text.setPosition((short) tx, (short) ty);
                                    text.renderPath((short) tx, (short) (ty - 0x24));
                                    break;
                                }
                                // Kind 1 moves hud2 back by the level and sends key 8 to the menu
                                // state.
                                case 1: {
                                    hud2.advance(-mult, index);
                                    ((GameMain) GameGlobals.state.camera).menuState.pressKey(8);
                                    break;
                                }
                                // Any other kind sends key 8, moves hud2 back by its whole step
                                // and resets its left pane.
                                default: {
                                    ((GameMain) GameGlobals.state.camera).menuState.pressKey(8);
                                    ParticleScene scene = hud2;
                                    scene.advance(-scene.step, (short) -1);
                                    scene.leftPane.resetState();
                                    break;
                                }
                            }

                            // Once a cell resolves, every other cell is reset and state3 becomes
                            // 6, ending input for this deal; totalTicks 0 restarts the 750-tick
                            // lockout.
                            for (int i = 0; i < 9; i++) {
                                if ((short) i != index) {
                                    cells[i].resetState();
                                    state3 = 6;
                                }
                            }
                            totalTicks = 0;
                        }
                    }
                    // The cell is deselected with the value chosen above, and the key counts as
                    // handled for any dial key in this state unless the early return fired.
                    handled = true;
                    hud.deselectCell(index, (short) state);
                }
            }
        }
        return handled;
    }

    public final void begin() {
        super.begin();
        // phase starts at -1 so the first startWave increments it to 0.
        this.phase = -1;
    }

    public final void resetController() {
    }

    /** Start the next wave, with an introduction message while the intro applies. */
    private void startWave() {
        hud.resetCells();
        this.phase++;
        // Past the last wave a random earlier wave is replayed (randomBelow's bound is inclusive).
        if (this.phase >= this.counter) {
            this.phase = GameGlobals.randomBelow(this.counter - 1);
        }
        // All counters restart; totalTicks -1 makes the lockout last 751 ticks.
        this.waitTicks = 0;
        this.elapsed = 0;
        this.hitCount = 0;
        this.totalTicks = -1;
        if (isReady()) {
            // Clearing the router's current, active and lastKey and resuming it is repeated before
            // each overlay change here, in advance and in finishWave.
            BattleState battle = RecordCache.getRootView().view;
            ScreenRouter controller = battle.backdrop;
            controller.current = null;
            controller.active = null;
            controller.lastKey = -1;
            controller.suspended = false;
            battle.phase = 0;
            // With the intro, phase2 1 makes advance wait on the overlay showing introText; hud2
            // is started only on the first swipe.
            this.phase2 = 1;
            overlay.spawn(this, introText);
            overlay.slot = 0x38;
        } else {
            // Without the intro hud2 starts on the current wave at once, and phase2 10 keeps
            // isReady's second clause false.
            hud2.start(primaryLayer, waves[phase]);
            hud2.invalidate();
            this.phase2 = 10;
        }
        this.state3 = 2;
    }

    /**
     * Reset every cell except the given one and switch to phase 6.
     *
     * @param index the cell to keep
     */
    public final void setSpeed(short index) {
        // Same reset as after a resolved cell in isRepeatable, with state3 set once after the
        // loop.
        for (int i = 0; i < 9; i++) {
            if (i != index) {
                cells[i].resetState();
            }
        }
        this.state3 = 6;
    }

    public final int getKind() {
        return 0x24;
    }

    public final short getSpacing() {
        return 0xa4;
    }

    /** Test whether the intro sequence applies. */
    public final boolean isReady() {
        GameMain controller = (GameMain) GameGlobals.state.camera;
        // The intro applies while the controller's input state is hidden and lives is not 2, or
        // while phase2 is not 10 and lives is 1; step 9 of advance makes the input visible and
        // sets phase2 to 10, so both clauses are false afterwards.
        return (!controller.inputState.visible && this.lives != 2) || (this.phase2 != 10 && this.lives == 1);
    }

    /**
     * Test whether the intro steps are in progress.
     *
     * @return true if the intro step is between 1 and 9
     */
    public final boolean isFinished() {
        return this.phase2 > 0 && this.phase2 < 10;
    }

    public final boolean isSkippable() {
        // totalTicks counts up to 750 in updateFrame, so this turns false 750 ticks after a
        // resolved cell and 751 after startWave.
        return totalTicks < 0x2ee;
    }

    /**
     * Each resource is dropped and its field nulled, so a second call skips all three blocks.
     */
    public final void dispose() {
        if (cells != null) {
            for (int i = 0; i < 9; i++) {
                cells[i].dispose();
                cells[i] = null;
            }
            cells = null;
        }
        if (hud2 != null) {
            hud2.dispose();
            hud2 = null;
        }
        if (waves != null) {
            // Only the first counter entries are cleared before the array itself is dropped.
            for (int i = 0; i < counter; i++) {
                waves[i] = null;
            }
            waves = null;
        }
        super.dispose();
    }

    /** Advance the intro steps, or end the round once nothing is left. */
    public final void advance(int param) {
        // In intro mode with an overlay, an idle overlay shows the text for the current step,
        // while a swiping one moves phase2 on and performs that step's demo move.
        if (isReady() && overlay != null) {
            if (overlay.isIdle()) {
                BattleState state = RecordCache.getRootView().view;
                switch (phase2) {
                    // Step 1 only restarts the overlay that startWave already filled with
                    // introText.
                    case 1:
                        finishWave();
                        return;
                    case 2:
                        overlay.state = 5;
                        overlay.visible2 = true;
                        // winText alone uses slot 164; loseText uses 0x38 and the later texts keep
                        // the overlay's current slot.
                        overlay.slot = 164;
                        overlay.spawn(this, winText);
                        finishWave();
                        return;
                    case 3:
                        overlay.state = 5;
                        overlay.visible2 = true;
                        overlay.slot = 0x38;
                        overlay.spawn(this, loseText);
                        finishWave();
                        return;
                    // Steps 4, 6 and 7 wait until hud2's timer is no longer registered, so the
                    // demo move from the swipe finishes before the text appears and the highlight
                    // on cell 8, 7 or 6 is cleared.
                    case 4:
                        if (!hud2.timer.isRegistered()) {
                            hud.deselectCell((short) 8, (short) 0);
                            overlay.state = 5;
                            overlay.visible2 = true;
                            overlay.spawn(this, escapeText);
                            finishWave();
                            return;
                        }
                        return;
                    case 6:
                        if (!hud2.timer.isRegistered()) {
                            hud.deselectCell((short) 7, (short) 0);
                            overlay.state = 5;
                            overlay.visible2 = true;
                            overlay.spawn(this, noticeText);
                            finishWave();
                            return;
                        }
                        return;
                    case 7:
                        if (!hud2.timer.isRegistered()) {
                            hud.deselectCell((short) 6, (short) 0);
                            overlay.state = 5;
                            overlay.visible2 = true;
                            overlay.spawn(this, timeoutText);
                            finishWave();
                            return;
                        }
                        return;
                    // Step 9 ends the intro: it drops the overlay, shows the input state, detaches
                    // the three cursors and resets hud2, then phase -1 and phase2 10 make
                    // startWave begin wave 0 with no intro.
                    case 9:
                        this.overlay = null;
                        ((GameMain) GameGlobals.state.camera).inputState.visible = true;
                        state.leftBar.applyState(-1, 0);
                        ((GameMain) GameGlobals.state.camera).soundPlayer.setTransition(2);
                        ScreenRouter router = state.backdrop;
                        router.current = null;
                        router.active = null;
                        router.lastKey = -1;
                        router.suspended = false;
                        this.phase2 = 10;
                        this.phase = -1;
                        leftCursor.setParent((Sprite) null);
                        bottomCursor.setParent((Sprite) null);
                        rightCursor.setParent((Sprite) null);
                        hud2.reset();
                        startWave();
                        break;
                }
                return;
            }

            // A swipe moves to the next step; each step except 4 also resets the router, clears
            // the overlay contents and sets overlay.state2 to 3.
            if (overlay.visible && overlay.isSwiping()) {
                BattleState state = RecordCache.getRootView().view;
                ScreenRouter router;
                switch (phase2) {
                    case 1:
                        this.phase2 = 2;
                        router = state.backdrop;
                        router.current = null;
                        router.active = null;
                        router.lastKey = -1;
                        router.suspended = false;
                        overlay.arrangeContents();
                        overlay.state2 = 3;
                        // In intro mode this is where hud2 first starts on the current wave.
                        hud2.start(primaryLayer, waves[phase]);
                        hud2.invalidate();
                        break;
                    case 2:
                        this.phase2 = 3;
                        router = state.backdrop;
                        router.current = null;
                        router.active = null;
                        router.lastKey = -1;
                        router.suspended = false;
                        overlay.arrangeContents();
                        overlay.state2 = 3;
                        // Three 0x25 by 0x20 cursors are hung on hud cells 6, 7 and 8; the last
                        // two take their frames from the wave's typeB and typeA, and step 9
                        // detaches all three.
                        this.leftCursor = new AnimatedMenu(0x25, 0x20, this.handle2);
                        leftCursor.restartWith(2, (short) 2, (short) 8);
                        leftCursor.centerOn((short) 6);
                        leftCursor.setParent((Sprite) hud.cells[6]);
                        this.rightCursor = new AnimatedMenu(0x25, 0x20, this.handle2);
                        rightCursor.restartWith(1, (short) 1, waves[phase].typeB);
                        rightCursor.centerOn((short) 7);
                        rightCursor.setParent((Sprite) hud.cells[7]);
                        this.bottomCursor = new AnimatedMenu(0x25, 0x20, this.handle2);
                        bottomCursor.restartWith(3, (short) 0, waves[phase].typeA);
                        bottomCursor.centerOn((short) 8);
                        bottomCursor.setParent((Sprite) hud.cells[8]);
                        break;
                    case 3:
                        this.phase2 = 4;
                        router = state.backdrop;
                        router.current = null;
                        router.active = null;
                        router.lastKey = -1;
                        router.suspended = false;
                        overlay.arrangeContents();
                        overlay.state2 = 3;
                        // The demo highlights cell 8 and moves hud2 forward 3, which step 4's idle
                        // branch waits out.
                        hud.selectCell((short) 8, (short) 3);
                        hud2.advance(3, (short) -1);
                        break;
                    case 4:
                        this.phase2 = 5;
                        // Step 4 to 5 only places bonusText in overlay slot 56, without clearing
                        // the overlay.
                        overlay.initSlot(bonusText, (short) 56);
                        break;
                    case 5:
                        this.phase2 = 6;
                        router = state.backdrop;
                        router.current = null;
                        router.active = null;
                        router.lastKey = -1;
                        router.suspended = false;
                        overlay.arrangeContents();
                        overlay.state2 = 3;
                        // Cell 7 is highlighted and hud2 moved back 1.
                        hud.selectCell((short) 7, (short) 2);
                        hud2.advance(-1, (short) -1);
                        break;
                    case 6:
                        this.phase2 = 7;
                        router = state.backdrop;
                        router.current = null;
                        router.active = null;
                        router.lastKey = -1;
                        router.suspended = false;
                        overlay.arrangeContents();
                        overlay.state2 = 3;
                        // Cell 6 is highlighted and hud2 moved back its whole step, as in the
                        // default case of isRepeatable.
                        hud.selectCell((short) 6, (short) 2);
                        ParticleScene scene = hud2;
                        scene.advance(-scene.step, (short) -1);
                        scene.leftPane.resetState();
                        break;
                    case 7:
                        router = state.backdrop;
                        router.current = null;
                        router.active = null;
                        router.lastKey = -1;
                        router.suspended = false;
                        overlay.arrangeContents();
                        overlay.state2 = 3;
                        this.phase2 = 9;
                        break;
                }
            }
        } else {
            // Outside the intro, once children is empty and hud2's timer is idle, state3 becomes
            // 4.
            if (children.countChildren() <= 0) {
                if (!hud2.timer.isRegistered()) {
                    this.state3 = 4;
                }
            }
        }
    }

    public final void showResults() {
    }

    /** Deal out the nine cells for a new round. */
    public final void handleKey(int keyCode) {
        this.elapsed = 0;
        this.hitCount = 0;
        this.waitTicks = 0;
        ParticleScene scene = hud2;
        int hits = 0;
        // remaining counts kind-0 cells still owed; with targetHits from 0 to 9, exactly
        // targetHits of the nine cells get kind 0.
        int remaining = scene.level.targetHits;
        int cellLevel = 1;
        BattleScene screen = (BattleScene) RecordCache.getRootView().session.battle;
        // Cells are filled in a shuffled slot order, so the forced kind-0 cells at the end land in
        // random positions.
        RingBuffer slots = new RingBuffer(9);
        for (int i = 0; i < 9; i++) {
            slots.push(i);
        }
        slots.shuffle();
        for (int i = 0; i < 9; i++) {
            int r = GameGlobals.randomBelow(100);
            int kind;
            short frame = 0;
            // When the slots left are no more than the kind-0 cells owed, the cell must be kind 0,
            // e.g. with targetHits 3 and none placed by i = 6, the last three cells all become
            // kind 0.
            if (9 - i <= remaining) {
                // 后段: 必须命中
                kind = 0;
                frame = scene.level.typeA;
                hits++;
                remaining--;
            } else if (hits >= scene.level.targetHits) {
                if (r < scene.level.chanceLow && r > scene.level.weightC) {
                    kind = 2;
                    frame = (short) scene.level.typeC;
                } else {
                    kind = 1;
                    frame = scene.level.typeB;
                }
            } else {
                if (r < scene.level.chanceLow && r > scene.level.weightC) {
                    kind = 2;
                    frame = (short) scene.level.typeC;
                } else if (hits <= scene.level.targetHits) {
                    kind = 0;
                    frame = scene.level.typeA;
                    hits++;
                    remaining--;
                } else {
                    kind = 1;
                    frame = scene.level.typeB;
                }
            }

            // The level uses the same r; r at or above weightC keeps the previous cell's level,
            // which always happens for kind-2 cells, and the first cell starts from level 1.
            if (r < scene.level.weightA) {
                cellLevel = 1;
            } else if (r < scene.level.weightB) {
                cellLevel = 2;
            } else if (r < scene.level.weightC) {
                cellLevel = 3;
            }
            short slotIndex = (short) slots.pop();
            // The dealt values go to the cells of the session's battle screen.
            AnimatedMenu cell = screen.cells[slotIndex];
            cell.duration = scene.level.startDelay;
            cell.elapsed = 0;
            cell.maxFrame = frame;
            cell.level = cellLevel;
            cell.state = (short) kind;
            cell.finished = false;
            cell.leftSprite.setVisible(false);
            cell.centerSprite.setVisible(false);
            cell.rightSprite.setVisible(false);
            cell.setSize((short) cell.baseWidth, (short) cell.baseHeight);
            // Each cell gets its own random start delay below 650, the same amount updateFrame
            // adds to the wave's startDelay before counting hitCount.
            cell.startDelay = GameGlobals.randomBelow(0x28a);
        }
        scene.finished = false;
        hud.resetCells();

        // The cells are then attached to the hud slots of the same index, their main sprite set to
        // frame 17 and hidden, and registered; state3 5 then lets dial keys act.
        for (int i = 0; i < 9; i++) {
            AnimatedMenu cell = cells[i];
            cell.setParent((Sprite) hud.cells[(short) i]);
            cell.centerOn((short) i);
            cell.mainSprite.setFrame(17);
            cell.mainSprite.setVisible(false);
            cell.register();
            cell.setVisible(true);
        }
        this.state3 = 5;
    }

    /** Advance the round timers. */
    public final void updateFrame(int dx, int dy) {
        super.updateFrame(dx, dy);
        // dy is the tick delta. With startDelay 300, elapsed grows until 950; only then does
        // hitCount count, and passing maxHits while hud2 is unfinished resets every cell and sets
        // state3 to 6.
        if (elapsed < waves[phase].startDelay + 0x28a) {
            elapsed += dy;
        } else {
            hitCount += dy;
            if (hitCount > waves[phase].maxHits) {
                if (!hud2.finished) {
                    this.state3 = 6;
                    this.hitCount = 0;
                    for (int index = 0; index < 9; index++) {
                        cells[index].resetState();
                    }
                }
            }
        }
        // totalTicks stops growing at 750, so it cannot overflow.
        if (totalTicks < 0x2ee) {
            totalTicks += dy;
        }
    }

    /** Accumulate wait time and award the wave bonus once the wave is finished. */
    public final void onAction(int param) {
        // Nothing happens until more than 100 ticks have gathered; a finished hud2 with an idle
        // timer pays the bonus and starts the next wave, an unfinished one sets state3 to 4, and a
        // finished one whose timer still runs keeps accumulating.
        waitTicks += param;
        if (waitTicks > 0x64) {
            if (hud2.finished && !hud2.timer.isRegistered()) {
                state3 = 2;
                int reward = waves[phase].bonus;
                costs.push(reward);
                pending.push(1000);
                ResultView text = new ResultView(palette, new NullTermString(reward), reward >= 100 ? (short) 1 : (short) 0);
                // The bonus text is centred on hud2's box and given a renderPath point 36 higher,
                // like a cell reward.
                int tx = hud2.left + hud2.width / 2 - text.width / 2;
                int ty = hud2.top + hud2.height / 2 - text.height / 2;
                text.setParent(children);
                text.setPosition((short) tx, (short) ty);
                text.renderPath((short) tx, (short) (ty - 0x24));
                ((GameMain) GameGlobals.state.camera).menuState.pressKey(10);

                startWave();
                waitTicks = 0;
                return;
            }
            if (!hud2.finished) {
                state3 = 4;
                waitTicks = 0;
            }
        }
    }

    /** Start the next wave. */
    public final void showMenu() {
        startWave();
    }

    /** Clear the router and restart the overlay. */
    private void finishWave() {
        // Restarts the registered overlay from the top (state2 1, scroll 0, not dragging) so the
        // text just spawned plays; each idle intro step from 1 to 7 that shows a text ends here.
        BattleState battle = RecordCache.getRootView().view;
        battle.phase = 0;
        ScreenRouter controller = battle.backdrop;
        controller.current = null;
        controller.active = null;
        controller.lastKey = -1;
        controller.suspended = false;
        overlay.state2 = 1;
        overlay.scrollPos = 0;
        overlay.dragging = false;
        overlay.register();
    }
}
