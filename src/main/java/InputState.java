/**
 * Queries a SparseTable where -1 marks an unset entry: slots 1 and 2 together, or slot 4.
 */
public final class InputState {
   public SparseTable keys = new SparseTable(100);
   public boolean changed;

   public final boolean hasBothKeys() {
      return this.keys.getShort(1) != -1 && this.keys.getShort(2) != -1;
   }

   public final boolean isFireHeld() {
      return this.keys.getShort(4) != -1;
   }
}
