/**
 * One wave of the reaction game, as the script defines it and the save keeps it (ten ints, then
 * three shorts). typeA and typeB are also the levels of the right and left demo cursors.
 */
public final class Kit {
   public int targetHits;
   public int typeC;
   public int chanceLow;
   public int weightA;
   public int weightB;
   public int weightC;
   public int startDelay;
   public int maxHits;
   public int reward;
   public int bonus;
   public short typeA;
   public short typeB;
   public short stepCount;

   public Kit() {
   }

   /**
    * Shorts widened to int; parameters follow field order, the ten int fields first, then the
    * three short fields the save keeps after them.
    */
   public Kit(short targetHits, short typeC, short chanceLow, short weightA, short weightB, short weightC, short startDelay, short maxHits, short reward, short bonus, short typeA, short typeB, short stepCount) {
      this.targetHits = targetHits;
      this.typeC = typeC;
      this.chanceLow = chanceLow;
      this.weightA = weightA;
      this.weightB = weightB;
      this.weightC = weightC;
      this.startDelay = startDelay;
      this.maxHits = maxHits;
      this.reward = reward;
      this.bonus = bonus;
      this.typeA = typeA;
      this.typeB = typeB;
      this.stepCount = stepCount;
   }
}
