/*
 * Keeps ConfigEntry records in a Vector ordered by ascending key: each insert appends the entry
 * and bubbles it into place, and lookup scans linearly.
 */
import java.util.Vector;

/**
 *  Vector записей, упорядоченный по возрастанию ключа.
 */
public final class SortedList{

	public Vector items;
	public int lastIndex = -1;
	
	public SortedList(int capacity){
		this.items = new Vector(0, 32); 
		this.items.ensureCapacity(capacity); 
	}

	public SortedList() {
		this(0);
	}

	
	/**
	 *  Добавляет запись, сохраняя сортировку по ключу.
	 */
	public final void addSorted(ConfigEntry entry){
		this.items.addElement(entry); 
		// Passes repeat until one makes no swap. Example: keys [2,5,9] plus 4 become [2,5,9,4],
		// then [2,5,4,9], then [2,4,5,9], and a third pass ends the loop. Equal keys are never
		// swapped, so a new entry lands after existing entries with the same key.
		for (int size = this.items.size(), swapped=1; swapped != 0;) {
			swapped = 0;
			for (int i=1; i<size; i++){
				ConfigEntry previous = (ConfigEntry)items.elementAt(i-1);
				ConfigEntry current = (ConfigEntry)items.elementAt(i);
				if (previous.key > current.key) {
					items.removeElementAt(i); 
					items.insertElementAt(current, i - 1); 
					swapped = 1;
				}
			}
		}
	}

	public final int indexOfId(int key) {
		if (!this.items.isEmpty())
			for (int index = 0;index<this.items.size(); ++index) {
				// Returns the first index whose key matches, or -1 if none does.
				if (((ConfigEntry)this.items.elementAt(index)).key == key) {
					return index;
				}
			}
		return -1;
	}
}
