/**
 * Base of the byte sources: one byte and one big-endian int at a time.
 */
public abstract class BaseHandler {
	public abstract byte readByte();

	/**
	 * Four bytes, most significant first.
	 */
	public abstract int readInt();
}
