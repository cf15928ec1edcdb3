/*
 * Keeps a hash table's buckets in a Vector sized to the table's capacity, with each bucket node a
 * ContentPanel made per key; setLabel looks a key up with the second flag set and appends text to
 * that panel's content.
 */
import java.util.Vector;

public final class CacheList extends HashTable {

	public Vector items = new Vector(0, 32);

	public CacheList(int size) {
		super(size);
		items.setSize(capacity);
		for (int i = 0; i < capacity; i++) {
			setBucket(null, i);
		}
	}

	public final void reset() {
		super.reset();
		// After the base reset the Vector is dropped, so getBucket and setBucket have nothing to
		// index until a new one is assigned.
		items = null;
	}

	public final void setLabel(int key, NullTermString value) {
		ContentPanel panel = (ContentPanel) lookup(key, true);
		panel.content.append(value);
	}

	public final EntryBase createNode(int key) {
		return new ContentPanel(key);
	}

	public final EntryBase getBucket(int index) {
		return (ContentPanel) items.elementAt(index);
	}

	public final void setBucket(EntryBase entry, int index) {
		items.setElementAt((ContentPanel) entry, index);
	}
}
