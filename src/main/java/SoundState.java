/**
 * Holds sound and playlist state. setMode accepts a non-zero mode only when the MG_PRODUCTS
 * property is non-empty and not "NULL", and the "moregames" resource parses into at least one
 * entry. Before the check it loads the "hdr" text index, selects language 0 and loads resource 12,
 * and afterwards clears the page cache.
 */
public final class SoundState
{
    public int mode;
    public boolean enabled;
    public NullTermString pendingName;
    public boolean loaded;
    public NullTermString playlist;
    public NullTermString buffer;
    public int currentIndex;
    public int queued;

    public SoundState()
    {
        mode = 0;
        pendingName = new NullTermString('\0');
        playlist = new NullTermString('\0');
        buffer = new NullTermString('\0');
    }

    public final boolean isActive()
    {
        // Only modes 2 and 3 count as active.
        return mode == 2 || mode == 3;
    }

    public final void setMode(int newMode)
    {
        // Only proceed for non-zero modes
        if(newMode == 0)
        {
            return;
        }

        // Read the MG_PRODUCTS property
        NullTermString products = new NullTermString(
            RecordCache.getAppProperty(RecordCache.stringToBytes("MG_PRODUCTS")));
        boolean hasProducts = (RecordCache.cStringLength(products.bytes) > 0) &&
                              !products.contentEquals(RecordCache.stringToBytes("NULL"));

        if(hasProducts)
        {
            // Load the header resource
            RecordCache.loadTextIndex(GameGlobals.readResource(
                RecordCache.toJavaString(RecordCache.stringToBytes("hdr"))));

            GameGlobals.selectLanguage(0);
            RecordCache.loadResource(12);

            // Load the "moregames" resource and check that it has entries
            MoreGamesLoader loader = new MoreGamesLoader();
            loader.load(GameGlobals.readResource(
                RecordCache.toJavaString(RecordCache.stringToBytes("moregames"))));
            loader.parse();

            boolean parsed = loader.entries.length > 0;

            GameGlobals.clearPageCache();

            // mode changes only on success; on failure the previous mode is kept.
            if(parsed)
            {
                mode = newMode;
            }
        }
    }
}
