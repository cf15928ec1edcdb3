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
            BaseAction loaderSnap = this.loader;
            loaderSnap.reset();
            if (loaderSnap.isReady()) {
                BaseAction loaderSnap2 = this.loader;
                ByteReader timer = loaderSnap2.timer;
                ByteReader timerCopy = timer;
                ByteReader timerCopy2 = timer;
                // The reader is rewound so the image is read from the start of the loaded data.
                timer.pos = 0;
                this.image = GameGlobals.readImage(loaderSnap2.timer);
                // The loader is given back as soon as the image is read, so this runs only once.
                releaseLoader();
            }
        }
    }

    public void releaseLoader() {
        if (this.loader != null) {
            BaseAction loaderSnap;
            // Returns the loader to the source it came from before dropping it.
            if ((loaderSnap = this.loader) != null) {
                loaderSnap.owner.release(loaderSnap);
            }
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
