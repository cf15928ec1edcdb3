/**
 * A sprite that shows a main tile and three level tiles (left, center and right), all cut from one
 * image and frame set, and plays two kinds of animation. playAttack, playHurt and playCharge move
 * the sprite into the battle's primary layer at its current absolute coordinates, write six timed
 * keyframes between 0 and 400 into the array shared with the ShapeAnimator, and run that animator
 * for 400 in the SpanList. Once the span's offset reaches 400, onTick puts the sprite back under
 * the parent saved in target. When no path is running and state is not 3, onTick plays a timed
 * reveal: the main tile appears after startDelay, steps its frame at quarter points of duration,
 * then shows maxFrame and as many level tiles as level asks for. After that, a pause phase
 * switches to frame 17 and then hides the tile. begin sets state 3, which stops the reveal and the
 * pause, and restartWith sets the level, state and frame directly.
 */
public final class AnimatedMenu extends Sprite {

   /**
    * Six-entry array that the play methods fill through packCodeBits, one call per keyframe index
    * 0 to 5; background.samples holds this same array, so what is written here is what the
    * background plays.
    */
   public short[] palette;
   public SpanList animator;
   public ShapeAnimator background;
   public AnimatedTile mainSprite;
   public AnimatedTile leftSprite;
   public AnimatedTile centerSprite;
   public AnimatedTile rightSprite;
   /**
    * Length of the reveal after startDelay; onTick steps the frame at its quarter, half and
    * three-quarter points and ends the reveal at duration plus startDelay.
    */
   public int duration;
   public int baseWidth;
   public int baseHeight;
   /**
    * Starts at 2; begin sets 3, and while it is 3 onTick runs neither the reveal nor the pause
    * phase.
    */
   public short state;
   /**
    * Parent saved by the play methods while the sprite sits in the battle layer; onTick reattaches
    * the sprite to it when the path ends.
    */
   public Sprite target;
   /**
    * Number of level tiles shown after a reveal or a restart: above 0 shows the left tile, 2 or
    * more adds the center one, 3 or more adds the right one.
    */
   public int level;
   public int elapsed;
   public int startDelay;
   /**
    * Chooses onTick's phase: false runs the reveal, true runs the pause that follows it.
    */
   public boolean finished;
   /**
    * Counts time in the pause phase: after more than 50 the main tile goes to frame 17, and after
    * more than 100 it is hidden.
    */
   private int pauseTimer;
   /**
    * Frame the main tile is given when a reveal ends; the constructor sets it to 2.
    */
   public short maxFrame;
   /**
    * The slot's model supplies the image (value 1) and the frame set (value 2) that all four tiles
    * share. The side tiles get fixed frames 14, 15 and 16 and start hidden, while the main tile
    * starts visible.
    */
   public AnimatedMenu(int baseWidth, int baseHeight, ResourceSlot slot) {
      super();
      this.baseWidth = baseWidth;
      this.baseHeight = baseHeight;
      this.state = 2;
      this.maxFrame = 2;
      SerialObject obj = slot.model;
      ImageResource image = (ImageResource)obj.getValue(1);
      SpriteFrames frames = (SpriteFrames)obj.getValue(2);
      this.leftSprite = new AnimatedTile();
      this.leftSprite.setTarget(image);
      this.leftSprite.frame = frames;
      this.leftSprite.setFrame(this.leftSprite.frameIndex);
      this.leftSprite.setFrame(14);
      this.leftSprite.setParent(this);
      this.leftSprite.setVisible(false);
      this.centerSprite = new AnimatedTile();
      this.centerSprite.setTarget(image);
      this.centerSprite.frame = frames;
      this.centerSprite.setFrame(this.centerSprite.frameIndex);
      this.centerSprite.setFrame(15);
      this.centerSprite.setParent(this);
      this.centerSprite.setVisible(false);
      this.rightSprite = new AnimatedTile();
      this.rightSprite.setTarget(image);
      this.rightSprite.frame = frames;
      this.rightSprite.setFrame(this.rightSprite.frameIndex);
      this.rightSprite.setFrame(16);
      this.rightSprite.setParent(this);
      this.rightSprite.setVisible(false);
      this.mainSprite = new AnimatedTile();
      this.mainSprite.setTarget(image);
      this.mainSprite.frame = frames;
      this.mainSprite.setFrame(this.mainSprite.frameIndex);
      this.mainSprite.setVisible(true);
      this.mainSprite.setParent(this);
      // One SpanList holds the background animator during a path; its registration tells onTick
      // whether a path is running.
      this.animator = new SpanList();
      this.background = new ShapeAnimator();
      this.background.attach(this, this.background.slot);
      this.palette = RecordCache.newSectionIndex((short)6);
      this.palette[5] = 1;
      this.background.samples = this.palette;
      this.background.attach(this.background.owner, 1);
   }

   /**
    * Sets frame 18 and enters the pause phase with a zeroed timer. With a tickDelta of 20, the
    * tile switches to frame 17 on the third tick (60) and is hidden on the sixth (120). This
    * happens only while state is not 3.
    */
   public final void resetState() {
      this.mainSprite.setFrame(18);
      this.finished = true;
      this.pauseTimer = 0;
      this.leftSprite.setVisible(false);
      this.centerSprite.setVisible(false);
      this.rightSprite.setVisible(false);
      this.register();
   }

   public final void playAttack() {
      // A path that is already running is rewound to offset 0, so the new keyframes play from
      // their start.
      if(this.animator.isRegistered()) {
         this.animator.offset = 0;
      }
      // Removes the previous item, so background is in the span only once when it is added again
      // below.
      this.animator.removeAll();
      // The absolute position is read before the parent changes and then reused as the position in
      // the battle layer.
      short absoluteLeft = this.getAbsoluteLeft();
      short absoluteTop = this.getAbsoluteTop();
      // The old parent is kept in target so onTick can put the sprite back when the path ends; a
      // path still running has already lifted the sprite and keeps the parent it saved.
      if(!this.animator.isRegistered()) {
         this.target = this.parent;
      }
      this.setParent(RecordCache.getRootView().session.battle.primaryLayer);
      this.setPosition(absoluteLeft, absoluteTop);
      // Keyframes keep y fixed and jolt x by two pixels each way. For left 100, the keyframes are
      // 100 at time 0, 98 at 114, 102 at 171, 98 at 228, 102 at 285 and 100 at 400.
      int[] coords = new int[2];
      coords[0] = this.left;
      coords[1] = this.top;
      GameGlobals.packCodeBits(0, 0, coords, this.palette);
      coords[0] -= 2;
      GameGlobals.packCodeBits(1, 114, coords, this.palette);
      coords[0] += 4;
      GameGlobals.packCodeBits(2, 171, coords, this.palette);
      coords[0] -= 4;
      GameGlobals.packCodeBits(3, 228, coords, this.palette);
      coords[0] += 4;
      GameGlobals.packCodeBits(4, 285, coords, this.palette);
      coords[0] -= 2;
      GameGlobals.packCodeBits(5, 400, coords, this.palette);
      // The span runs for 400, the same as the last keyframe time, which is the offset at which
      // onTick ends the path.
      this.animator.addItem(this.background, 400);
      this.animator.register();
      this.register();
   }

   public final void playHurt() {
      if(this.animator.isRegistered()) {
         this.animator.offset = 0;
      }
      this.animator.removeAll();
      short absoluteLeft = this.getAbsoluteLeft();
      short absoluteTop = this.getAbsoluteTop();
      if(!this.animator.isRegistered()) {
         this.target = this.parent;
      }
      this.setParent(RecordCache.getRootView().session.battle.primaryLayer);
      this.setPosition(absoluteLeft, absoluteTop);
      int[] coords = new int[2];
      coords[0] = this.left;
      // The drop starts at y -32 and falls in two steps before landing at top. For absoluteTop 60,
      // y goes -32, then 8 at 133, then 53 at 266, then 60 at 400.
      coords[1] = -32;
      GameGlobals.packCodeBits(0, 0, coords, this.palette);
      coords[1] += (absoluteTop << 1) / 3;
      GameGlobals.packCodeBits(1, 133, coords, this.palette);
      coords[1] += absoluteTop * 3 / 4;
      GameGlobals.packCodeBits(2, 266, coords, this.palette);
      coords[1] = this.top;
      GameGlobals.packCodeBits(3, 400, coords, this.palette);
      // Keyframes 4 and 5 repeat the landing point at time 400, so all six entries of the array
      // are filled.
      GameGlobals.packCodeBits(4, 400, coords, this.palette);
      GameGlobals.packCodeBits(5, 400, coords, this.palette);
      this.animator.addItem(this.background, 400);
      this.animator.register();
      this.register();
   }

   public final void playCharge() {
      if(this.animator.isRegistered()) {
         this.animator.offset = 0;
      }
      this.animator.removeAll();
      short absoluteLeft = this.getAbsoluteLeft();
      short absoluteTop = this.getAbsoluteTop();
      if(!this.animator.isRegistered()) {
         this.target = this.parent;
      }
      this.setParent(RecordCache.getRootView().session.battle.primaryLayer);
      this.setPosition(absoluteLeft, absoluteTop);
      int[] coords = new int[2];
      coords[0] = this.left;
      coords[1] = this.top;
      GameGlobals.packCodeBits(0, 0, coords, this.palette);
      // Rises 21, then 10 more, then settles back 10 pixels. For top 150, y goes 150, 129, 119,
      // 129, then 150 at 320 and 400 at 400.
      coords[1] -= 21;
      GameGlobals.packCodeBits(1, 80, coords, this.palette);
      coords[1] -= 10;
      GameGlobals.packCodeBits(2, 160, coords, this.palette);
      coords[1] += 10;
      GameGlobals.packCodeBits(3, 240, coords, this.palette);
      // At 320, y is the smaller of top and 200, so a sprite that starts lower than 200 is first
      // pulled up to 200.
      coords[1] = 200;
      if(this.top < 200) {
         coords[1] = this.top;
      }

      GameGlobals.packCodeBits(4, 320, coords, this.palette);
      coords[1] = 400;
      GameGlobals.packCodeBits(5, 400, coords, this.palette);
      this.animator.addItem(this.background, 400);
      this.animator.register();
      this.register();
   }

   /**
    * Each tile is detached and its field cleared. The animator, background and palette are dropped
    * only when an animator exists, and a second call skips every field that is already null.
    */
   public final void dispose() {
      if(this.mainSprite != null) {
         this.mainSprite.setParent((Sprite)null);
         this.mainSprite = null;
      }

      if(this.leftSprite != null) {
         this.leftSprite.setParent((Sprite)null);
         this.leftSprite = null;
      }

      if(this.centerSprite != null) {
         this.centerSprite.setParent((Sprite)null);
         this.centerSprite = null;
      }

      if(this.rightSprite != null) {
         this.rightSprite.setParent((Sprite)null);
         this.rightSprite = null;
      }

      if(this.animator != null) {
         this.animator.removeAll();
         if(this.palette != null) {
            this.palette = null;
         }

         if(this.background != null) {
            this.background = null;
         }

         this.animator.unregister();
         this.animator = null;
      }

      this.setParent(null);
      this.unregister();
   }

   /**
    * The reveal restarts from level 0 with the given frame, with every side tile hidden and the
    * size reset to the base size. State 3 keeps onTick idle until the state changes.
    */
   public final void begin(short startMode) {
      this.level = 0;
      this.state = 3;
      this.finished = false;
      this.mainSprite.setFrame(startMode);
      this.leftSprite.setVisible(false);
      this.centerSprite.setVisible(false);
      this.rightSprite.setVisible(false);
      this.setSize((short)this.baseWidth, (short)this.baseHeight);
      this.setVisible(true);
   }

   /**
    * Shows the result straight away without a reveal. finished is true, so if state is not 3, a
    * registered tick runs the pause phase next.
    */
   public final void restartWith(int level, short state, short frame) {
      this.level = level;
      this.state = state;
      this.finished = true;
      this.mainSprite.setFrame(frame);
      if(level > 0) {
         this.leftSprite.setVisible(true);
      }

      if(level >= 2) {
         this.centerSprite.setVisible(true);
      }

      if(level >= 3) {
         this.rightSprite.setVisible(true);
      }

      this.setSize((short)this.baseWidth, (short)this.baseHeight);
      this.setVisible(true);
   }

   /**
    * The slot bounds and rectangle for charIndex set the size and position. All four tiles are
    * then centered horizontally at y 0, so they overlap; for a width of 40 and a main tile width
    * of 24, x is 8.
    */
   public final void centerOn(short charIndex) {
      this.setSizeFromArray(GameGlobals.getSlotBounds(this, charIndex));
      this.setPositionFromArray(GameGlobals.slotRect(this, charIndex));
      int x = (this.width - this.mainSprite.width) / 2;
      this.mainSprite.setPosition((short)x, (short)0);
      this.leftSprite.setPosition((short)x, (short)0);
      this.centerSprite.setPosition((short)x, (short)0);
      this.rightSprite.setPosition((short)x, (short)0);

   }

   public final void onTick(int tick, int tickDelta) {
      // While a path is running, only the path check runs, and the reveal and pause wait until it
      // is done.
      if(this.animator.isRegistered()) {
         // 400 is the span length that the play methods add.
         if(this.animator.offset >= 400) {
            this.animator.offset = 0;
            this.animator.unregister();
            // The on-screen spot is read in the scene layer, then the sprite goes back under the
            // stored parent at that spot.
            short absoluteLeft = this.getAbsoluteLeft();
            short absoluteTop = this.getAbsoluteTop();
            this.setParent(this.target);
            // convert the absolute position into coordinates relative to the target
            int newLeft = absoluteLeft;
            Sprite ancestor = this.target.parent;

            while(ancestor != null) {
               newLeft = newLeft - ancestor.left + ancestor.originX;
               ancestor = ancestor.parent;
            }

            newLeft = newLeft - this.target.left;
            int newTop = absoluteTop;

            for(ancestor = this.target.parent; ancestor != null; ancestor = ancestor.parent) {
               newTop = newTop - ancestor.top + ancestor.originY;
            }

            newTop -= this.target.top;

            this.setPosition((short)newLeft, (short)newTop);
         }
      } else if(this.state != 3) {
         if(!this.finished) {
            this.elapsed += tickDelta;
            // The tick that first passes startDelay only shows the tile, so frame stepping starts
            // on the next tick.
            if(this.elapsed >= this.startDelay && !this.mainSprite.visible) {
               this.mainSprite.setVisible(true);
            } else if(this.elapsed >= this.duration + this.startDelay) {
               this.mainSprite.setFrame(this.maxFrame);
               if(this.level > 0) {
                  this.leftSprite.setVisible(true);
               } else {
                  this.leftSprite.setVisible(false);
               }

               if(this.level >= 2) {
                  this.centerSprite.setVisible(true);
               } else {
                  this.centerSprite.setVisible(false);
               }

               if(this.level >= 3) {
                  this.rightSprite.setVisible(true);
               } else {
                  this.rightSprite.setVisible(false);
               }

               // The reveal ends here; elapsed is cleared for the next reveal, and finished hands
               // later ticks to the pause phase.
               this.unregister();
               this.elapsed = 0;
               this.finished = true;
            } else {
               // Each check adds at most one frame per tick and stops at 18, 19 and 20. With
               // duration 400 and startDelay 100, a tick that reaches elapsed 310 from frame 17
               // goes to 18 and then to 19 in that same tick.
               int frame = this.mainSprite.frameIndex;
               if(frame < 18 && this.elapsed >= this.duration / 4 + this.startDelay) {
                  frame += 1;
                  this.mainSprite.setFrame(frame);
               }

               if(frame < 19 && this.elapsed >= this.duration / 2 + this.startDelay) {
                  frame += 1;
                  this.mainSprite.setFrame(frame);
               }

               if(frame < 20 && this.elapsed >= this.duration * 3 / 4 + this.startDelay) {
                  frame += 1;
                  this.mainSprite.setFrame(frame);
               }
            }
         } else {
            this.pauseTimer += tickDelta;
            // The else-if means frame 17 is set on the first tick past 50, and hiding happens only
            // on a later tick past 100.
            if(this.pauseTimer > 50 && this.mainSprite.frameIndex != 17) {
               this.mainSprite.setFrame(17);
            } else if(this.pauseTimer > 100) {
               this.mainSprite.setVisible(false);
               this.pauseTimer = 0;
               this.unregister();
               // Clearing finished sends the next registered reveal back to its starting phase.
               this.finished = false;
            }
         }
      }

   }
}
