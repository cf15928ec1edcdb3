/*
 * Base for image resources holding raw bytes and dimensions; subclasses supply the Image.
 */
import javax.microedition.lcdui.Image;

public abstract class ImageResource {
	public byte[] data = null;
	public short width;
	public short height;

	public void loadState(SerialObject state) {
	}

	public abstract Image getImage();
}
