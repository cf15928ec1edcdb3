/**
 * Chain node of a HashTable bucket.
 */
public abstract class EntryBase {
	public int key;
	/**
	 * Next entry in the same bucket; null ends the chain.
	 */
	public EntryBase next;

	public EntryBase(int key) {
		this.key = key;
	}
}
