// Screen whose marking is only passed on while the root view has content.
public final class PauseScreen extends ShapeBuffer
{
    public final void markDirty(int index)
    {
        // Marks are dropped while the root view has no current content.
        if(RecordCache.getRootView().view != null)
        {
            super.markDirty(index);
        }
    }

    public final void clearDirty()
    {
        super.clearDirty();
    }
}
