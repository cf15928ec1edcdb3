/**
 * An abstract timed battle scene. onEnter builds its HUD grid, countdown controller and
 * quarter-filling gauge, and onTick then runs a state machine over them. Each tick first handles
 * pending entries that have fallen due: each one adds a queued cost to the gauge and removes one
 * result view. The tick then either starts a round when the controller expires, or, while the root
 * view's phase is 1, dispatches on state3 to the subclass hooks. beginRound shows a timed banner
 * and moves to state 7, where the gauge fill is graded once the banner and all result views are
 * gone. resetState detaches what onEnter attached, and onExit drops the layers and queues.
 */
public abstract class BattleScene3 extends TimedTask {
    public CardGrid hud;
    public CountdownTimer controller;
    public MenuSlots gauge;
    public MenuItem overlay;
    public int lives;
    /**
     * Text taken from the scene model in onEnter; beginRound shows an upper-cased copy of it as
     * the banner label.
     */
    private NullTermString bounds;
    public TextLayout palette;
    /**
     * Selects the onTick handler. Values 1 to 6 map to subclass hooks and 7 is grading. begin sets
     * 1 and beginRound sets 7.
     */
    public int state3;
    /**
     * Works alongside pending: each time a pending entry falls due, one value is popped from here
     * in queue order and added to the gauge count.
     */
    public RingBuffer costs;
    /**
     * Countdown values that onTick lowers by each step. An entry falls due only when the result
     * would be negative.
     */
    public RingBuffer pending;
    public Sprite primaryLayer;
    public Sprite secondaryLayer;
    /**
     * begin resets this to 0, and updateFrame acts only while it is 0.
     */
    public int phase;
    /**
     * Container of ResultView entries, parented into the root view's right panel. onTick removes
     * one per due entry, and state 7 waits until it is empty.
     */
    public Sprite children;
    public int counter;

    public BattleScene3(int id) {
        super(id);
        this.state3 = 0;
        this.lives = 3;
        this.primaryLayer = new Sprite();
        this.secondaryLayer = new Sprite();
        // Both layers are sized after setSize, so they copy the 240 by 400 size set here. Only the
        // primary layer clips.
        this.setPosition((short) 0, (short) 0);
        this.setSize((short) 240, (short) 400);
        this.primaryLayer.setParent(this);
        this.secondaryLayer.setParent(this);
        this.primaryLayer.setSize(this.width, this.height);
        this.secondaryLayer.setSize(this.width, this.height);
        this.primaryLayer.clip = true;
        // Both queues hold 10 entries.
        this.costs = new RingBuffer(10);
        this.pending = new RingBuffer(10);
    }

    public void begin() {
        if (this.isReady()) {
            // The overlay is acquired only once and kept across later begin calls until resetState
            // clears it.
            if (this.overlay == null) {
                this.overlay = (MenuItem) ((GameMain) GameGlobals.state.camera).imageCache.acquire(9, 425997, 108, 0);
                RecordCache.getRootView().view.phase = 0;
            }
        } else {
            RecordCache.getRootView().view.leftBar.applyState(-1, 0);
            ((GameMain) GameGlobals.state.camera).soundPlayer.setTransition(2);
        }
        this.phase = 0;
        this.state3 = 1;
    }

    public void onExit() {
        // This follows the same pattern as onEnter and beginRound: take the lock, set the global
        // capacity (20000 here, 4000 there) and decrement the counter in the current thread's
        // slot.
        RecordCache.acquireLock();
        GameGlobals.capacity = 20000;
        int[] counters = GameGlobals.scores;
        int slot = RecordCache.threadSlot(Thread.currentThread());
        --counters[slot];
        // The layers are detached from this scene before their references are dropped.
        this.primaryLayer.setParent((Sprite) null);
        this.secondaryLayer.setParent((Sprite) null);
        if (this.costs != null) {
            this.costs = null;
        }

        if (this.pending != null) {
            this.pending = null;
        }

        if (this.primaryLayer != null) {
            this.primaryLayer = null;
        }

        if (this.secondaryLayer != null) {
            this.secondaryLayer = null;
        }

        super.onExit();
    }

    public final void onTick(int ticks, int step) {
        super.onTick(ticks, step);
        // Pending entries count down by the step; those not yet due are queued again.
        if (this.pending.count > 0) {
            // The loop bound is the count at the start: each pass pops one entry, so every entry
            // present then is visited once, even when due ones shrink count.
            for (int index = 0, queued = this.pending.count; index < queued; index++) {
                int remaining;
                // With step 16, an entry of 10 becomes -6 and is handled now. An entry of 16
                // becomes 0 and is queued again, so a zero still waits one more tick.
                if ((remaining = this.pending.pop() - step) >= 0) {
                    this.pending.push(remaining);
                } else {
                    MenuSlots slots = this.gauge;
                    // The popped cost changes the count, and the label text is rebuilt from the
                    // new count.
                    slots.count += this.costs.pop();
                    slots.list.setText(new NullTermString(slots.count), true);
                    // The gauge is split into four quarters of index/4. With index 40, the quarter
                    // is 10: cursor A fills from count 1, B above 10, C above 20 and D above 30.
                    int quarter = slots.index / 4;
                    int part;
                    Sprite sprite;
                    if (slots.count > 0) {
                        part = slots.index / 4;
                        sprite = (Sprite) slots.cursorA.getChild(0);
                        // With index 40, a count of 10 or more shows A at full 28 by 28. A count
                        // of 5 to 9 shows it at half height, 28 by 14. Lower counts leave A
                        // unchanged.
                        if (slots.count >= part) {
                            slots.cursorA.setSize((short) 28, (short) 28);
                        } else if (slots.count >= part / 2) {
                            if (!slots.cursorA.visible) {
                                slots.cursorA.setVisible(true);
                            }

                            slots.cursorA.setSize((short) 28, (short) 14);
                        }

                        // A's child is shifted left by one cell. For B, C and D, the child's
                        // offset is the negative of the position given to its cursor.
                        sprite.setPosition((short) -28, (short) 0);
                    }

                    if (slots.count > quarter) {
                        part = slots.index / 4;
                        sprite = (Sprite) slots.cursorB.getChild(0);
                        // With index 40, B is full from 20. Between 15 and 19 it becomes a 14-wide
                        // half, but only if it is still hidden, so the half layout is applied
                        // once.
                        if (slots.count >= part << 1) {
                            slots.cursorB.setPosition((short) 28, (short) 28);
                            slots.cursorB.setSize((short) 28, (short) 28);
                            sprite.setPosition((short) -28, (short) -28);
                        } else if (slots.count >= part + part / 2 && !slots.cursorB.visible) {
                            slots.cursorB.setVisible(true);
                            slots.cursorB.setPosition((short) 42, (short) 28);
                            slots.cursorB.setSize((short) 14, (short) 28);
                            sprite.setPosition((short) -42, (short) -28);
                        }
                    }

                    // C works the same way in the next quarter: full from 30, and half from 25
                    // when hidden.
                    if (slots.count > quarter << 1) {
                        part = slots.index / 4;
                        sprite = (Sprite) slots.cursorC.getChild(0);
                        if (slots.count >= part * 3) {
                            slots.cursorC.setPosition((short) 0, (short) 28);
                            slots.cursorC.setSize((short) 28, (short) 28);
                            sprite.setPosition((short) 0, (short) -28);
                        } else if (slots.count >= part * 3 - part / 2 && !slots.cursorC.visible) {
                            slots.cursorC.setVisible(true);
                            slots.cursorC.setPosition((short) 0, (short) 42);
                            slots.cursorC.setSize((short) 28, (short) 14);
                            sprite.setPosition((short) 0, (short) -42);
                        }
                    }

                    if (slots.count > quarter * 3) {
                        part = slots.index / 4;
                        sprite = (Sprite) slots.cursorD.getChild(0);
                        // D is full only when the count reaches index itself. Its half step needs
                        // count of at least index minus half a quarter, which is 35 for an index
                        // of 40.
                        if (slots.count >= slots.index) {
                            slots.cursorD.setPosition((short) 0, (short) 0);
                            slots.cursorD.setSize((short) 28, (short) 28);
                            sprite.setPosition((short) 0, (short) 0);
                        } else if (slots.count >= slots.index - part / 2 && !slots.cursorD.visible) {
                            slots.cursorD.setVisible(true);
                            slots.cursorD.setPosition((short) 0, (short) 14);
                            slots.cursorD.setSize((short) 28, (short) 14);
                            sprite.setPosition((short) 0, (short) -14);
                        }
                    }

                    // Each due entry also removes the first result view from the container.
                    ResultView view = (ResultView) this.children.getChild(0);
                    view.release();
                    view.setParent((Sprite) null);
                }
            }
        }

        // Once time runs out, a new round starts, unless the scene is already in state 7. If
        // banner 15 is still active, the tick does nothing further.
        if (this.controller.isExpired() && this.state3 != 7) {
            TimedSprite banner = (TimedSprite) ((GameMain) GameGlobals.state.camera).imageCache.findActive(15);
            if (banner == null) {
                this.hud.resetCells();
                ((GameMain) GameGlobals.state.camera).soundPlayer.setTransition(1);
                this.beginRound();
                return;
            }
        } else {
            // The state hooks run only while the root view's phase is 1. beginRound and begin set
            // it to 0, which holds the machine still.
            if (RecordCache.getRootView().view.phase == 1) {
                switch (this.state3) {
                    case 1:
                        this.showMenu();
                        return;
                    case 2:
                        this.advance(step);
                        return;
                    case 3:
                        this.showResults();
                        return;
                    case 4:
                        this.handleKey(step);
                        return;
                    case 5:
                        this.updateFrame(ticks, step);
                        return;
                    case 6:
                        this.onAction(step);
                        return;
                    case 7:
                        // Grading waits until every result view has been removed and the banner is
                        // no longer active.
                        if (this.children.countChildren() <= 0) {
                            if (RecordCache.getRootView().view.phase == 1 && ((GameMain) GameGlobals.state.camera).imageCache.findActive(15) == null) {
                                int grade = 0;
                                // Fixed-point completion percentage of the gauge.
                                int percent = this.gauge.count * 100 << 2;
                                // The percent works out to count*100/index, rounded down: 49 of 50
                                // gives 19600, then 392, then 98, so grade 2. 40 of 50 gives 80,
                                // so grade 1. gauge.index must be nonzero here.
                                percent = (int) (((long) percent << 2) / ((long) (this.gauge.index << 2)));
                                percent = percent >> 2 << 2 >> 2;
                                // 98 or more gives grade 2, 76 to 97 gives 1, and anything lower
                                // gives 0. The grade ends the session after the HUD, gauge and
                                // timer are reset.
                                if (percent >= 98) {
                                    grade = 2;
                                } else if (percent > 75) {
                                    grade = 1;
                                }

                                this.hud.resetCells();
                                this.gauge.reset();
                                this.controller.initTime();
                                RecordCache.getRootView().session.endSession(grade);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void beginRound() {
        ((GameMain) GameGlobals.state.camera).menuState.pressKey(11);
        RecordCache.acquireLock();
        GameGlobals.capacity = 4000;
        int[] counters = GameGlobals.scores;
        int slot = RecordCache.threadSlot(Thread.currentThread());
        --counters[slot];
        MenuItem panel = (MenuItem) ((GameMain) GameGlobals.state.camera).imageCache.findActive(9);
        // The backdrop router's current and active screens, last key and suspension are cleared
        // before the round starts.
        ScreenRouter router = RecordCache.getRootView().view.backdrop;
        router.current = null;
        router.active = null;
        router.lastKey = -1;
        router.suspended = false;
        // If panel 9 is active, it is rearranged and its state2 is set to 3.
        if (panel != null) {
            panel.arrangeContents();
            panel.state2 = 3;
        }

        BattleState view = RecordCache.getRootView().view;
        // Banner 15 goes on the secondary layer, which does not clip. onTick checks for this
        // banner before starting a round or grading.
        TimedSprite banner = (TimedSprite) ((GameMain) GameGlobals.state.camera).imageCache.acquire(15, 425997, 0, 0);
        banner.setParent(this.secondaryLayer);
        TextLayout icon = banner.loadIcon(1);
        NullTermString label = new NullTermString(this.bounds);
        label.toUpperCase();
        banner.target = RecordCache.createItem(label, icon, banner.frameList, false, (byte) 1, (short) 226);
        // The banner's remaining value is set to 3000.
        banner.remaining = 3000;
        view.phase = 0;
        // Setting state 7 before restarting the controller means the expiry check in onTick skips
        // this scene until grading finishes.
        this.state3 = 7;
        this.resetController();
    }

    public void onEnter() {
        this.hud = new CardGrid();
        this.controller = new CountdownTimer();
        this.gauge = new MenuSlots();
        // The grid resource handle is released as soon as its model has been loaded into the HUD.
        ResourceSlot gridSlot = RecordCache.getResources().resolveNode(360459, (short) 11, 0);
        this.hud.load(gridSlot.model);
        // The HUD keeps its loaded x and takes its y from the subclass's getSpacing.
        this.hud.setPosition(this.hud.left, this.getSpacing());
        RecordCache.releaseHandle(gridSlot);
        this.controller.layout();
        SerialObject sceneModel = RecordCache.getRootView().session.transition.model;
        MenuSlots slots = this.gauge;
        // Values 5 to 8 of the transition model become gauge cursors A to D. Value 2 is the count
        // label and value 3 is the frame.
        slots.cursorA = (Sprite) sceneModel.getValue(5);
        slots.cursorB = (Sprite) sceneModel.getValue(6);
        slots.cursorC = (Sprite) sceneModel.getValue(7);
        slots.cursorD = (Sprite) sceneModel.getValue(8);
        slots.list = (WrappedText) sceneModel.getValue(2);
        Widget frame = (Sprite) sceneModel.getValue(3);
        // The gauge takes the frame's bounds, and the frame moves to 0,0 inside it. resetState
        // moves the frame back to the gauge's left and top.
        slots.setBounds(frame.left, frame.top, frame.width, frame.height);
        frame.setPosition((short) 0, (short) 0);
        frame.setParent(slots);
        this.hud.setParent(this.primaryLayer);
        this.controller.setParent(this.primaryLayer);
        this.gauge.setParent(this.primaryLayer);
        // Value 0 is the result-view container and value 1 is the banner text.
        this.children = (Sprite) sceneModel.getValue(0);
        this.children.setParent(RecordCache.getRootView().view.rightPanel);
        ResourceSlot paletteSlot = RecordCache.getResources().resolveNode(1081377, (short) 11, 0);
        this.palette = (TextLayout) paletteSlot.model.getValue(19);
        RecordCache.releaseHandle(paletteSlot);
        this.bounds = (NullTermString) sceneModel.getValue(1);
        // The superclass onEnter runs only after every field used by onTick has been set.
        super.onEnter();
        RecordCache.acquireLock();
        GameGlobals.capacity = 4000;
        int[] counters = GameGlobals.scores;
        int slot = RecordCache.threadSlot(Thread.currentThread());
        --counters[slot];
    }

    public void resetController() {
        this.controller.restart();
    }

    public abstract short getSpacing();

    public void resetState() {
        if (this.bounds != null) {
            this.bounds = null;
        }

        if (this.palette != null) {
            this.palette = null;
        }

        if (this.gauge != null) {
            MenuSlots slots = this.gauge;
            Widget frame = slots.getChild(0);
            // The frame goes back to the position the gauge took over from it in onEnter, and is
            // then detached.
            short[] position = RecordCache.newShortPair(slots.left, slots.top);
            frame.setPositionFromArray(position);
            frame.setParent((Sprite) null);
            this.gauge.setParent((Sprite) null);
            this.gauge = null;
        }

        if (this.children != null) {
            // Every remaining result view is released and detached before the container itself is
            // dropped.
            while (this.children.countChildren() != 0) {
                ResultView view = (ResultView) this.children.getChild(0);
                view.release();
                view.setParent((Sprite) null);
            }

            this.children.setParent((Sprite) null);
            this.children = null;
        }

        if (this.controller != null) {
            this.controller.reset();
            this.controller = null;
        }

        if (this.hud != null) {
            this.hud.dispose();
            this.hud = null;
        }

        if (this.overlay != null) {
            this.overlay.resetState();
            this.overlay = null;
        }

        // The superclass state is reset only after this scene's own parts have been torn down.
        super.resetState();
    }

    public abstract void setSpeed(short speed);

    public abstract int getKind();

    public abstract boolean isReady();

    public abstract boolean isFinished();

    /**
     * By default a battle scene cannot be skipped.
     */
    public boolean isSkippable() {
        return false;
    }

    /**
     * advance, showResults, handleKey, updateFrame, onAction and showMenu handle states 2, 3, 4,
     * 5, 6 and 1 respectively. Each receives the tick's step.
     */
    public abstract void advance(int step);

    public abstract void showResults();

    public abstract void handleKey(int step);

    public void updateFrame(int ticks, int step) {

        // This runs at most once per phase 0. It starts and finishes the controller and empties
        // the gauge, and it does nothing once the controller reports finished.
        if (this.phase == 0 && !this.controller.finished) {
            this.controller.initTime();
            this.controller.finish();
            this.gauge.reset();
        }

    }

    public abstract void onAction(int step);

    public abstract void showMenu();
}
