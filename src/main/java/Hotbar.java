/**
 * Routes slot presses and releases through two 31-entry short tables. slotItems maps a slot index
 * to a replacement id, where 0 means the index stands for itself. slotIds records which slot id
 * holds each action. setSlot binds on release and unbinds on press, and reports changes to child
 * through events 0xFFFFFF87 to 0xFFFFFF89. Ids 0xB and 0xC instead move the inventory level by
 * 0x33. The constructor installs the instance as GameGlobals.state.camera.
 */
public class Hotbar extends Sprite {

  public Widget handler;
  public boolean enabled;

  public AnimationTrack queue;

  public int selectedSlot;
  public boolean visible3;
  public boolean locked;

  private boolean initialized;
  private short[] slotItems;
  public short[] slotIds;

  public int pendingTicks;

  public long[] timestamps;

  public byte mode;

  public Widget child;

  public void onTick() {}

  public void onStop() {}

  public void onPause() {}

  public final void setSlot(int slotId, boolean pressed){
    switch (slotId){
    case 0:
      return;
    // On release, 0xB raises the level by 0x33 (51) and 0xC lowers it by the same amount; presses
    // are ignored.
    case 0xB:
      if (!pressed){
        GameState state = GameGlobals.state;
        state.inventory.setLevel((short) (state.inventory.level + 0x33));
      }
      return;
    case 0xC:
      if (!pressed){
        GameState state = GameGlobals.state;
        state.inventory.setLevel((short) (state.inventory.level - 0x33));
      }
      return;
    }
    // With slotId 5 and slotItems[5] == 0, slotIndex is 5, actionId is slotItems[5] = 0, and
    // actionData is slotIds[0].
    int slotIndex = slotFor(slotId);
    short actionId = this.slotItems[slotIndex];
    short actionData = this.slotIds[actionId];
    Widget current = this.child;
    if (!pressed){
      // A nonzero actionData means the action is already bound, so nothing new is bound here.
      if (actionData != 0){
        if (actionId == 0 || this.slotFor(actionData) != slotIndex) {
          // conflict: release the action already bound to that slot
          this.setSlot(actionData, true);
          if (!this.initialized)
            this.setSlot(slotId, false);
        }
        return;
      } else {
        this.slotIds[actionId] = (short)slotId;
        this.selectedSlot = slotId;
        // Integer.MAX_VALUE is stored as the pending tick count whenever a new binding is made.
        this.pendingTicks = Integer.MAX_VALUE;

        this.child.dispatchEvent(this.child, 0xFFFFFF88, slotIndex);
        // The second event is sent only if handling the first left child unchanged.
        if (this.child == current)
          this.child.dispatchEvent(this.child, 0xFFFFFF89, slotIndex);
        return;
      }
    } else if (actionData == slotId){
      this.slotIds[actionId] = 0;
      if (this.selectedSlot == slotId){
        this.selectedSlot = 0;
      }
      this.child.dispatchEvent(this.child, 0xFFFFFF87, slotIndex);
    } else if (this.initialized) {
      this.setSlot(actionData, true);
    }
  }

  public final void assignSlot(int slotId, int entryId){
    // Every recorded binding is cleared before the mapping changes, so no old binding survives a
    // remap.
    this.clearSlots();
    this.slotItems[slotId] = (short)entryId;
  }

  public final void clearSlots(){
    for (int i = 0; i < 31; i++)
      this.slotIds[i] = 0;
    this.selectedSlot = 0;
  }

  public final int slotFor(int slot){
    // Zero marks an unmapped index, which then maps to itself.
    if (this.slotItems[slot] != 0){
      return this.slotItems[slot];
    }
    return slot;
  }

  public final Widget findAt(short x, short y){
    return super.findAt(x, y);
  }

  public Hotbar() {
    this.slotItems = new short[31];
    this.slotIds = new short[31];
    this.enabled = true;
    this.timestamps = null;
    this.selectedSlot = 0;
    this.initialized = true;
    this.mode = 0;
    this.queue = new AnimationTrack();
    // Other code casts the camera to GameMain to reach shared state, so that global is set here.
    GameGlobals.state.camera = this;
    this.child = this;
    short[] bounds = GameGlobals.loader.bounds;
    this.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
    GameState state = GameGlobals.state;
    if (state.map == null)
      state.map = new EventRegistrar();
    this.timestamps = new long[2];
    // Entry 0 holds the creation time in milliseconds; entry 1 starts at 0.
    this.timestamps[0] = System.currentTimeMillis();
    this.timestamps[1] = 0;
  }

}
