/*
 * Loads a stage's animation resources from records keyed by duration and shows them in 13
 * AnimatedTile children. onEnter reads record pairs 4005 to 4045 into 21 AnimationLoader slots,
 * sorts the loaders and streams by order, polls them until all are ready, then empties the shared
 * ResourceCache and resets models. onPause binds slot frames to tiles through slotIndex, and
 * updateFixedSlots picks the two selectable tiles from selectedIndex. onExit and onResume detach
 * the tiles, release the slots and purge storage.
 */
import java.util.Vector;

public final class StageView extends ScheduledTask {
   /**
    * Record 4004 for this duration; isEnabled needs it, and onExit clears it.
    */
   private NullTermString tileMap;
   /**
    * Starts at -1; updateFixedSlots adds it to slot 3 and slot 9.
    */
   private int selectedIndex;
   /**
    * Set to 21 in onEnter, one slot per pair from 4005 to 4045: (4045 - 4005) / 2 + 1 = 21.
    */
   private short slotCount;
   private AnimationLoader[] slots = null;
   public boolean enabled;

   public StageView(int recordIndex) {
      super(recordIndex);
      this.selectedIndex = -1;
      this.startTimer(this.duration, 0, 0);
   }

   public final void onEnter() {
      super.onEnter();
      this.tileMap = RecordCache.getRootView().cache.getRecord((short)this.duration, (short)4004);
      RecordCache.getRootView().cache.getIndexEntry((short)this.duration, (short)4003);
      this.slotCount = (short)21;
      Vector loaders = new Vector(0, 32);
      loaders.ensureCapacity(this.slotCount);
      ResourceCache cache = ((GameMain)GameGlobals.state.camera).storage;
      this.slots = new AnimationLoader[this.slotCount];

      int i;
      for(i = 0; i < this.slots.length; ++i) {
         this.slots[i] = null;
      }

      // Records come in pairs: animation id, then optional stream id
      for(short record = 4005; record <= 4045; record += 2) {
         short animationId;
         /**
          * An entry of -1 means the pair has no animation, so its slot stays null. Otherwise the
          * slot is (record - 4005) / 2, so record 4011 fills slot 3.
          */
         if((animationId = RecordCache.getRootView().cache.getIndexEntry((short)this.duration, record)) != -1) {
            short streamId = RecordCache.getRootView().cache.getIndexEntry((short)this.duration, (short)(record + 1));
            short index = (short)((short)(record - 4005) / 2);
            if(streamId != -1) {
               StreamedResource stream = new StreamedResource(streamId, cache);
               this.slots[index] = new AnimationLoader(animationId, stream, cache);
               // The stream goes in before its loader, so the stable sort below keeps it ahead
               // when both have the same order.
               loaders.addElement(stream);
            } else {
               this.slots[index] = new AnimationLoader(animationId, cache);
            }

            loaders.addElement(this.slots[index]);
         }
      }

      int size = loaders.size();

      boolean swapped;
      // Bubble sort by ascending order that swaps only on strictly greater values, so equal orders
      // keep their insertion order.
      for(swapped = true; swapped; ) {
         swapped = false;

         for(int j = 1; j < size; ++j) {
            UpdatableComponent previous = (UpdatableComponent)loaders.elementAt(j - 1);
            UpdatableComponent current = (UpdatableComponent)loaders.elementAt(j);
            if(previous.order > current.order) {
               loaders.removeElementAt(j);
               loaders.insertElementAt(current, j - 1);
               swapped = true;
            }
         }
      }

      // Keep loading until every component reports ready
      while(!loaders.isEmpty()) {
         int position = 0;

         while(position < loaders.size()) {
            UpdatableComponent component;
            if((component = (UpdatableComponent)loaders.elementAt(position)) != null) {
               if(!component.isReady()) {
                  // Each pass resets every component that is not ready and drops those that are;
                  // the loop returns only once every component reports ready.
                  component.reset();
               }

               if(component.isReady()) {
                  loaders.removeElementAt(position);
               } else {
                  ++position;
               }
            }
         }
      }

      loaders.removeAllElements();

      // Each cached entry is updated and unowned, and its refCounts entry is removed at the same
      // index so the two lists stay aligned.
      while(!cache.entries.isEmpty()) {
         UpdatableComponent entry;
         if((entry = (UpdatableComponent)cache.entries.elementAt(0)) != null) {
            entry.update();
            entry.owner = null;
         }

         cache.entries.removeElementAt(0);
         cache.refCounts.removeAt(0);
      }

      cache.entries.removeAllElements();
      cache.refCounts.size = 0;
      System.gc();
      RecordCache.resetModels();
      if(this.slots[0] != null) {
         SpriteFrames frames = this.slots[0].frames;
         // The view takes its size from the corner of slot 0's first frame.
         this.setSize(frames.getCornerX(0), frames.getCornerY(0));
      }

      if(this.countChildren() == 0) {
         // 13 tiles because slotIndex maps the 21 slots onto indices 0 to 12. Tiles are created
         // only when none exist; clearSlots detaches them on exit and resume, so the next enter
         // builds them again.
         for(short n = 0; n < 13; ++n) {
            (new AnimatedTile()).setParent(this);
         }
      }

   }

   public final void onExit() {
      this.clearSlots();
      this.releaseSlots();
      ((GameMain)GameGlobals.state.camera).storage.purgeUnused();
      if(this.tileMap != null) {
         this.tileMap = null;
      }

      super.onExit();
   }

   public final boolean isEnabled() {
      // False after releaseSlots, so onResume leaves this false even though tileMap is kept.
      return this.slots != null && this.tileMap != null;
   }

   public final void onPause() {
      super.onPause();

      for(short slot = slotIndex((short)4005); slot <= slotIndex((short)4045); ++slot) {
         // Covers tiles 0 to 2, 4 and 6 to 12, skipping tiles 3 and 5, which updateFixedSlots
         // fills.
         if(slot < slotIndex((short)4011) || slot > slotIndex((short)4019) && slot < slotIndex((short)4023) || slot > slotIndex((short)4031)) {
            AnimatedTile tile = (AnimatedTile)this.getChild(slot);
            // Adding the offset inverts slotIndex: tile 4 becomes slot 8 and tile 6 becomes slot
            // 14, whose record is 4005 + (14 << 1) = 4033.
            int offset = slot > slotIndex((short)4023)?8:(slot > slotIndex((short)4011)?4:0);
            short index = (short)(slot + offset);
            if(RecordCache.getRootView().cache.getIndexEntry((short)this.duration, (short)(4005 + (slot + offset << 1))) != -1) {
               tile.frame = this.slots[index].frames;
               tile.setFrame(tile.frameIndex);
               tile.setFrame(0);
               boolean enabled = this.enabled;
               // turned changes, and the tile is invalidated, only when it differs from enabled.
               if(tile.turned != enabled) {
                  tile.turned = enabled;
                  tile.invalidate();
               }
            }
         }
      }

      this.updateFixedSlots();
   }

   public final void onResume() {
      this.clearSlots();
      this.releaseSlots();
      ((GameMain)GameGlobals.state.camera).storage.purgeUnused();
      super.onResume();
   }

   public final void resetState() {
      super.resetState();
   }

   public final void setSelected(int selectedIndex) {
      if(this.selectedIndex != selectedIndex) {
         // Tiles are rebound only when slots and tileMap are loaded; an unchanged index does
         // nothing.
         this.selectedIndex = selectedIndex;
         if(this.isEnabled()) {
            this.updateFixedSlots();
         }
      }

   }

   public final int getKind() {
      return 31;
   }

   public final void onHide() {
      this.setVisible(false);
      super.resetState();
   }

   // Maps a record number to its child tile index; selectable ranges collapse to one tile
   private static short slotIndex(short slotNumber) {
      // Examples: 4011 gives 3, 4019 gives 7 and then 3, 4021 gives 8 and then 4, 4023 gives 9 and
      // then 5, and 4033 gives 14 and then 6.
      short index = (short)((short)(slotNumber - 4005) / 2);
      if(index >= 3 && index <= 7) {
         index = 3;
      } else if(index > 7 && index < 9) {
         index = (short)(index - 4);
      } else if(index >= 9 && index <= 13) {
         index = 5;
      } else if(index > 13) {
         index = (short)(index - 8);
      }

      return index;
   }

   private void clearSlots() {
      if(this.countChildren() > 0) {
         // Walks from the last child down, so detaching children does not disturb the indices
         // still to visit.
         for(int i = this.countChildren() - 1; i >= 0; --i) {
            AnimatedTile tile = (AnimatedTile)this.getChild(i);
            tile.frame = null;
            tile.setFrame(tile.frameIndex);
            tile.setParent(null);
         }
      }

   }

   private void updateFixedSlots() {
      // Only slot 3 is checked before the selectable ranges are read.
      boolean missing = this.slots[3] == null;
      if(!missing) {
         AnimatedTile tile = (AnimatedTile)this.getChild(slotIndex((short)4011));
         // Tile 3 shows slots[3 + selectedIndex] and tile 5 shows slots[9 + selectedIndex];
         // selectedIndex 2 picks slots 5 and 11.
         tile.frame = this.slots[3 + (short)this.selectedIndex].frames;
         tile.setFrame(tile.frameIndex);
         tile.setFrame(0);
         boolean enabled = this.enabled;
         if(tile.turned != enabled) {
            tile.turned = enabled;
            tile.invalidate();
         }

         tile = (AnimatedTile)this.getChild(slotIndex((short)4023));
         tile.frame = this.slots[9 + (short)this.selectedIndex].frames;
         tile.setFrame(tile.frameIndex);
         tile.setFrame(0);
         enabled = this.enabled;
         if(tile.turned != enabled) {
            tile.turned = enabled;
            tile.invalidate();
         }
      }

   }

   private void releaseSlots() {
      if(this.slots != null) {
         for(int i = 0; i < this.slotCount; ++i) {
            if(this.slots[i] != null) {
               UpdatableComponent component;
               if((component = this.slots[i]) != null) {
                  component.update();
                  component.owner = null;
               }

               this.slots[i] = null;
            }
         }

         // With slots null, isEnabled is false until onEnter loads the slots again.
         this.slots = null;
      }
   }
}
