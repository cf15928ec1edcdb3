/**
 * SpriteData - a plain data container class
 */
public final class SpriteData {

	/**
	 * Plain public fields with no logic; every array starts null, so readers must check before
	 * indexing.
	 */
	public int frameCount;

	public byte[] pixelData = null;
	public NullTermString names[] = null;
	public ImageSprite[] images = null;
	public short[] xs = null;
	public short[] ys = null;
	public int[] widths = null;
	public ImageSprite[][] imageGrid = null;
	public NullTermString[][] nameGrid = null;

	public NullTermString[][] altGrid = null;
}
