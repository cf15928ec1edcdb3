/**
 * Adds an optional countdown to the option menu. `setPendingIndex` creates the timer when
 * `totalTime` is positive and stores a fallback index. While the menu is open (state2 2), an
 * expired timer closes it and sets `pending`. `stopMusic` then requests the fallback index instead
 * of the cost under the cursor. The timer is attached in `layoutAll`, shown and placed in
 * `beginSwipe`, and dropped in `arrangeContents` and `onExit`.
 */
public class ChoiceScreen extends MenuScreen3
{
    public CountdownTimer timer;
    public boolean selected;
    private short pendingIndex;
    private boolean pending;
    
    public ChoiceScreen(final int type) {
        super(type);
        this.pendingIndex = -1;
        this.startTimer(type, 0, 0);
    }
    
    public final boolean isEnabled() {
        // The base screen must be enabled and selected must also be set; resetState clears
        // selected.
        return super.isEnabled() && this.selected;
    }
    
    public final void startClose() {
        super.startClose();
    }
    
    public void onTick(final int time, final int delta) {
        if (this.state2 == 2) {
            // Expiry closes the menu the same way cancelMenu does, but it marks pending so that
            // stopMusic uses pendingIndex.
            if (this.timer != null && this.timer.isExpired()) {
                this.pending = true;
                this.clearOptions();
                this.arrangeContents();
                this.state2 = 3;
            }
            // The timer follows the hud flag: it is restarted when the hud is shown and finished
            // when the hud is hidden.
            if (this.timer != null && RecordCache.getRootView().view.hud && this.timer.finished) {
                this.timer.restart();
            }
            if (this.timer != null && !RecordCache.getRootView().view.hud && !this.timer.finished) {
                this.timer.finish();
            }
        }
        super.onTick(time, delta);
    }
    
    public void onExit() {
        this.unregister();
        if (this.timer != null) {
            this.timer.setParent(null);
            this.timer.reset();
            this.timer = null;
        }
        super.onExit();
    }
    
    public final void resetState() {
        this.pending = false;
        this.selected = false;
        this.pendingIndex = -1;
        super.resetState();
    }
    
    public int getKind() {
        return 10;
    }
    
    public void arrangeContents() {
        super.arrangeContents();
        // Closing drops the timer, so a new one must come from setPendingIndex before the next
        // countdown.
        if (this.timer != null) {
            this.timer.restart();
            this.timer.setVisible(false);
            this.timer.reset();
            this.timer = null;
        }
    }
    
    public void beginSwipe() {
        super.beginSwipe();
        if (this.timer != null && !this.timer.visible) {
            this.timer.setVisible(true);
            // The timer is centred in a 111-wide column starting at x 98; a width of 31 gives x 98
            // + 40 = 138. Its top sits above the frame list, offset by the cursor tile.
            final short top = (short)(this.getCursorTile().getOffsetY(1) + (this.frameList.top - this.timer.height));
            this.timer.setPosition((short)(98 + (111 - this.timer.width) / 2), top);
            this.timer.finish();
        }
    }
    
    public void layoutAll() {
        super.layoutAll();
        if (this.timer != null) {
            this.timer.layout();
            this.timer.setParent(this);
            this.timer.setVisible(false);
        }
        RecordCache.getSlots()[23].onRelease();
    }
    
    public void stopMusic() {
        final short index;
        // pending is set only by timer expiry; a manual pick or cancel still sends the cost at the
        // cursor.
        if (this.pending && this.pendingIndex != -1) {
            index = this.pendingIndex;
        }
        else {
            index = this.optionCosts[this.cursor];
        }
        RecordCache.getRootView().requestState((byte)3, index);
        RecordCache.getSlots()[23].onReset();
    }
    
    public final void setPendingIndex(final int totalTime, final short pendingIndex) {
        // A totalTime of zero or less creates no timer, but pendingIndex is still stored.
        if (totalTime > 0) {
            this.timer = new CountdownTimer();
            this.timer.totalTime = totalTime;
        }
        this.pendingIndex = pendingIndex;
    }
}
