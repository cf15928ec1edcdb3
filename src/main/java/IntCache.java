/**
 * Holds a 192-slot int array with a size counter that starts at zero.
 */
public final class IntCache
{
  public int[] values;
  public int   size;
  public int   capacity;

  public IntCache()
  {
    this.values = null;
    this.capacity = 192;
    this.values = new int[this.capacity];
  }
}
