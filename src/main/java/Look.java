/**
 * One level of the memory game, as the script defines it and the save keeps it: the text shown,
 * the sequence of cards to repeat, and four numbers.
 */
public final class Look {
   public NullTermString text;
   public NullTermString sequence;
   public int points;
   public int bonus;
   public int duration;
   public int timeLimit;

   public Look() {
   }

   /**
    * The four numbers arrive as shorts and are widened here, so each holds -32768 to 32767 when
    * set by this constructor.
    */
   public Look(NullTermString text, NullTermString sequence, short points, short bonus, short duration, short timeLimit) {
      this.text = text;
      this.sequence = sequence;
      this.points = points;
      this.bonus = bonus;
      this.duration = duration;
      this.timeLimit = timeLimit;
   }
}
