public abstract class TimedTask extends Control
{
  private int           id;
  public  ResourceSlot  handle2;

  public TimedTask(int id)
  {
    this.id = id;
  }

  /**
   * Takes the handle only, while the owning scene loads; onEnter, called once the scene has set
   * the screen up, takes it again and lays the screen out.
   */
  public final void enter()
  {
    handle2 = RecordCache.getResources().resolveNode(this.id, (short)11, 0);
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
    setParent(null);
    if (this.handle2 != null)
    {
      RecordCache.releaseHandle(this.handle2);
      this.handle2 = null;
    }
    super.dispose();
  }
}
