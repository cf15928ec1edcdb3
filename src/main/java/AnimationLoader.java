/**
 * Loads one sprite animation by polling. Each reset() call nudges the source resource and, when
 * present, the parent resource. Once both are ready it parses the source buffer into a
 * SpriteFrames holding per-frame data and an image. It then lets go of both resources, so the
 * parse runs at most once per load. The parse reads an offset table first: section 0 holds the
 * frame records and section 1 the image. When a parent exists, the image is decoded with alpha
 * taken from the parent's data. update() drops the frames and the resources.
 */
public final class AnimationLoader extends UpdatableComponent {
   /**
    * Stays null until reset() finishes a parse; isReady() and the early exit in reset() both key
    * off it.
    */
   public SpriteFrames frames;
   private StreamedResource parent;
   /**
    * Only the constructor without a parent sets this; it gates whether reset() also drives the
    * parent resource.
    */
   private boolean autoLoad;
   private BaseAction source;

   public AnimationLoader(int id, ResourceSource resources) {
      super(id, resources);
      this.autoLoad = true;
      this.source = resources.load(8, id);
   }

   public AnimationLoader(int id, StreamedResource parent, ResourceSource resources) {
      super(id, resources);
      this.parent = parent;
      this.source = resources.load(8, id);
   }

   public final boolean isReady() {
      return this.frames != null;
   }

   /**
    * Safe to call every tick: it returns at once when frames already exist, and it does nothing
    * beyond nudging while the source, or a required parent, is still loading.
    */
   public final void reset() {
      if(!this.isReady()) {
         if(!this.source.isReady()) {
            this.source.reset();
         }

         if(this.parent != null && this.autoLoad && !this.parent.isReady()) {
            this.parent.reset();
         }

         if(this.source.isReady()) {
            // With no parent only the source must be ready; with a parent, both must be ready
            // before parsing begins.
            if(this.parent != null && this.parent.isReady() || this.parent == null) {
               this.frames = new SpriteFrames();
               ByteReader reader = this.source.timer;
               // The offsets in the table count from the start of the buffer, so the read position
               // is rewound before the header is read.
               reader.pos = 0;
               int sectionCount = RecordCache.readInt(reader);
               int[] sectionOffsets = new int[sectionCount];

               for(int i = 0; i < sectionCount; ++i) {
                  sectionOffsets[i] = RecordCache.readInt(reader);
               }

               reader.pos = sectionOffsets[0];
               short frameCount = GameGlobals.readBigEndianShort(reader);
               // Eight shorts per frame, so frameCount << 3 is frameCount * 8; for example, 3
               // frames need 24 slots.
               short[] frameData = new short[frameCount << 3];

               // Each frame holds eight values, stored in reversed pairs
               for(int frame = 0; frame < frameCount; ++frame) {
                  short value0 = GameGlobals.readBigEndianShort(reader);
                  short value1 = GameGlobals.readBigEndianShort(reader);
                  short value2 = GameGlobals.readBigEndianShort(reader);
                  short value3 = GameGlobals.readBigEndianShort(reader);
                  short value4 = GameGlobals.readBigEndianShort(reader);
                  short value5 = GameGlobals.readBigEndianShort(reader);
                  short value6 = GameGlobals.readBigEndianShort(reader);
                  short value7 = GameGlobals.readBigEndianShort(reader);
                  // For frame 2, base is 16, so the first pair read lands at slots 22-23 and the
                  // last pair at slots 16-17.
                  int base = frame << 3;
                  frameData[base + 6] = value0;
                  frameData[base + 7] = value1;
                  frameData[base + 4] = value2;
                  frameData[base + 5] = value3;
                  frameData[base + 2] = value4;
                  frameData[base + 3] = value5;
                  frameData[base] = value6;
                  frameData[base + 1] = value7;
               }

               this.frames.frameData = frameData;
               reader.pos = sectionOffsets[1];
               // The alpha variant needs the parent's data, which is why parsing waited for the
               // parent to be ready.
               ImageResource image = this.parent != null?GameGlobals.readImageWithAlpha(reader, this.parent.data):GameGlobals.readImage(reader);
               this.frames.owner = image;
               this.releaseResources();
            }
         }
      }

   }

   /**
    * Returns the source to its owner and clears the parent's owner link. Both fields are nulled,
    * so a second call does nothing.
    */
   private void releaseResources() {
      if(this.source != null) {
         this.source.owner.release(this.source);

         this.source = null;
      }

      if(this.parent != null) {
         this.parent.update();
         this.parent.owner = null;

         this.parent = null;
      }

   }

   /**
    * Unlike releaseResources, this also discards parsed frames, so isReady() turns false again.
    */
   public final void update() {
      this.releaseResources();
      this.frames = null;
   }
}
