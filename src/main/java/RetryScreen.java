/**
 * Marking any index sets entry 0 of protocol 0 dirty and runs one main game tick. Clearing does
 * nothing.
 */
public final class RetryScreen extends ShapeBuffer
{
    public final void markDirty(int index)
    {
        GameMain main = (GameMain)GameGlobals.state.camera;
        GameGlobals.getEngine().protocols[0].entryAt(0).dirty = true;
        System.currentTimeMillis();
        main.onTick();
    }

    public final void clearDirty()
    {
    }
}
