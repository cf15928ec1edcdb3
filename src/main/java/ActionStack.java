/**
 * Boot steps that GameMain.onTick takes off one by one: 2 (loading view), 4 (save store),
 * 7 (more-games mode), 8 (first screens) and 9 (done). top indexes the current step; dirty says
 * that the current step has started its work.
 */
public final class ActionStack {
    public int[] stack;
    public int top;
    public boolean dirty;

    public ActionStack() {
        // Bottom to top; the last one is the first step.
        this.stack = new int[]{9, 8, 7, 4, 2};
        this.top = this.stack.length - 1;
        this.dirty = false;
    }

    /**
     * Drops the current step and returns the one below it, which is now current.
     */
    public final int pop() {
        // top stops at 0, so once the last step (9) is current, further pops keep returning 9.
        if (this.top > 0) {
            this.top--;
        }
        // Cleared so the step that is now current starts its own work.
        this.dirty = false;
        return this.stack[this.top];
    }
}
