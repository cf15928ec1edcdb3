import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen surface: draws through the lcdui Graphics that GameCanvas.paint hands over, always
 * inside the current clip rectangle.
 */
public final class ClipRenderer extends Sprite2 {
	public Graphics graphics;

	public ClipRenderer(int[] size) {
		super(size);
	}

	/**
	 * Only records the clip; graphics may not be set yet.
	 */
	public final void setClipRect(short x, short y, short width, short height) {
		setClip(x, y, width, height);
	}

	/**
	 * Fills a rectangle, given in local coordinates, with the colour r, g, b.
	 */
	public final void drawFrame(short x, short y, short width, short height, int r, int g, int b) {
		Graphics gr = graphics;
		// The clip is set again on every call, since the Graphics may have been clipped elsewhere.
		gr.setClip(clipX, clipY, clipWidth, clipHeight);
		gr.setColor(r, g, b);
		// offsetX and offsetY turn local coordinates into screen ones.
		gr.fillRect(x + offsetX, y + offsetY, width, height);
	}

	/**
	 * Fills the whole surface with the colour rgb[0], rgb[1], rgb[2].
	 */
	public final void applyBounds(short[] rgb) {
		Graphics gr = graphics;
		// Uses the whole surface bounds, not the current clip.
		gr.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
		gr.setColor(rgb[0], rgb[1], rgb[2]);
		gr.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	/**
	 * Draws a part of the sheet at screen position x, y. Bits 16-18 of transform are the lcdui
	 * Sprite transform; width and height are the size on screen, so the source part is turned for
	 * transforms 4 to 7.
	 */
	public final void paintFrame(ImageResource sheet, int x, int y, int srcX, int srcY, int width, int height, int transform) {
		Image image = sheet.getImage();
		if (image == null)
			return;
		// Example: transform 0x50000 gives 5.
		int tr = (transform >> 16) & 7;
		Graphics gr = graphics;
		gr.setClip(clipX, clipY, clipWidth, clipHeight);
		// Transforms 4 to 7 swap the axes, so a part 20 wide and 10 high on screen is read 10 wide
		// and 20 high from the sheet.
		gr.drawRegion(image, srcX, srcY, tr >= 4 ? height : width, tr >= 4 ? width : height, tr, x, y,
				Graphics.TOP | Graphics.LEFT);
	}
}
