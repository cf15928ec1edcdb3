/**
 * Holds a byte array, its length and a capacity that starts at 32.
 */
public final class ByteBuilder {
    public byte[] data = null;
    public int length;
    public int capacity =  32;
}
