import java.util.Vector;

/**
 *  Vector записей, упорядоченный по возрастанию ключа.
 */
public final class SortedList{

	public Vector items;
	public int lastIndex = -1;
	
	public SortedList(int i){
		// Starts empty and grows in steps of 32 elements.
		this.items = new Vector(0, 32); 
		this.items.ensureCapacity(i); 
	}

	public SortedList() {
		this(0);
	}

	
	/**
	 *  Добавляет запись, сохраняя сортировку по ключу.
	 */
	public final void addSorted(ConfigEntry entry){
		this.items.addElement(entry); 
		for (int size = this.items.size(), bubble=1; bubble != 0;) {
			bubble = 0;
			for (int firstItemIndex=1; firstItemIndex<size; firstItemIndex++){
				ConfigEntry item1ConfigEntry = (ConfigEntry)items.elementAt(firstItemIndex-1);
				ConfigEntry element2ConfigEntry = (ConfigEntry)items.elementAt(firstItemIndex);
				if (item1ConfigEntry.key > element2ConfigEntry.key) {
					// Remove then insert one step left swaps the neighbours in place.
					items.removeElementAt(firstItemIndex); 
					items.insertElementAt(element2ConfigEntry, firstItemIndex - 1); 
					bubble = 1;
				}
			}
		}
	}

	/**
	 * Linear scan returning the first matching position, or -1 when absent or the list is empty.
	 */
	public final int indexOfId(int key) {
		if (!this.items.isEmpty())
			for (int index = 0;index<this.items.size(); ++index) {
				if (((ConfigEntry)this.items.elementAt(index)).key == key) {
					return index;
				}
			}
		return -1;
	}
}
