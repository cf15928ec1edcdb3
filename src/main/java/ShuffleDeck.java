/**
 * Fills order with 0 through count, count + 1 entries, then shuffles in place from the end,
 * swapping each position j - 1 with index randomBelow(j - 1); size is left at 0.
 */
public final class ShuffleDeck
{
  public int   size;
  public int[] order = null;
  private int  cursor;

  public ShuffleDeck(int count)
  {
    this.order = new int[count + 1];
    for (int i = 0; i <= count; i++)
    {
      this.order[this.cursor] = i;
      this.cursor += 1;
    }
    for (int j = this.cursor; j >= 2; j--)
    {
      int k = GameGlobals.randomBelow(j - 1);
      int m = this.order[(j - 1)];
      this.order[(j - 1)] = this.order[k];
      this.order[k] = m;
    }
  }
}
