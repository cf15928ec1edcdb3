/**
 * Fixed-capacity FIFO of ints: push stores at tail and pop takes from head, both wrapping modulo
 * capacity, while count tracks live cells. Freed cells go back to -1, and pop on an empty queue
 * also returns -1, so a stored -1 looks the same as empty.
 */
public final class RingBuffer
{
  private int   capacity;
  private int   head;
  public int    count;
  private int   tail = -1;
  private int[] data = null;

  public RingBuffer(int capacity)
  {
    this.capacity = capacity;
    // tail starts one before slot 0, so the first push lands at 0: with capacity 4, (3 + 1) % 4 is
    // 0.
    this.tail = (capacity - 1);
    this.data = new int[capacity];
    for (int i = 0; i < this.data.length; i++)
      this.data[i] = -1;
  }

  public final boolean push(int value)
  {
    // A full queue refuses the value and leaves its contents unchanged.
    if (this.count == this.capacity)
      return false;
    this.count += 1;
    this.tail = ((this.tail + 1) % this.capacity);
    this.data[this.tail] = value;
    return true;
  }

  public final int pop()
  {
    if (this.count == 0)
      return -1;
    this.count -= 1;
    int value = this.data[this.head];
    this.data[this.head] = -1;
    this.head = ((this.head + 1) % this.capacity);
    return value;
  }

  public final void shuffle()
  {
    for (int i = 0; i < this.count; i++)
    {
      // Both cells of a swap are live ones, counted from the head.
      int a = (this.head + i) % this.capacity;
      // The partner is head plus a random offset from randomBelow(count - 1), wrapped like a; e.g.
      // head 6, capacity 8 and offset 3 give cell 1.
      int j = (this.head + GameGlobals.randomBelow(this.count - 1)) % this.capacity;
      int k = this.data[a];
      this.data[a] = this.data[j];
      this.data[j] = k;
    }
  }
}
