public abstract class TimedTask extends Control
{
  private int           id;
  public  ResourceSlot  handle2;

  public TimedTask(int id)
  {
    this.id = id;
  }

  public void onEnter()
  {
    super.onEnter();
    // The handle is acquired on enter and released in dispose, which sets it to null so a second
    // dispose does nothing.
    handle2 = RecordCache.getResources().resolveNode(this.id, (short)11, 0);
  }

  public boolean isEnabled()
  {
    return GameGlobals.isHandleValid(this.handle2);
  }

  public void dispose()
  {
    setParent((Sprite)null);
    if (this.handle2 != null)
    {
      RecordCache.releaseHandle(this.handle2);
      this.handle2 = null;
    }
    super.dispose();
  }
}
