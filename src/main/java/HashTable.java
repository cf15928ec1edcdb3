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
        EntryBase node = this.getBucket(i);
        if (node != null) {
            while (node != null)
            {
                EntryBase next = node.next;
                node.next = null;
                node = next;
            }
            this.setBucket(null, i);
        }
    }
    this.count = 0;
  }

  /**
   * id must be non-negative, since Java's % keeps the sign of id. With insert true, a missing key is
   * appended at the chain tail and count grows; otherwise null comes back.
   */
  public final EntryBase lookup(int id, boolean insert){
    EntryBase last, node;
    int slot;
    last = null;
    slot = id % this.capacity;
    node = this.getBucket(slot);
    while (node != null)
    {
        if (node.key == id) {
            break;
        }
        last = node;
        node = node.next;
    }
    if ((node == null) && insert)
    {
        node = this.createNode(id);
        if (last != null) {
            last.next = node;
        } else {
            this.setBucket(node, slot);
        }
        this.count++;
    }
    return node;
  }

  public abstract EntryBase createNode(int key);

  public abstract EntryBase getBucket(int idx);

  public abstract void setBucket(EntryBase value, int idx);
}
