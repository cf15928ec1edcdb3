public final class ShieldSkill extends ShapeBuffer
{
  public final void invalidate(int value)
  {
    super.invalidate(value);
    ShapeBuffer other;
    // Invalidating this skill deactivates slot 22 when that slot is active.
    if ((other = RecordCache.getSlots()[22]).active)
      other.deactivate();
  }

  public final void deactivate()
  {
    super.deactivate();
  }
}
