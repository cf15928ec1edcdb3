/**
 * Countdown sprite that takes over the children of a sprite from a resource model, shows the time
 * as minute, tens and unit digits, and reveals bar children as time runs out. totalTime must be
 * set before layout, which reparents the children, picks a frame set and calls initTime. onTick
 * adds each delta to a per-second digit countdown and subtracts it from remaining, which drives
 * blinking and the bars. reset hands the children back to the source sprite and releases the
 * resource.
 */
public final class CountdownTimer extends Sprite {
    private ResourceSlot timerSource
	= RecordCache.getResources().resolveNode(294921, (short) 11,
								    0);
    private SpriteFrames frames;
    private WrappedText display;
    private int minutes;
    private int tensSeconds;
    private int unitSeconds;
    private int tickCounter;
    private int blinkCounter;
    private boolean blinkOn;
    public boolean finished;
    public int totalTime;
    public int remaining;
    private int lastLevel;
    private int level;
    private boolean expired;

    public final void layout() {
        SerialObject model = timerSource.model;
        Sprite source = (Sprite) model.getValue(0);
        setBounds(source.left, source.top, source.width, source.height);
        // getChild(0) is a different child after each move, so the loop ends once the source is
        // empty.
        while (source.countChildren() > 0)
            source.getChild(0).setParent(this);
        int frameSet = 11;
        PlayerState player = RecordCache.getRootView();
        if (player.getWord(player.cache.getIndexEntry
               ((short) 0, (short) 2003)) == 2)
            frameSet = 12;
        frames = (SpriteFrames) model.getValue(frameSet);
        AnimatedTile tile = (AnimatedTile) model.getValue(1);
        // The tile is set to its current frame index again so the new frame set shows at once.
        tile.frame = frames;
        tile.setFrame(tile.frameIndex);
        display = (WrappedText) model.getValue(10);
        initTime();
    }

    public final void reset() {
        Sprite source
	    = (Sprite) timerSource.model.getValue(0);
        while (countChildren() > 0)
            getChild(0).setParent(source);
        setParent((Sprite) null);
        finished = false;
        RecordCache.releaseHandle(timerSource);
        unregister();
    }

    public final void onTick(int time, int delta) {
        // The excess over 1000 is kept, so a delta of 1500 steps one second and leaves 500; a
        // delta above 2000 still steps only one second per tick.
        tickCounter += delta;
        if (tickCounter >= 1000) {
            tickCounter -= 1000;
            countdownSecond();
        }
        remaining -= delta;
        // Blink during the last eighth of the time.
        if (remaining < totalTime / 8) {
            blinkCounter += delta;
            if (blinkCounter >= 125) {
                blinkCounter -= 125;
                Widget first = getChild(1);
                Widget second = getChild(2);
                first.setVisible(blinkOn);
                second.setVisible(blinkOn);
                blinkOn = !blinkOn;
            }
        }
        // Level drops by at most one per tick. With totalTime 8000, remaining 6999 gives 6999 /
        // 1000 = 6, which is below 8 - 1, so level becomes 7 and child 8 shows.
        if (remaining / (totalTime / 8) < level - 1) {
            level--;
            if (level != lastLevel) {
                lastLevel = level;
                if (level > 0 && level < 9)
                    getChild(1 + level).setVisible(true);
            }
        }
    }

    public final boolean isExpired() {
        // True only after finish has run and the countdown has then reached zero, because finish
        // clears expired.
        return expired && finished;
    }

    public final void finish() {
        // Nothing changes while the root view is stopped.
        if (!RecordCache.getRootView().stopped) {
            finished = true;
            expired = false;
            register();
        }
    }

    public final void restart() {
        finished = false;
        getChild(1 + (level - 1)).setVisible(true);
        unregister();
    }

    public final void initTime() {
        level = 8;
        lastLevel = level;
        remaining = totalTime;
        finished = false;
        blinkCounter = 0;
        // Example: totalTime 754000 gives 754 seconds, 12 minutes, sec 34, tens 3 and unit 4.
        int seconds = totalTime / 1000;
        minutes = seconds / 60;
        int sec;
        if ((sec = seconds % 60) < 0)
            sec += 60;
        tensSeconds = sec / 10;
        int unit;
        // seconds % 10 equals sec % 10, so this is the unit digit of the seconds. Example: 125 s gives
        // 2:0 and 5.
        if ((unit = seconds % 10) < 0)

            unit += 10;
        unitSeconds = unit;
        display.setText(GameGlobals.formatKey(minutes,
							 tensSeconds,
							 unitSeconds),
				true);
        tickCounter = 0;
        // Children 1 to 8 start hidden; onTick and restart show them again.
        for (int bar = 1; bar <= 8; bar++)
            getChild(bar).setVisible(false);
    }

    public final void countdownSecond() {
        // Borrow rules: 1:00 becomes unit 9, tens 5 and minutes 0, that is 0:59; 0:10 becomes
        // 0:09; at 0:00 all digits stay at zero.
        unitSeconds--;
        if (unitSeconds < 0) {
            if (tensSeconds <= 0 && minutes <= 0)
                unitSeconds = 0;
            else
                unitSeconds = 9;
            tensSeconds--;
            if (tensSeconds < 0) {
                if (minutes > 0)
                    tensSeconds = 5;
                else
                    tensSeconds = 0;
                minutes--;
                if (minutes < 0)
                    minutes = 0;
            }
        }
        display.setText(GameGlobals.formatKey(minutes,
							 tensSeconds,
							 unitSeconds),
				true);
        // Reaching 0:00 stops ticks, which leaves children 1 and 2 shown instead of blinking, and
        // writes zeros to the display.
        if (unitSeconds <= 0 && tensSeconds <= 0 && minutes <= 0) {
            expired = true;
            unregister();
            getChild(1).setVisible(true);
            getChild(2).setVisible(true);
            display.setText(GameGlobals.formatKey(0, 0, 0),
				    true);
        }
    }
}
