/**
 * Lazily loads an image and a byte payload from one resource of type 8: the constructor requests
 * it, reset parses it once it is ready, and update drops everything.
 */
public final class PacketDecoder extends UpdatableComponent {
    private int channel;

    public ImageResource result;

    public byte[] payload;

    /**
     * Held only until reset has read both parts; releaseReader then returns it to its owner and
     * nulls it.
     */
    private BaseAction reader;

    /**
     * Initialize this PacketDecoder with the given field values.
     */
    public PacketDecoder(int id, int channel, ResourceSource source) {
        super(id, source);
        this.payload = null;
        this.channel = channel;
        this.reader = source.load(8, id);
    }

    /** Test if the image and the payload are loaded. */
    public final boolean isReady() {
        return result != null && payload != null;
    }

    public final void reset() {
        // Returns early once loaded, after update, or while the resource is not ready yet, so
        // callers can repeat reset until isReady.
        if (isReady()) return;
        if (reader == null) return;

        reader.reset();
        if (!reader.isReady()) return;

        ByteReader rd = reader.timer;
        rd.pos = 0;
        // The resource starts with a section count followed by that many offsets.
        int[] offsets = new int[RecordCache.readInt(rd)];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = RecordCache.readInt(rd);
        }

        int imageSection = -1;
        int dataSection = 1;

        // With exactly five sections, channel 0 pairs alpha section 3 with data section 1 and
        // other channels pair 4 with 2; any other count reads the image from section 0 without
        // alpha and the data from section 1.
        if (offsets.length == 5) {
            if (channel == 0) {
                imageSection = 3;
                dataSection = 1;
            } else {
                imageSection = 4;
                dataSection = 2;
            }
        }

        if (imageSection == -1) {
            rd.pos = offsets[0];
            result = GameGlobals.readImage(rd);
        } else {
            rd.pos = offsets[imageSection];
            // Each section read here is a length followed by that many bytes.
            byte[] alpha = new byte[RecordCache.readInt(rd)];
            rd.transfer(alpha, alpha.length);
            rd.pos = offsets[0];
            result = GameGlobals.readImageWithAlpha(rd, alpha);
        }

        rd.pos = offsets[dataSection];
        byte[] data = new byte[RecordCache.readInt(rd)];
        rd.transfer(data, data.length);
        payload = data;
        releaseReader();
    }

    /** Release the reader resource. */
    private void releaseReader() {
        if (reader == null) {
            return;
        }
        reader.owner.release(reader);
        reader = null;
    }

    /** Release the reader and clear the loaded data. */
    public final void update() {
        releaseReader();
        payload = null;
        result = null;
    }
}
