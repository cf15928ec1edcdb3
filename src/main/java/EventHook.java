/**
 * Hooks do nothing by default; subclasses override the callbacks. Registration adds or removes the
 * hook from the main hook list.
 */
public class EventHook
{
  public void onTick(int elapsedMs, int deltaMs)
  {
  }

  public void onCommand(int commandId, boolean code, AnimatedSprite obj)
  {
  }

  public final void register()
  {
    GameCore.state.main.hooks.add(this);
  }

  public final void unregister()
  {
    GameCore.state.main.hooks.remove(this);
  }

  public final boolean isRegistered()
  {
    return GameCore.state.main.hooks.contains(this);
  }

  public void readState(SerialObject obj)
  {
  }
}
