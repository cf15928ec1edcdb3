// Loads a single image resource through a loader action.
public class ImageHolder extends UpdatableComponent {
    public ImageResource image;
    public BaseAction loader;

    private ImageHolder(int kind, ResourceSource source, byte tag) {
        super(kind, source);
        this.loader = source.load(3, kind);
    }

    public final boolean isReady() {
        return this.image != null;
    }

    // Advances the pending load and reads the image once the loader is done.
    @Override
    public void reset() {
        // Does nothing once the image is read or when there is no loader.
        if (!this.isReady() && this.loader != null) {
            this.loader.reset();
            if (this.loader.isReady()) {
                ByteReader reader = this.loader.timer;
                // The reader is rewound so the image is read from the start of the loaded data.
                reader.pos = 0;
                this.image = GameGlobals.readImage(reader);
                // The loader is given back as soon as the image is read, so this runs only once.
                releaseLoader();
            }
        }
    }

    public void releaseLoader() {
        if (this.loader != null) {
            // Returns the loader to the source it came from before dropping it.
            this.loader.owner.release(this.loader);
            this.loader = null;
        }
    }

    public final void update() {
        releaseLoader();
        this.image = null;
    }

    // Always loads with kind 25.
    public ImageHolder(int kind, ResourceSource source) {
        this(25, source, (byte) 0);
    }
}
