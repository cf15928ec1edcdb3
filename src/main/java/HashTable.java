public abstract class HashTable {
  private int count;
  public int capacity;
  
  /**
   * The bucket count is 1.25 times the slot count with integer division: 64 slots give 80, 3 give
   * 3. lookup needs a capacity of at least 1.
   */
  public HashTable(int slots) {
      this.capacity = slots * 100 / 80;
  }

  public void reset() {
      this.clearBuckets();
  }

  /**
   * Every chain node is unlinked before its bucket is emptied, and count is then reset.
   */
  public final void clearBuckets(){
    for (int i = 0; i < this.capacity; i++)
    {
        EntryBase n = this.getBucket(i);
        if ((n != null)) {
            while (n != null)
            {
                EntryBase nxt = n.next;
                n.next = null;
                n = nxt;
            }
            this.setBucket(null, i);
        }
    }
    this.count = 0;
  }

  /**
   * id must be non-negative, since Java's % keeps the sign of id. With ins true, a missing key is
   * appended at the chain tail and count grows; otherwise null comes back.
   */
  public final EntryBase lookup(int id, boolean ins){
    EntryBase n, prev;
    int slot;
    n = null;
    slot = id % this.capacity;
    prev = this.getBucket(slot);
    while (prev != null)
    {
        boolean cmp = (prev.key == id);
        if (cmp) {
            break;
        }
        n = prev;
        prev = prev.next;
    }
    if ((prev == null) && ins)
    {
        prev = this.createNode(id);
        if (n != null) {
            n.next = prev;
        } else {
            this.setBucket(prev, slot);
        }
        this.count++;
    }
    return prev;
  }

  public abstract EntryBase createNode(int key);

  public abstract EntryBase getBucket(int idx);

  public abstract void setBucket(EntryBase value, int idx);
}
