/**
 * Per-tick hook that, while active and not paused, counts timer down by each tick's delta and,
 * when it drops below zero, dispatches to the camera's child widget an event carrying
 * pattern[index][step], alternating code -119 and -121, with a new timer drawn from
 * randomBelowShort.
 */
public final class BlinkEffect extends EventHook
{
  public int[][] pattern = null;
  public int[]   durations = null;
  public int     index;
  public boolean active;
  public boolean paused;
  private boolean toggle;
  public int     timer;
  public int     step;

  public BlinkEffect()
  {
    // index starts at -1, so pattern[index] throws unless a valid row is set before the effect is
    // made active.
    this.index = -1;
    this.pattern = new int[2][1];
    this.durations = new int[1];
    this.durations[0] = 5;
  }

  public final void onTick(int elapsedMs, int deltaMs)
  {
    if ((this.active) && (!this.paused))
    {
      this.timer -= deltaMs;
      if (this.timer < 0)
      {
        Widget target = ((GameMain)GameGlobals.state.camera).child;
        int eventType = this.pattern[this.index][this.step];
        // toggle starts false, so -119 goes out first; the next expiry sends -121 for the same
        // step and only then advances step.
        if (this.toggle)
        {
          target.dispatchEvent(target, -121, eventType);
          this.toggle = false;
          this.step += 1;
        }
        else
        {
          target.dispatchEvent(target, -119, eventType);
          this.toggle = true;
        }
        this.timer = GameGlobals.randomBelowShort((short)1);
        // For row 0, step is pulled back to 0 after each advance, so that row keeps repeating its
        // first entry.
        if (this.step > 0)
          if (this.index == 0)
            this.step = 0;
      }
    }
  }
}
