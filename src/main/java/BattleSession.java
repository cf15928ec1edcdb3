/**
 * Runs one battle from setup to teardown, moving `state` from 1 (waiting) to 2 (running) to 3
 * (ended). In state 1, `onTick` waits until the root view is in phase 1 and `transition` has
 * loaded. It then copies the session settings into `battle` and either starts it at once through
 * `beginBattle` or asks the root view for state 5. `beginBattle` hands the enemy or item array to
 * the battle, resets the backdrop router, starts the battle and registers so that later ticks are
 * forwarded. `endSession` disposes the battle and marks the session ended. `clearSession` tears
 * everything down and unregisters, whichever state the session is in.
 */
public final class BattleSession extends EventHook
{
    /**
     * onTick acts only on values 1 and 2; beginBattle sets 2 and endSession sets 3.
     */
    public int                             state;
    public BattleScene3                 battle;
    public ResourceSlot                  transition;
    public int                             startPos;
    public int                            duration;
    public int                            difficulty;
    public int                             enemyTotal;
    public Look[]                           enemies;
    public int                        itemTotal;
    public Kit[]                       items;
    public int                             itemIndex;
    /**
     * When false, clearSession hands the arrays to the battle before ending it; the constructor
     * and beginBattle both set it true.
     */
    public boolean ready;
    public boolean                        pauseRequested;

    public BattleSession()
    {
        this.enemies = null;
        this.items        = null;
        this.ready    = true;
        this.state          = 0;
    }

    public final void clearSession()
    {
        // With no battle, the arrays are emptied here; the loops visit only the first enemyTotal
        // and itemTotal slots.
        if (this.battle == null)
        {
            if (this.enemies != null)
            {
                for (int index = 0; index < this.enemyTotal; ++index)
                {
                    if (this.enemies[index] != null)
                    {
                        final Look enemy = this.enemies[index];
                        if (enemy.text != null)
                        {
                            enemy.text = null;
                        }
                        if (enemy.sequence != null)
                        {
                            enemy.sequence = null;
                        }
                        this.enemies[index] = null;
                    }
                }
                this.enemies = null;
            }
            if (this.items != null)
            {
                for (int index = 0; index < this.itemTotal; ++index)
                {
                    this.items[index] = null;
                }
                this.items = null;
            }
        }
        else
        {
            // A battle of kind 35 receives the enemy array and one of kind 36 receives the item
            // array, only while beginBattle has not yet set ready.
            if (this.battle.getKind() == 35 && !this.ready)
            {
                ((StageSession)this.battle).entries = this.enemies;
            }
            if (this.battle.getKind() == 36 && !this.ready)
            {
                ((BattleScene)this.battle).waves = this.items;
            }
            // endSession passes -1 to the root view's requestState as the target.
            this.endSession(-1);
        }
        // The transition handle is released only if it finished loading; an unloaded slot is left
        // alone. A released one is dropped, so the next battle takes it again.
        if (this.transition != null && this.transition.isLoaded())
        {
            RecordCache.releaseHandle(this.transition);
            this.transition = null;
        }
        this.unregister();
    }

    public final void onTick(final int time, final int delta)
    {
        // The root view's state is read on every tick and is used by both the waiting branch and
        // the running branch.
        final BattleState battleState = RecordCache.getRootView().view;
        if (this.state == 1)
        {
            // Both conditions must hold, so a battle waits here for as many ticks as the
            // transition takes to load; transition must be non-null while state is 1.
            if (battleState.phase == 1 && this.transition.isLoaded())
            {
                final BattleScene3 battle = this.battle;
                battle.phase = 0;
                battle.counter       = this.startPos;
                battle.gauge.index = this.difficulty;
                // duration is multiplied by 1000, so 90 becomes a controller total of 90000.
                battle.controller.totalTime     = this.duration * 1000;
                battle.lives   = ((GameMain)GameGlobals.state.camera).inputState.step;
                // Ticks stop here; beginBattle registers again once the battle has started.
                this.unregister();
                this.battle.setParent(battleState.leftPanel);
                // A set pauseRequested starts the battle immediately and is cleared. Otherwise the
                // root view is asked for state 5 with -1, and beginBattle runs later.
                if (this.pauseRequested)
                {
                    this.pauseRequested = false;
                    this.beginBattle();
                    return;
                }
                RecordCache.getRootView().requestState((byte)5, -1);
            }
        }
        else if (this.state == 2 && battleState.phase == 1 && this.battle != null && !this.pauseRequested)
        {
            this.battle.onTick(time, delta);
        }
    }

    public final void beginBattle()
    {
        final ShapeBuffer[] slots;
        // A dirty slot 21 requests root state 5 with 2, and a dirty slot 22 requests it with 0. In
        // both cases the method returns without starting, so state and ready stay unchanged.
        if ((slots = RecordCache.getSlots())[21].dirty)
        {
            RecordCache.getRootView().requestState((byte)5, 2);
            return;
        }
        if (slots[22].dirty)
        {
            RecordCache.getRootView().requestState((byte)5, 0);
            return;
        }
        RecordCache.getSlots()[23].onRelease();
        // Kind 35 is checked first and receives enemies; the casts require the battle to be of the
        // matching class.
        if (((GameMain)GameGlobals.state.camera).imageCache.findActive(35) != null)
        {
            ((StageSession)this.battle).entries = this.enemies;
        }
        else if (((GameMain)GameGlobals.state.camera).imageCache.findActive(36) != null)
        {
            ((BattleScene)this.battle).waves = this.items;
        }
        this.ready = true;
        final Control active;
        // The router is reset the same way endSession resets it. An open screen of kind 0 to 29 is
        // also closed by arranging its contents and setting its state2 to 3.
        if ((active = RecordCache.getRootView().view.backdrop.active) != null)
        {
            final ScreenRouter router = RecordCache.getRootView().view.backdrop;
            router.current = null;
            router.active = null;
            router.lastKey = -1;
            router.suspended = false;
            final int kind;
            if ((kind = active.getKind()) >= 0 && kind < 30)
            {
                final GameScreen screen = (GameScreen)active;
                screen.arrangeContents();
                screen.state2 = 3;
            }
        }
        // The battle is started before state becomes 2 and the session registers, so the first
        // forwarded tick reaches a begun battle.
        this.battle.begin();
        this.state = 2;
        this.register();
    }

    public final void endSession(final int target)
    {
        // Full teardown happens only while kind 35 or 36 is active. Otherwise only the unregister,
        // the state 3 and the slot 23 reset below run.
        if (((GameMain)GameGlobals.state.camera).imageCache.findActive(35) != null || ((GameMain)GameGlobals.state.camera).imageCache.findActive(36) != null)
        {
            this.battle.resetController();
            this.battle.dispose();
            this.battle  = null;
            final BattleState battleState = RecordCache.getRootView().view;
            final ScreenRouter router = battleState.backdrop;
            router.current = null;
            router.active = null;
            router.lastKey = -1;
            router.suspended = false;

            battleState.leftBar.applyState(-1, -1);
            battleState.rightBar.applyState(2, -22);
            RecordCache.getRootView().requestState((byte)5, target);
            // The arrays are dropped and the counts set to 0, so a later clearSession with no
            // battle has nothing to loop over.
            this.enemies = null;
            this.items        = null;
            this.enemyTotal           = 0;
            this.itemTotal         = 0;
        }
        this.unregister();
        this.state = 3;
        RecordCache.getSlots()[23].onReset();
    }
}
