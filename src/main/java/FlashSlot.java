/**
 * Slot 22: marking it dirty clears slot 21, as ShieldSkill (slot 21) clears this one.
 */
public final class FlashSlot extends ShapeBuffer
{
    public final void markDirty(int val)
    {
        super.markDirty(val);
        

        // Slot 21 is cleared only when it is already dirty, so a clean slot gets no clearDirty
        // call.
        ShapeBuffer slot = RecordCache.getSlots()[21];
        if (slot.dirty)

        {
            slot.clearDirty();
        }
        
    }

    public final void clearDirty()
    {
        super.clearDirty();
    }


}
