/**
 * Wraps a ResourceStream built from the given name; the public constructor delegates to a private
 * one whose byte argument is ignored, and items starts null.
 */
public final class ModelHolder
{
  public  int            count;
  public  int[]          items;
  public ResourceStream holder;

  private ModelHolder(NullTermString raw, byte unused)
  {
    this.items = null;
    this.holder = new ResourceStream(raw);
  }

  public ModelHolder(NullTermString raw)
  {
    this(raw, (byte)0);
  }
}
