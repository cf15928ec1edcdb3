import java.util.Vector;

/**
 * The widgets that get a Notifier's events besides its target.
 */
public final class ObjectList {
   public Vector items;

   public ObjectList(byte capacity) {
      // The capacity is only the starting size; the vector grows past it.
      this.items = new Vector(capacity);
   }
}
