/**
 * Menu screen of kind 14 that keeps a grid Listener, reacts to key -22 by storing it and
 * rearranging its contents, and reads its icons from resource node 1081377. resetState detaches
 * the grid before the superclass reset and hands it the stored key afterwards.
 */
public final class ElementType14 extends MenuScreen4
{
  public Listener grid;
  private int pendingKey = 0;

  public ElementType14(int index)
  {
    super(index);
    startTimer(index, 0, 0);
  }

  public final int getKind()
  {
    return 14;
  }

  public final void resetState()
  {
    // grid is set to null before super.resetState runs, while the old reference is kept for the
    // calls on either side; grid must be set here or this throws.
    Listener oldGrid = this.grid;
    this.grid = null;
    oldGrid.moveToFront();
    super.resetState();
    oldGrid.isFeatureUnlocked(this.pendingKey);
  }

  public final boolean handleKey(int key)
  {
    boolean result = false;
    if (key == -22)
    {
      // Key -22 is kept for resetState, and because result is then true the || skips the
      // superclass handler for this key.
      this.pendingKey = key;
      arrangeContents();
      result = true;
      state2 = 3;
    }
    return result || super.handleKey(key);
  }

  public final void layoutAll()
  {
    super.layoutAll();
    this.grid.leftBar.applyState(-1, -1);
    RecordCache.bindPanel(panel, null);
    updateLayout();
  }

  public final void beginSwipe()
  {
    super.beginSwipe();
    panel.resetScroll();
  }

  public final TextLayout loadIcon(int index)
  {
    ResourceSlot slot = RecordCache.getResources().resolveNode(1081377, (short)11, 0);
    int valueIndex = 2;
    // Maps index to a value slot: 0 to 0, 7 to 20, 3 to 5, and 2 or any other index to the default
    // 2.
    switch (index)
    {
    case 0:
      valueIndex = 0;
      break;
    case 7:
      valueIndex = 20;
      break;
    case 2:
      valueIndex = 2;
      break;
    case 3:
      valueIndex = 5;
    }
    TextLayout icon = (TextLayout)slot.model.getValue(valueIndex);
    // The handle is released only after the value has been read from its model.
    RecordCache.releaseHandle(slot);
    return icon;
  }

  public final boolean hasExtraPanel()
  {
    return true;
  }

  public final short getTopMargin()
  {
    // 32 plus the header height, e.g. a header of 20 gives 52.
    return (short)(32 + header.height);
  }
}
