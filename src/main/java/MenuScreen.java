public final class MenuScreen extends ScrollPage
{
  public MenuScreen(int index)
  {
    super(index);
    startTimer(index, 0, 0);
  }

  public final int getKind()
  {
    return 27;
  }

  public final void dismiss()
  {
    // The dismiss event goes out before the base dismiss, and slot 23 is reset after it.
    RecordCache.getRootView().requestState((byte)3, screenId);
    super.dismiss();
    RecordCache.getSlots()[23].onReset();
  }

  public final void layoutAll()
  {
    super.layoutAll();
    // Slot 23 is released after each full layout.
    RecordCache.getSlots()[23].onRelease();
  }
}
