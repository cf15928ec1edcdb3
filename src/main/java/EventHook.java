/**
 * Base for hooks run from the camera's queue: onTick, onCommand and readState do nothing here for
 * subclasses to override, while register, unregister and isRegistered add, remove or test this
 * hook in that queue.
 */
public class EventHook
{
  public void onTick(int elapsedMs, int deltaMs)
  {
  }

  public void onCommand(int commandId, boolean apply, AnimatedSprite obj)
  {
  }

  public final void register()
  {
    GameGlobals.state.camera.queue.addChild(this);
  }

  public final void unregister()
  {
    GameGlobals.state.camera.queue.removeChild(this);
  }

  public final boolean isRegistered()
  {
    return GameGlobals.state.camera.queue.containsChild(this);
  }

  public void readState(SerialObject obj)
  {
  }
}
