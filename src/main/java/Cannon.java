/**
 * A sprite with active, selected and engaged flags that reports each change through dispatchEvent:
 * -126 for active, -127 for selected, -125 for engaging and releasing, and -124 for a selection
 * with animation. handleDefaultEvent maps incoming codes onto setSelected and updateState.
 * readState restores the target, flags and power. When the locked flag read from state is set,
 * engaging adds the cannon to the camera queue and starts heat at -350, so onTick's first -125
 * with value 2 comes once more than 500 units of deltaTime have passed.
 */
public class Cannon extends Sprite {
   public boolean active;
   public boolean selected;
   public boolean engaged;
   public byte state = -1;
   public short power;
   public Widget target;
   private boolean locked;
   private int heat;

   public Cannon() {
      this.selectable = false;
   }

   /**
    * Deactivation first releases an engaged cannon with value 3 and then deselects it silently,
    * while active is still true, because updateState does nothing once active is false.
    */
   public final void updateVisibility(boolean activate) {
      if(activate != this.active) {
         if(!activate) {
            if(this.engaged) {
               this.setLocked(false);
               this.dispatchEvent(this, -125, 3);
            }

            this.updateState(false, false, true);
         }

         this.active = activate;
         this.dispatchEvent(this, -126, this.active?1:0);
         if(!this.active && this.isChildOf(GameGlobals.state.camera.child)) {
            this.moveToFront();
         }
      }

   }

   public final void setSelected(boolean engage) {
      // Ignored while inactive or unchanged; reports 1 for engage and 0 for release.
      if(this.active && engage != this.engaged) {
         this.setLocked(engage);
         this.dispatchEvent(this, -125, engage?1:0);
      }

   }

   public final Widget getTarget() {
      // Falls back to the cannon itself when it is inactive or has no target.
      return this.active && this.target != null?this.target:this;
   }

   public final void readState(SerialObject input) {
      super.readState(input);
      // Fields are read in this order: target, active byte, state byte, power short, locked byte.
      this.target = (Widget)input.readValue((byte)67, true);
      this.active = input.reader.readByte() != 0;
      this.state = input.reader.readByte();
      this.power = input.readShort();
      this.locked = input.reader.readByte() != 0;
   }

   public boolean handleDefaultEvent(Widget sender, int code, int value) {
      // Codes -121 to -119 act only with value 5: -121 releases, and -120 and -119 engage.
      if(code >= -121 && code <= -119 && value == 5) {
         this.setSelected(code != -121);
         return true;
      } else {
         switch(code) {
         case -118:
            if(this.active && this.selected) {
               this.setSelected(false);
            }

            return true;
         case -117:
         case -116:
            if(this.active) {
               this.updateState(true, true, true);
               this.setSelected(true);
            }

            return true;
         case -115:
         case -114:
            if(this.engaged) {
               this.setLocked(false);
               this.dispatchEvent(this, -125, 3);
            }

            return true;
         default:
            return super.handleDefaultEvent(sender, code, value);
         }
      }
   }

   public final void onTick(int time, int deltaTime) {
      this.heat += deltaTime;
      if(this.heat > 150) {
         this.dispatchEvent(this, -125, 2);
         this.heat = 0;
      }

   }

   /**
    * Does nothing while inactive. -127 fires only on a change, but -124 fires on every call that
    * selects with animate set.
    */
   public final void updateState(boolean selected, boolean animate, boolean silent) {
      if(this.active) {
         if(selected != this.selected) {
            this.selected = selected;
            this.dispatchEvent(this, -127, this.selected?1:0);
         }

         if(selected && animate) {
            this.dispatchEvent(this, -124, silent?1:0);
         }
      }

   }

   private void setLocked(boolean locked) {
      // engaged always follows the argument, but the camera queue is touched only when the locked
      // field is set.
      this.engaged = locked;
      if(this.locked) {
         if(locked) {
            this.heat = -350;
            GameGlobals.state.camera.queue.addChild(this);
         } else {
            GameGlobals.state.camera.queue.removeChild(this);
         }
      }

   }
}
