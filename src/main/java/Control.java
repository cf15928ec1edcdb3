/**
 * state values used here: 1 entered, 2 paused, 3 active, 4 done, 6 exited, 0 resumed.
 */
public abstract class Control extends Sprite {

   public int state = 0;
   public int handle = -1;
   public boolean visible2 = true;
   public abstract int getKind();

   public abstract boolean isEnabled();

   public final boolean isDone() {
      return this.state == 4;
   }

   public final boolean isActive() {
      return this.state == 2 || this.state == 3;
   }

   public boolean isVisible() {
      return this.visible2;
   }

   public void onEnter() {
      this.state = 1;
   }

   public void onTick(int time, int delta) {
   }

   public void onPause() {
      this.state = 2;
   }

   public void onResume() {
      this.state = 0;
   }

   public void onExit() {
      this.state = 6;
   }

   public boolean isBlocked(int action) {
      return false;
   }

   public boolean isRepeatable(int action) {
      return false;
   }

   // button packs the action in bits 0-3, one coordinate in bits 4-17 and the other from bit 18
   public boolean handlePress(Widget source, int pressType, int button) {
      switch (pressType) {
      case -118:
         byte upAction = (byte) (button & 0xf);
         // Both coordinates are 14-bit and unsigned, so each lies in 0 to 16383. The x from bit 18
         // is passed as p and the y from bit 4 as q.
         short upX = (short) (button >> 18 & 0x3fff);
         short upY = (short) (button >> 4 & 0x3fff);
         return handleUp(source, upAction, upX, upY);

      case -116:
         byte moveAction = (byte) (button & 0xf);
         short moveX = (short) (button >> 18 & 0x3fff);
         short moveY = (short) (button >> 4 & 0x3fff);
         return handleMove(source, moveAction, moveX, moveY);

      case -117:
         byte downAction = (byte) (button & 0xf);
         short downX = (short) (button >> 18 & 0x3fff);
         short downY = (short) (button >> 4 & 0x3fff);
         return handleDown(source, downAction, downX, downY);
      }
      
      // Any other press type is not handled.
      return false;
   }

   public boolean handleDown(Widget caller, byte action, short p, short q) {
      return false;
   }

   public boolean handleUp(Widget caller, byte action, short p, short q) {
      return false;
   }

   public boolean handleMove(Widget caller, byte action, short x, short y) {
      return false;
   }

   public boolean handleEvent(Widget caller, int action, int p) {
      return false;
   }

   public void updateVisibility(boolean flag) {
      this.visible2 = flag;
   }

   public boolean acceptsKey(int phase) {
      return false;
   }

   /**
    * End of the release chain (TimedTask.dispose, the battles' dispose): a control still open is
    * closed (detached, state 4), so the pool may hand it out again; one already done has closed
    * itself (resetState hands a page's key back once) and a second dispose does nothing. The exit
    * hooks call this chain themselves (BattleScene, StageSession), so it must not call them back.
    */
   public void dispose() {
      if (!this.isDone()) {
         this.resetState();
      }
   }

   /**
    * Detaching and marking state 4 makes isDone true.
    */
   public void resetState() {
      this.setParent(null);
      this.state = 4;
   }
   /**
    * handle packs the control's kind together with the three values.
    */
   public final void startTimer(int p, int q, int r) {
      this.handle = RecordCache.packColor(getKind(), p, q, r);
   }
}
