/**
 * Hook that, while state is 17 and not yet running, adds up tick deltas until 3000 ms, then sets
 * the sound player's transition to 0, keeps the returned value, marks itself running and presses
 * key 0 on the stage. Once state leaves 17 it counts another 3000 ms before finish restores the
 * transition and unregisters; if it never ran, it unregisters at once.
 */
public final class ScoreTimer extends EventHook
{
  public int   state;
  public int   elapsed;
  public int   elapsedAfter;
  public boolean running;
  public int   frame;
  private int  savedPhase;
  public int[] scores = null;

  public ScoreTimer()
  {
    this.state = 0;
    this.scores = new int[13];
  }

  public final void onTick(int elapsedMs, int deltaMs)
  {
    // With state 17 and already running neither branch acts, so the hook idles until state
    // changes; elapsed is not reset after the trigger.
    if ((this.state == 17) && (!this.running))
    {
      this.elapsed += deltaMs;
      if (this.elapsed >= 3000)
      {
        this.savedPhase = ((GameMain)GameGlobals.state.camera).soundPlayer.setTransition(0);
        this.running = true;
        this.frame = 0;
        this.elapsedAfter = 0;
        GameGlobals.getStage().pressKey(0);
      }
    }
    else
    {
      if ((this.state != 17) && (!this.running))
      {
        unregister();
        return;
      }
      if (this.state != 17)
      {
        this.elapsedAfter += deltaMs;
        if (this.elapsedAfter >= 3000)
          finish();
      }
    }
  }

  public final void finish()
  {
    if (this.running)
    {
      TransitionState transition = ((GameMain)GameGlobals.state.camera).soundPlayer;
      // The saved value goes back only while the transition is still 0, so one changed elsewhere
      // meanwhile is left alone.
      if (transition.current == 0)
        this.savedPhase = transition.setTransition(this.savedPhase);
      this.running = false;
    }
    this.state = 0;
    unregister();
  }
}
