/**
 * Turns press and drag input on a Channel into scrolling through a WorldTrack. onTouch unpacks
 * coordinates, sorts each press into a dragState, turns vertical moves into RecordCache.scrollBy
 * calls on the owner, and forwards presses to the track's target when items are pressable. onEvent
 * registers the hook on -117 and unregisters it on a matching -118. setDragging ends a drag by
 * handing leftover speed to a FadeEffect or snapping with updateTarget, then resets the track's
 * drag fields. onTick ends a drag after 2000 units of deltaTime.
 */
public final class DragController extends EventHook {
   public boolean dragging;
   public byte lastDir = -1;
   private Channel host;
   private WorldTrack scroller;
   public int accum;

   public DragController(Channel host) {
      this.host = host;
      // scroller is still null here, so release does nothing; the track is created right after.
      release();
      this.scroller = new WorldTrack(this.host, 0);
   }

   /**
    * After this, scroller is null, so onTouch and setDragging skip all track work.
    */
   public final void release() {
      if(this.scroller != null) {
         WorldTrack track = this.scroller;
         track.unregister();
         if(track.fade != null) {
            track.fade.unregister();
            track.fade = null;
         }

         this.scroller = null;
      }

   }

   private void setDragging(boolean dragging) {
      WorldTrack track;
      if(this.scroller != null && (track = this.scroller).dragState != 0) {
         int speed;
         // dragState 4 and 3 mean the last move scrolled with a negative or non-negative step.
         if(track.dragState == 4 || track.dragState == 3) {
            if(track.owner.scrollStep > 3) {
               // Hand the remaining drag speed over to a fading scroll
               speed = track.dragState == 4?-1:1;
               // Example: dragState 4 and scrollStep 5 give speed -200, direction 200 / -200 = -1,
               // level 200 << 16 = 13107200, and rate level * 65536 / 49152, which is 17476266.
               // Because scrollStep is above 3, speed is never zero, so the division is defined.
               speed = speed * track.owner.scrollStep * 40;
               FadeEffect fade = track.fade;
               fade.register();
               int magnitude = speed >= 0?speed:-speed;
               fade.direction = magnitude / speed;
               speed = speed >= 0?speed:-speed;
               fade.level = speed << 16;
               fade.rate = (int)(((long)fade.level << 16) / 49152L);
            } else {
               track.updateTarget();
            }
         }

         // Clearing offset, lastY and dragState means the next press starts a new drag without a
         // carried remainder.
         track.offset = 0;
         track.lastY = -1;
         track.dragState = 0;
      }

      this.dragging = dragging;
      if(!this.dragging) {
         this.host.dispatchEvent(this.host, 2, 0);
      }

   }

   public final boolean onEvent(Widget source, int action, int value) {
      boolean handled = false;
      switch(action) {
      case -125:
         // Value 0 stops a drag in progress and marks the event handled; otherwise it only passes
         // event 2 to the host, which setDragging(false) also sends.
         if(value == 0) {
            if(this.dragging) {
               this.setDragging(false);
               handled = true;
            } else {
               this.host.dispatchEvent(this.host, 2, 0);
            }
         }
         break;
      case -118:
      case -116:
      case -115:
         // The low four bits of value are compared with the direction saved on -117. A different
         // direction is swallowed, and a matching -118 ends the hook and the drag.
         if((byte)(value & 15) == this.lastDir) {
            if(action == -118) {
               this.unregister();
               this.setDragging(false);
            }
         } else {
            handled = true;
         }
         break;
      case -117:
         this.register();
         this.lastDir = (byte)(value & 15);
         // Dragging starts only when the source is a Channel with items whose content is larger
         // than its view; setDragging(false) still resets the track.
         this.setDragging(source instanceof Channel && ((Channel)source).count > 0 && ((Channel)source).getViewSize() < ((Channel)source).getContentSize());
         break;
      case -105:
         // Value 1 zeroes scrollStep and value 0 refreshes the scroll buttons; other values are
         // ignored.
         if(value == 1) {
            this.host.scrollStep = 0;
         } else if(value == 0) {
            this.host.updateScrollButtons();
         }
         break;
      default:
         break;
      }

      return handled;
   }

   public final boolean onTouch(Widget source, int code, int value) {
      if(this.scroller != null) {
         WorldTrack track = this.scroller;
         // Touch coordinates are packed into the event value
         short x = (short)(value >> 18 & 16383);
         short y = (short)(value >> 4 & 16383);
         int state;
         if(code == -117) {
            // A new press stops any running fling and snaps the track before the press is sorted.
            if(track.fade.isRegistered()) {
               track.fade.unregister();
               track.updateTarget();
            }

            if(track.itemsPressable) {
               track.setChildrenActive(false);
               // dragState 1 means the press began on a cannon, 2 on the owner, 0 elsewhere.
               if(GameGlobals.state.camera.findAt(x, y) instanceof Cannon) {
                  state = 1;
               } else if(source == track.owner) {
                  state = 2;
               } else {
                  state = 0;
               }

               track.dragState = state;
               track.setChildrenActive(true);
               if(!track.isRegistered()) {
                  // An unregistered track forwards the press to its target at once; an already
                  // registered one turns a press on a cannon into a plain drag.
                  track.activateTarget(code, value);
               } else if(track.dragState == 1) {
                  track.dragState = 2;
               }
            } else {
               if(source == track.owner) {
                  state = 2;
               } else {
                  state = 0;
               }

               track.dragState = state;
            }

            track.lastY = y;
         } else if(track.dragState != 0 && (code == -115 || code == -116)) {
            scroll: {
               // Moves scroll only while the owner has items and its content exceeds the view
               // minus the margin.
               if(track.owner.count > 0 && track.owner.getContentSize() > track.owner.getViewSize() - track.margin) {
                  int step = y - track.lastY;
                  int distance;
                  if(track.dragState == 1) {
                     distance = step;
                     if(step < 0) {
                        distance = -step;
                     }

                     // A press on a cannon ignores moves of up to 3; a larger one, such as lastY
                     // 100 to y 105, becomes a drag from y 105 without scrolling on this move.
                     if(distance > 3) {
                        track.dragState = 2;
                        track.lastY = y;
                        break scroll;
                     }
                  }

                  if(track.dragState >= 2) {
                     distance = step;
                     if(step < 0) {
                        distance = -step;
                     }

                     if(distance > 0) {
                        if(track.owner.getScroll() < 0 || RecordCache.hasSpace(track.owner, track.margin)) {
                           // Halve the step, carrying an odd remainder to the next move
                           if(step % 2 != 0) {
                              int sign = step > 0?1:-1;
                              if(track.offset == 0) {
                                 track.offset = sign;
                              } else {
                                 step = step + sign + track.offset;
                                 track.offset = 0;
                              }
                           }

                           step /= 2;
                        }

                        Channel owner = track.owner;
                        distance = step;
                        if(step < 0) {
                           distance = -step;
                        }

                        owner.scrollStep = (short)distance;
                        // The content moves opposite to the finger, and scrollStep keeps the step
                        // size that a later fling uses.
                        RecordCache.scrollBy(track.owner, (short)-step);
                        state = step < 0?4:3;
                        track.dragState = state;
                        if(track.itemsPressable) {
                           track.releaseTarget();
                        }

                        track.lastY = y;
                     }
                  }
               }
            }

            // The target receives the move only while the track is not scrolling.
            if(track.itemsPressable && track.dragState != 4 && track.dragState != 3) {
               track.activateTarget(code, value);
            }
         } else if(code == -118 && track.itemsPressable) {
            track.activateTarget(code, value);
            // On release, a cannon target on layer 0 is released through the track; any other
            // target is simply forgotten.
            if(track.activeTarget != null && track.activeTarget instanceof Cannon && ((Cannon)track.activeTarget).layer == 0) {
               track.releaseTarget();
            } else {
               track.activeTarget = null;
            }
         }
      }

      // Returns false in every path, so touches are never marked consumed here.
      return false;
   }

   public final void onTick(int time, int deltaTime) {
      this.accum += deltaTime;
      if(this.accum > 2000) {
         this.accum = 0;
         // Setting scrollStep to 3 keeps it at or below the fling threshold, so setDragging snaps
         // with updateTarget instead of flinging.
         this.host.scrollStep = 3;
         this.setDragging(false);
         this.unregister();
      }

   }
}
