/**
 * Holds an owner hook, a slot, flip, state and frame bytes, and a 12-int bounds array.
 * getScreenBounds returns the base rectangle in entries 0 to 3, with the offsets from setOffset
 * (entries 4 to 7) added when flipped is nonzero. attach and readState both reset frame to 0.
 */
public abstract class AnimatedSprite extends EventHook {
  public EventHook owner;

  public int slot;

  public byte flipped;
  public byte state;
  public byte frame;
  public int[] bounds = new int[12];

  public final short[] getScreenBounds(){
    short[] result;
    int[] src = bounds;
    // Each sum is cast to short, so a total outside the short range wraps instead of being
    // clamped.
    if (flipped != 0)
      result = RecordCache.newShortQuad((short) (src[0] + src[4]), (short) (src[1] + src[5]), (short) (src[2] + src[6]), (short) (src[3] + src[7]));
    else
      result = RecordCache.newShortQuad((short) src[0], (short) src[1], (short) src[2], (short) src[3]);
    return result;
  }

  public final void setOffset(short offX, short offY, short offW, short offH){
    int[] src = bounds;
    src[4] = offX;
    src[5] = offY;
    src[6] = offW;
    src[7] = offH;
  }

  public final void attach(EventHook owner, int slot){
    this.owner = owner;
    this.slot = slot;
    frame = 0;
    state = 0;
  }

  public void readState(SerialObject obj){
    owner = (EventHook) obj.readValue((byte)0, true);
    slot = obj.reader.readInt();
    boolean isFlipped = (obj.reader.readByte() != 0);
    boolean wasUnflipped = (flipped == 0);
    if (isFlipped != wasUnflipped){
      flipped = (byte) (isFlipped ? 0 : 1);
      frame = 0;
    }
  }

}
