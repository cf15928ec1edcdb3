/**
 * EntryBase subclass keyed by an int, adding a short index that starts at -1.
 */
public final class IndexedEntry extends EntryBase {
	public short index = -1;

	public IndexedEntry(int key) {
		super(key);
	}
}
