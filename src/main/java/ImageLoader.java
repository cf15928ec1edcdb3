/**
 * An image sprite filled from a SerialObject stream: it reads an ImageResource, takes its size,
 * applies the byte data that follows to its image, and keeps the resource in sprite.
 */
public final class ImageLoader extends ImageSprite
{
    public ImageResource sprite;

    public final void applyData(ImageResource resource, byte[] data)
    {
        this.setImageData(resource.data, data);

        this.data = null;
    }

    public final void loadState(SerialObject state)
    {
        ImageResource resource = (ImageResource) state.readValue((byte) 21, true);
        this.width = resource.width;
        this.height = resource.height;

        byte[] data = (byte[]) state.readValue((byte) 33, false);

        this.applyData(resource, data);
        this.sprite = resource;
    }
}
