import java.util.Vector;

/**
 * HashTable mapping int keys to short values, whose bucket chains of IndexedEntry nodes live in a
 * Vector with one slot per bucket, reached through the overridden getBucket, setBucket and
 * createNode.
 */
public final class SparseTable extends HashTable
{
  private Vector slots = new Vector(0, 32);

  public SparseTable(int size)
  {
    super(size);
    // setSize gives the Vector capacity null slots, so setElementAt can address every bucket
    // index.
    this.slots.setSize(this.capacity);
    for (int i = 0; i < this.capacity; i++)
      setBucket(null, i);
  }

  public final void reset()
  {
    super.reset();
    // With the Vector gone, any later bucket access throws.
    this.slots = null;
  }

  public final short getShort(int key)
  {
    // A missing key gives -1, the same as a stored -1.
    short value = -1;
    IndexedEntry entry = (IndexedEntry)lookup(key, false);
    if (entry != null)
      value = entry.index;
    return value;
  }

  public final void setShort(int key, short value)
  {
    IndexedEntry entry = (IndexedEntry)lookup(key, true);
    // Unlike getShort, the entry is used without a null check, so lookup with true must return
    // one.
    entry.index = value;
  }

  /**
   * Writes every entry as its key then its short value, buckets in index order and each chain from
   * its head, and returns how many were written.
   */
  public final int forEachEntry(ByteWriter stream)
  {
    int count = 0;
    for (int i = 0; i < this.capacity; i++)
    {
      IndexedEntry entry = (IndexedEntry)this.slots.elementAt(i);
      while (entry != null)
      {
        int key = entry.key;
        short value = entry.index;
        stream.writeInt(key);
        stream.writeShort(value);
        count++;
        entry = (IndexedEntry)entry.next;
      }
    }
    return count;
  }

  public final EntryBase createNode(int key)
  {
    return new IndexedEntry(key);
  }

  public final EntryBase getBucket(int index)
  {
    return (IndexedEntry)this.slots.elementAt(index);
  }

  public final void setBucket(EntryBase node, int index)
  {
    this.slots.setElementAt((IndexedEntry)node, index);
  }
}
