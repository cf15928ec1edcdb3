/**
 * Shows a cursor sliding along a track between two animated side panes, one fixed step per
 * advance, for a level's stepCount steps. The constructor builds the scene from a resource model,
 * and start must run before advance, because advance reads level and resets the timer. Each
 * advance sets a pending state, writes five cursor keyframes into offsets, hands buffer to the
 * SpanList timer and registers the scene. onTick then waits until the timer reaches 750 before
 * showing the start frame again and dropping out of updates. state, step and timer are shared by
 * these methods.
 */
public final class ParticleScene extends Sprite {
    public SpanList timer;
    private ShapeAnimator buffer;
    public Kit level;
    private short state = 0;
    public boolean finished;
    public int step;
    public AnimatedMenu leftPane;
    private AnimatedMenu rightPane;
    private Sprite track;
    private BorderedSprite cursor;
    private ImageResource startFrame;
    private ImageResource moveFrame;
    private ImageResource endFrame;
    private short[] offsets;

    public ParticleScene(ResourceSlot resource) {
        SerialObject model = resource.model;
        Widget origin = (Sprite) model.getValue(3);
        setBounds(origin.left, origin.top, origin.width, origin.height);
        Widget border = (BorderedSprite) model.getValue(8);
        track = (Sprite) model.getValue(9);
        startFrame = (ImageResource) model.getValue(4);
        moveFrame = (ImageResource) model.getValue(5);
        endFrame = (ImageResource) model.getValue(6);
        cursor = (BorderedSprite) model.getValue(7);
        leftPane = new AnimatedMenu(37, 32, resource);
        rightPane = new AnimatedMenu(37, 32, resource);
        timer = new SpanList();
        buffer = new ShapeAnimator();
        AnimatedSprite anim = buffer;
        int slot = anim.slot;
        anim.attach(cursor, slot);
        // This array is the animator's sample table, so the cursor keyframes written by advance
        // become buffer's motion.
        offsets = RecordCache.newSectionIndex((short)5);
        offsets[5] = 1;
        buffer.samples = offsets;
        anim.attach(anim.owner, 1);
        border.setParent(track);
        cursor.setParent(track);
        track.setParent(this);
    }

    public final void start(Sprite parent, Kit kit) {
        level = kit;
        leftPane.begin(level.typeB);
        rightPane.begin(level.typeA);
        // Centres both panes vertically: a scene 100 high and a pane 32 high give y = 34. The
        // right pane sits 37 in from the right edge, the width passed to its constructor.
        short y = (short)((height - leftPane.height) / 2);
        leftPane.setPosition((short)0, y);
        rightPane.setPosition((short)(width - 37), y);
        rightPane.setParent(this);
        leftPane.setParent(this);
        leftPane.playHurt();
        rightPane.playHurt();
        finished = false;
        state = 0;
        cursor.setTarget(startFrame);
        cursor.setPosition((short)0, (short)0);
        step = 0;
        setParent(parent);
        // The scene is ticked only after an advance registers it.
        unregister();
        resetTimer();
    }

    public final void dispose() {
        if (leftPane != null) {
            leftPane.dispose();
            leftPane = null;
        }
        if (rightPane != null) {
            rightPane.dispose();
            rightPane = null;
        }
        if (cursor != null) {
            cursor.setParent(null);
            cursor = null;
        }
        if (track != null) {
            track.setParent(null);
            if (track.countChildren() > 0) {
                track.getChild(0).setParent(null);
            }
            track = null;
        }
        // offsets and buffer are cleared only while a timer exists, after the timer has dropped
        // its items.
        if (timer != null) {
            timer.removeAll();
            if (offsets != null) {
                offsets = null;
            }
            if (buffer != null) {
                buffer = null;
            }
            timer.unregister();
            timer = null;
        }
        setParent(null);
        unregister();
    }

    public final void advance(int amount, short value) {
        resetTimer();
        int range;
        // unit is the pixel width of one step: a free range of 100 over 4 steps gives 25.
        int unit = (range = track.width - cursor.width) / level.stepCount;
        step += amount;
        if (step < 0) {
            amount -= -step * unit;
            step = 0;
            leftPane.playAttack();
            state = 1;
        } else if (step >= level.stepCount) {
            step = 0;
            finished = true;
            leftPane.playCharge();
            rightPane.playCharge();
            RecordCache.getRootView().session.battle.setSpeed(value);
            state = 2;
        } else if (amount > 0) {
            AnimatedMenu right;
            if ((right = rightPane).animator.isRegistered()) {
                right.animator.offset = 0;
            }
            right.animator.removeAll();
            // The right pane is moved onto the battle layer at the same absolute position, and the
            // previous parent is kept in target. It then gets a hop: up 21, up 10 more, down 10,
            // then back to its start, keyed from 0 to 400.
            short absLeft = right.getAbsoluteLeft();
            short absTop = right.getAbsoluteTop();
            right.target = right.parent;
            right.setParent(RecordCache.getRootView().session.battle.primaryLayer);
            right.setPosition(absLeft, absTop);
            int[] pos;
            (pos = new int[2])[0] = right.left;
            pos[1] = right.top;
            GameGlobals.packCodeBits(0, 0, pos, right.palette);
            pos[1] -= 21;
            GameGlobals.packCodeBits(1, 80, pos, right.palette);
            pos[1] -= 10;
            GameGlobals.packCodeBits(2, 160, pos, right.palette);
            pos[1] += 10;
            GameGlobals.packCodeBits(3, 240, pos, right.palette);
            pos[1] = right.top;
            GameGlobals.packCodeBits(4, 320, pos, right.palette);
            GameGlobals.packCodeBits(5, 400, pos, right.palette);
            right.animator.addItem(right.background, 400);
            right.animator.register();
            right.register();
            state = 2;
        } else {
            leftPane.playAttack();
            state = 1;
        }
        int scaledAmount, scaledSpan, scaledRange;
        // pixel distance of this move: the share of the step count covered, applied to the free range
        int shift = -(-(int)(((long)(int)((long)((int)(((long)(scaledAmount = amount * 100 << 2) << 2) / (scaledSpan = level.stepCount << 2)) >> 2 << 2) * (scaledRange = range << 2) >> 2) << 2) / 400L) >> 2 << 2) >> 2;
        if (state == 2) {
            cursor.setTarget(endFrame);
        } else if (state == 1) {
            cursor.setTarget(moveFrame);
        }
        short cursorLeft = cursor.left;
        int dir;
        // Backward moves (state 1) ease with a negative sign and all other moves with a positive
        // one.
        if (state == 1) {
            dir = -1;
        } else {
            dir = 1;
        }
        int sign = dir;
        int target = cursorLeft + shift;
        int maxPos = track.width - cursor.width;
        if (target < 0) {
            target = 0;
        } else if (target > maxPos) {
            target = maxPos;
        }
        int diff;
        int dist = diff = cursorLeft - target;
        if (diff < 0) {
            dist = -diff;
        }
        int[] pos;
        (pos = new int[2])[0] = cursorLeft;
        pos[1] = 0;
        GameGlobals.packCodeBits(0, 0, pos, offsets);
        // The keyframes close half the remaining gap each time: from 50 toward 25, the steps are
        // 38 at time 250, then 32 at 500, then 25 at 750.
        int mid = cursorLeft + dist * sign / 2;
        pos[0] = mid;
        int diff2;
        int dist2 = diff2 = mid - target;
        if (diff2 < 0) {
            dist2 = -diff2;
        }
        GameGlobals.packCodeBits(1, 250, pos, offsets);
        pos[0] = mid + dist2 * sign / 2;
        GameGlobals.packCodeBits(2, 500, pos, offsets);
        pos[0] = target;
        GameGlobals.packCodeBits(3, 750, pos, offsets);
        // reaching the end of the track snaps the cursor back to the start
        if (pos[0] >= maxPos) {
            pos[0] = 0;
        }
        // A second key at 750 holds the final position, which becomes 0 once the target reaches
        // maxPos.
        GameGlobals.packCodeBits(4, 750, pos, offsets);
        timer.addItem(buffer, 750);
        timer.register();
        register();
    }

    public final void onTick(int tick, int delta) {
        if (state != 0) {
            // While a move is pending, it finishes only after the timer is running and has reached
            // the last key time, 750.
            if (!timer.isRegistered() || timer.offset < 750) {
                return;
            }
            state = 0;
        }
        cursor.setTarget(startFrame);
        resetTimer();
        unregister();
    }

    public final void reset() {
        unregister();
        cursor.setPosition((short)0, (short)0);
        resetTimer();
        step = 0;
        cursor.setTarget(startFrame);
    }

    /**
     * Removing the items, unregistering and zeroing offset leaves the timer ready for the next
     * advance to fill and restart.
     */
    private void resetTimer() {
        timer.removeAll();
        timer.unregister();
        timer.offset = 0;
    }
}
