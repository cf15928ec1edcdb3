/**
 * Image strip shown under a picture overlay. It is decoded from the payload that the picture's
 * PacketDecoder read, so it needs no loader of its own.
 */
public final class Board extends UpdatableComponent {
    public ImageResource image;
    private byte[] data;

    public Board(byte[] data, ResourceSource source) {
        super(0, source);
        this.data = data;
        this.image = null;
    }

    public final boolean isReady() {
        return this.image != null;
    }

    /**
     * Decodes the image once; later calls return at once.
     */
    public final void reset() {
        // update nulls data, so a board dropped by update stays empty until it is made again.
        if (isReady() || this.data == null) {
            return;
        }
        ByteReader reader = new ByteReader();
        reader.buffer = this.data;
        reader.pos = 0;
        this.image = GameGlobals.readImage(reader);
    }

    /** Drops the image and the payload. */
    public final void update() {
        // Dropping data as well stops a later reset from decoding the image again.
        this.data = null;
        this.image = null;
    }
}
