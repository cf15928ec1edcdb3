/**
 * Bottom-docked pair of left/right buttons with hold-to-repeat. A press on either slot (event
 * -125, nonzero code) starts timerValue at 0 and records the side. onTick adds each delta and
 * fires a repeat once the total passes 500. A repeat goes to the owning slider as event -119, or
 * otherwise to the owning screen as a key. Releasing (code 0), or dragging the pointer outside the
 * held slot (event -116), stops the timer and sends -121 to the slider. Event 5 refreshes both
 * slots and matches the panel's visibility to the left slot.
 */
public final class ChoiceDialog extends Sprite {

   private Channel parentSlider;
   private GameScreen owningScreen;
   private Sprite panel = new Sprite();
   private ForwardingPanel leftSlot;
   private ForwardingPanel rightSlot;
   /**
    * -1 means no button is held; any value of 0 or more is the time held so far.
    */
   private int timerValue = -1;
   private int activeSide = -1;

   public final boolean handleEvent(Widget source, int type, int code) {
      // Presses count only when the slider is not mid-scroll (scrollStep 0) or when a screen owns
      // the dialog.
      boolean ready = this.parentSlider != null && this.parentSlider.scrollStep == 0;
      ready |= this.owningScreen != null;
      if(this.leftSlot != null && this.rightSlot != null && type == -125 && ready) {
         if(code == 0) {
            this.resetTimer();
         } else if(source == this.leftSlot.item) {
            this.activeSide = 0;
            this.timerValue = 0;
         } else if(source == this.rightSlot.item) {
            this.activeSide = 1;
            this.timerValue = 0;
         }
      }

      // Example: code (100 << 18) | (50 << 4) unpacks to x 100 and y 50, because each coordinate
      // has 14 bits.
      if(type == -116 && this.timerValue >= 0) {
         // Pointer coordinates are packed into the event code
         short pointerX = (short)(code >> 18 & 16383);
         short pointerY = (short)(code >> 4 & 16383);
         Widget slot = this.activeSide == 1?this.rightSlot:this.leftSlot;
         if(!RecordCache.containsPoint(slot.getAbsoluteLeft(), slot.getAbsoluteTop(), slot.width, slot.height, pointerX, pointerY)) {
            this.resetTimer();
         }
      }

      if(type == 5 && this.leftSlot != null && this.rightSlot != null) {
         this.leftSlot.refresh();
         this.rightSlot.refresh();
         this.panel.setVisible(this.leftSlot.visible);
      }

      return super.handleEvent(source, type, code);
   }

   public final void onTick(int elapsed, int delta) {
      super.onTick(elapsed, delta);
      if(this.timerValue >= 0) {
         this.timerValue += delta;
         if(this.timerValue > 500) {
            // Dropping back to 350 instead of 0 makes the first repeat wait just over 500, and
            // each later repeat about 150 more.
            this.timerValue = 350;
            int side;
            if(this.parentSlider != null) {
               // Side 1 is sent for the left button and side 2 for the right one. The return keeps
               // the screen from being notified as well.
               side = this.activeSide == 1?2:1;
               this.parentSlider.handleDefaultEvent(this.parentSlider, -119, side);
               return;
            }
            if(this.owningScreen != null) {
               side = this.activeSide == 1?2:1;
               this.owningScreen.acceptsKey(side);
            }
         }
      }

   }

   /**
    * Slider mode: the owning screen stays null, and the buttons are the two children of the
    * owner's second child.
    */
   public final void setOwner(Channel owner) {
      this.parentSlider = owner;
      Sprite row = (Sprite)owner.getChild(1);
      this.setup((GameScreen)null, (Cannon)row.getChild(0), (Cannon)row.getChild(1));
   }

   public final void setup(GameScreen screen, Cannon leftItem, Cannon rightItem) {
      this.owningScreen = screen;
      this.register();
      this.panel.setParent(this);
      ResourceSlot handle = RecordCache.getResources().resolveNode(229383, (short)11, 0);
      ImageResource background = (ImageResource)handle.model.getValue(22);
      RecordCache.releaseHandle(handle);
      BorderedSprite border = new BorderedSprite();
      border.setTarget(background);
      border.setParent(this.panel);
      // The dialog is 240 wide and as tall as the border image, and it sits so that its bottom
      // edge is at y = 400.
      this.setSize((short)240, border.height);
      this.panel.setSize(this.width, this.height);
      this.setPosition((short)0, (short)(400 - this.height));
      Sprite container = this.panel;
      ForwardingPanel left = new ForwardingPanel(leftItem);
      left.setParent(container);
      ForwardingPanel right = new ForwardingPanel(rightItem);
      right.setParent(container);
      AnimatedTile leftIcon = new AnimatedTile();
      AnimatedTile rightIcon = new AnimatedTile();
      ResourceSlot iconHandle = RecordCache.getResources().resolveNode(229383, (short)11, 0);
      SerialObject model = iconHandle.model;
      leftIcon.frame = (SpriteFrames)model.getValue(1);
      leftIcon.setFrame(leftIcon.frameIndex);
      leftIcon.setFrame(0);
      rightIcon.frame = (SpriteFrames)model.getValue(4);
      rightIcon.setFrame(rightIcon.frameIndex);
      rightIcon.setFrame(0);
      GameGlobals.attachCell(left, leftIcon, 0, 16);
      GameGlobals.attachCell(right, rightIcon, 0, 16);
      RecordCache.releaseHandle(iconHandle);
      // Children are added in a fixed order: border, left slot, right slot. Indices 1 and 2
      // therefore pick out the slots.
      this.leftSlot = (ForwardingPanel)this.panel.getChild(1);
      this.rightSlot = (ForwardingPanel)this.panel.getChild(2);
      border.setPosition((short)((this.width - border.width) / 2), (short)0);
      // With width 240 and a border 200 wide, the left slot is centred at x = 70 and the right at
      // x = 170. Each lies a quarter of the border width from the middle.
      this.leftSlot.setPosition((short)((this.width - border.width / 2 - this.leftSlot.width) / 2), (short)((this.height - this.leftSlot.height) / 2));
      this.rightSlot.setPosition((short)((this.width + border.width / 2 - this.rightSlot.width) / 2), (short)((this.height - this.rightSlot.height) / 2));
      this.leftSlot.updateVisibility(true);
      this.rightSlot.updateVisibility(true);
      // Sends event 5 once so that the slots and the panel start with the right visibility.
      this.handleEvent(null, 5, 0);
   }

   public final void destroy() {
      this.unregister();
      // More than two children means the border is still present at index 0; its image target is
      // cleared before it is dropped.
      if(this.panel.countChildren() > 2) {
         BorderedSprite border = (BorderedSprite)this.panel.getChild(0);
         border.setParent(null);
         border.setTarget(null);
      }

      RecordCache.detachCells(this.panel);
      this.panel.setParent(null);
      this.panel = null;
      this.leftSlot = null;
      this.rightSlot = null;
   }

   /**
    * Only slider mode gets the release notice; screen mode just stops repeating.
    */
   private void resetTimer() {
      this.timerValue = -1;
      if(this.parentSlider != null) {
         int side = this.activeSide == 1?2:1;
         this.parentSlider.handleDefaultEvent(this.parentSlider, -121, side);
      }

   }
}
