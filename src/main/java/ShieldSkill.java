/**
 * ShapeBuffer whose markDirty also clears the dirty flag of the ShapeBuffer in slot 22 of
 * RecordCache's slots, when that flag is set.
 */
public final class ShieldSkill extends ShapeBuffer
{
  public final void markDirty(int value)
  {
    super.markDirty(value);
    ShapeBuffer other;
    if ((other = RecordCache.getSlots()[22]).dirty)
      other.clearDirty();
  }

  public final void clearDirty()
  {
    super.clearDirty();
  }
}
