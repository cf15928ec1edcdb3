/**
 * Holds one keyed name/value setting with its priority narrowed to a short and a loaded flag that
 * starts false; name and value are wrapped in new NullTermString objects built from the arguments.
 */
public final class ConfigEntry {
	public int key;
	public short priority;
	public boolean loaded;
	public NullTermString name;
	public NullTermString value;

	public ConfigEntry(int key, NullTermString name, NullTermString value, int priority) {
		this.key = key;
		this.priority = (short) priority;
		this.loaded = false;
		this.name = new NullTermString(name);
		this.value = new NullTermString(value);
	}
}
