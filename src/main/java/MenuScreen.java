public final class MenuScreen extends ScrollPage
{
  /** Answer of each entry, in list order; the chosen one goes back to the script. */
  public ShortList ids = new ShortList();

  public MenuScreen(int id)
  {
    super(id);
    startTimer(id, 0, 0);
  }

  public final int getKind()
  {
    return 27;
  }

  public final void dismiss()
  {
    // The dismiss event goes out before the base dismiss, and slot 23 is reset after it.
    RecordCache.getRootView().requestState((byte)3, ids.values[lastIndex]);
    super.dismiss();
    RecordCache.getSlots()[23].onReset();
  }

  /**
   * A reused screen drops the entries and answers of its last use.
   */
  public final void prepare()
  {
    clearItems();
    ids.size = 0;
  }

  /**
   * Makes room for one more entry, then adds it with the given action code.
   */
  public final void addEntry(NullTermString text, int code)
  {
    menuList.setCount(menuList.count + 1);
    createItem(text, code);
  }

  public final void layoutAll()
  {
    super.layoutAll();
    // Slot 23 is released after each full layout.
    RecordCache.getSlots()[23].onRelease();
  }
}
