import javax.microedition.lcdui.Image;

public class ImageSprite extends ImageResource {

	public Image image;

	public ImageSprite() {

	}

	public ImageSprite(NullTermString resource) {
		String res = new String(RecordCache.toJavaString(resource));
		if (res.charAt(0) != '/')
			res = '/' + res;

		try {
			image = Image.createImage(res);
		} catch (Exception ex) {
		
		}

		if (image != null) {
			width = (short) image.getWidth();
			height = (short) image.getHeight();
		}
	}

	// Rebuilds the encoded image bytes from the stored record
	public void loadState(SerialObject state) {
		int len = state.reader.readInt();
		short paletteEntries = state.readShort();
		short alphasize = state.readShort();
		boolean hasAlpha = (state.reader.readByte() != 0);

		int hdrlen = 33;
		int palsize = paletteEntries * 3;
		byte[] buf;
		int ofs;

		if (paletteEntries > 0) {
			palsize += 12;
			hdrlen = palsize + 33;
		}

		if (alphasize > 0) {
			len = len - (4 + alphasize);
			hdrlen += 12 + alphasize;
		}

		buf = new byte[hdrlen + (len + 4 - 21 + 12 + 4)];

		ofs = GameGlobals.writeStringUtf16("\u8950\u4E47\u0D0A\u1A0A\u0000\r\u4948\u4452", buf, 0);
		state.reader.readBytes(buf, ofs, 8 + 4 + 4 + 1);
		ofs += 8 + 4 + 4 + 1;

		ofs += palsize;

		if (alphasize > 0) {
			buf[ofs++] = 0;
			buf[ofs++] = 0;
			buf[ofs++] = (byte) (alphasize >>> 8);
			buf[ofs++] = (byte) (alphasize);
			ofs = GameGlobals.writeStringUtf16("\u7452\u4E53", buf, ofs);
			state.reader.readBytes(buf, ofs, alphasize + 4);
			ofs += alphasize + 4;
		}

		state.reader.readBytes(buf, ofs, 4);
		ofs = GameGlobals.writeStringUtf16("\u4944\u4154", buf, ofs + 4);
		state.reader.readBytes(buf, ofs, len - 21);
		ofs += len - 21;
		ofs = GameGlobals.writeStringUtf16("\u0000\u0000\u4945\u4E44\uAE42\u6082", buf, ofs);

		byte[] palette;
		palette = (byte[]) state.readValue((byte) 33, false);
		setImageData(buf, palette);
		data = hasAlpha ? buf : null;
	}

	public final Image getImage() {
		return image;
	}

	public final void setImageData(byte[] imageData, byte[] paletteData) {
		int ofs;
		if (paletteData != null) {
			int length = paletteData.length - 4;
			ofs = 33;
			imageData[ofs++] = 0;
			imageData[ofs++] = 0;
			imageData[ofs++] = (byte) (length >>> 8);
			imageData[ofs++] = (byte) (length);
			GameGlobals.writeStringUtf16("\u504C\u5445", imageData, ofs);
			System.arraycopy(paletteData, 0, imageData, 41, paletteData.length);
		}
		Image img = Image.createImage(imageData, 0, imageData.length);
		width = (short) img.getWidth();
		height = (short) img.getHeight();
		image = img;
	}

}
