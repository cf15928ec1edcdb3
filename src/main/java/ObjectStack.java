/**
 * Ten-slot Listener stack. push needs count below ten, pop clears the freed slot and does nothing
 * when empty, and popTo pops at least once, then continues until the top's column matches or the
 * stack is empty.
 */
public final class ObjectStack {
   public Listener[] items = null;
   public int count;

   public ObjectStack() {
      this.items = new Listener[10];
   }

   public final Listener peek() {
      return this.count > 0?this.items[this.count - 1]:null;
   }

   public final void push(Listener item) {
      this.items[this.count] = item;
      ++this.count;
   }

   public final void pop() {
      if(this.count > 0) {
         --this.count;
         this.items[this.count] = null;
      }

   }

   public final void popTo(int column) {
      do {
         this.pop();
      } while(this.peek() != null && this.peek().column != column);

   }
}
