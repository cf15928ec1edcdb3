/**
 * Drives a staggered set of ShapeAnimator tracks over the cells of recordStore. onAttach prunes
 * some cells, lays out the row and animates each fully visible cell from x = -width to its left
 * edge. onResume rebuilds the list for every at least partly visible cell with the path reversed
 * and runs timerBar backwards. scrollLimit marks where the last animator ends. isFocusable and
 * isClosable poll spriteList.offset and timerBar.offset against it to report when entering or
 * leaving has finished.
 */
public final class BattleScene2 extends GameScene {

  private AnimationTrack timerBar;
  private AnimationTrack spriteList;
  private short spriteCount;
  /**
   * Set to spriteCount × 0xA7 (167), the value passed for the last animator's final entry; three
   * animated cells give 501.
   */
  private int scrollLimit;

  public final void bindChildren(){
    super.bindChildren();
    // Held so onReset and onResume can register it and onDispose can unregister it.
    timerBar = (AnimationTrack) resource.model.getValue(3);
    SortedList list = ((GameMain) GameGlobals.state.camera).animationPlayer;
    // Entries are added only while the shared player list is empty, so a second bindChildren does
    // not add duplicates.
    if (list.items.size() == 0){
      ConfigEntry entry = new ConfigEntry(1, RecordCache.getText(688149, 4), RecordCache.getText(688149, 5), 0x115);
      list.addSorted(entry);
      entry = new ConfigEntry(2, RecordCache.getText(688149, 6), RecordCache.getText(688149, 7), 0x10e);
      list.addSorted(entry);
      entry = new ConfigEntry(3, RecordCache.getText(688149, 8), RecordCache.getText(688149, 9), 0x120);
      list.addSorted(entry);
      entry = new ConfigEntry(4, RecordCache.getText(688149, 10), RecordCache.getText(688149, 11), 0x124);
      list.addSorted(entry);
      entry = new ConfigEntry(5, RecordCache.getText(688149, 12), RecordCache.getText(688149, 13), 0x128);
      list.addSorted(entry);
    }
  }

  public final void onAttach(){
    super.onAttach();
    rightBar.applyState(-1, -27);
    SaveFile proto = GameGlobals.getEngine().protocols[0];
    // While entry 2 of the first save file is not flagged, the child matched by 0x12 is dropped
    // before layout.
    boolean unlocked = proto.entryAt(2).flagState;
    if (!unlocked){
      int idx = RecordCache.indexOfChild(this.recordStore, 0x12);
      if (idx >= 0) RecordCache.removeAt(this.recordStore, idx);
    }
    int mode = ((GameMain) GameGlobals.state.camera).settingsState.mode;
    // Settings mode 0 likewise drops the child matched by -31.
    if (mode == 0){
      int idx = RecordCache.indexOfChild(this.recordStore, -31);
      if (idx >= 0) RecordCache.removeAt(this.recordStore, idx);
    }
    // Runs after both removals, so the row is arranged from the pruned children.
    GameGlobals.arrangeRow(this.recordStore, savedIndex);
    ((GameMain) GameGlobals.state.camera).menuState.pressKey(1);
    spriteList = new AnimationTrack();
    spriteCount = 0;
    scrollLimit = 0;
    Widget cell;
    Channel store = this.recordStore;
    for (int i = 0; i < store.count; i++){
      cell = store.children[i];
      short cellTop = cell.getAbsoluteTop();
      short storeTop = this.recordStore.getAbsoluteTop();
      short cellBottom = (short) (cellTop + cell.height);
      short storeBottom = (short) (storeTop + this.recordStore.height);
      // only cells lying fully inside the visible store area are animated
      if ((cellTop >= storeTop) && (cellBottom <= storeBottom)){
        // The count is raised before use, so the first animated cell uses 1 × 0xA7 = 167 and the
        // second uses 334.
        spriteCount = (short)(spriteCount + 1);
        int[] position = new int[2];
        short[] samples = RecordCache.newSectionIndex((short) 4);
        samples[5] = 1;
        // Entries 0 and 1 both take x = -cell.width and 0, entry 2 takes x = left + 12 at count ×
        // 167 − 50, and entry 3 takes x = left at count × 167. For the second cell that is 284 and
        // then 334, so each cell trails the previous one by 167.
        position[0] = -cell.width;
        position[1] = cell.top;
        GameGlobals.packCodeBits(0, 0, position, samples);
        GameGlobals.packCodeBits(1, 0, position, samples);
        position[0] = cell.left + 12;
        GameGlobals.packCodeBits(2, (spriteCount * 0xA7) - 50, position, samples);
        position[0] = cell.left;
        GameGlobals.packCodeBits(3, spriteCount * 0xA7, position, samples);
        ShapeAnimator anim = new ShapeAnimator();
        // attach is called twice: first to make the cell the owner, keeping the current slot, then
        // to set slot 1 once samples is filled. Each call resets frame and state to 0.
        anim.attach(cell, anim.slot);
        anim.samples = samples;
        anim.attach(anim.owner, 1);
        spriteList.addChild(anim);
      }
    }
    scrollLimit = spriteCount * 0xA7;
    // The overlay is attached hidden; isFocusable shows it once the sprite list has passed
    // scrollLimit.
    overlay.setTarget(this.overlayImage);
    overlay.setVisible(false);
    overlay.setParent(this.recordStore);
  }

  public final void onReset(){
    timerBar.register();
    timerBar.looping = false;
    spriteList.register();
    spriteList.looping = false;
    // Ticks the new list once with zeros, right after registering it.
    spriteList.onTick(0, 0);
  }

  public final void onResume(){
    this.register();
    timerBar.register();
    // Negating the speed runs the bar the other way; isClosable waits until its offset has fallen
    // to 0 or below.
    timerBar.speed = -timerBar.speed;
    timerBar.looping = false;
    // The old animators are unregistered and dropped before the list is rebuilt for the exit pass.
    clearSpriteList();
    spriteList = new AnimationTrack();
    spriteCount = 0;
    scrollLimit = 0;
    Widget cell;
    Channel store = this.recordStore;
    for (int i = 0; i < store.count; i++){
      cell = store.children[i];
      short cellTop = cell.getAbsoluteTop();
      short storeTop = this.recordStore.getAbsoluteTop();
      short cellBottom = (short) (cellTop + cell.height);
      short storeBottom = (short) (storeTop + this.recordStore.height);
      // cells at least partly inside the visible store area are animated
      boolean visible = (cellTop >= storeTop) && (cellBottom <= storeBottom)
          || (cellBottom >= storeTop) && (cellBottom <= storeBottom)
          || (cellTop >= storeTop) && (cellTop <= storeBottom);
      if (visible){
        spriteCount = (short)(spriteCount + 1);
        int[] position = new int[2];
        short[] samples = RecordCache.newSectionIndex((short) 4);
        samples[5] = 1;
        // Mirrors onAttach: cells start at their left edge and end at x = -cell.width, using the
        // same 167-step spacing.
        position[0] = cell.left;
        position[1] = cell.top;
        GameGlobals.packCodeBits(0, 0, position, samples);
        GameGlobals.packCodeBits(1, 0, position, samples);
        position[0] = cell.left + 12;
        GameGlobals.packCodeBits(2, (spriteCount * 0xA7) - 50, position, samples);
        position[0] = -cell.width;
        GameGlobals.packCodeBits(3, spriteCount * 0xA7, position, samples);

        ShapeAnimator anim = new ShapeAnimator();
        anim.attach(cell, anim.slot);
        anim.samples = samples;
        anim.attach(anim.owner, 1);
        spriteList.addChild(anim);
      }
    }
    scrollLimit = spriteCount * 0xA7;
    spriteList.looping = false;
    spriteList.register();
  }

  public final boolean isFocusable(){
    // Once offset reaches scrollLimit, both tracks stop and the overlay becomes visible. The
    // method then returns true; until then it returns false.
    if (!(spriteList.offset < scrollLimit)){
      timerBar.unregister();
      spriteList.unregister();
      overlay.setVisible(true);
      return true;
    }
    return false;
  }

  public final boolean isClosable(){
    if (spriteList.offset >= scrollLimit){
      // Closing needs both tracks to be done: the sprite list at scrollLimit and the reversed
      // timer bar at 0 or below.
      if (timerBar.offset <= 0){
        timerBar.unregister();
        spriteList.unregister();
        return true;
      }
    }
    return false;
  }

  public final void onDispose() {
    this.unregister();
    if (timerBar != null){
      // Checked first, so a bar that is already stopped is not unregistered again.
      if (timerBar.isRegistered()) timerBar.unregister();
    }
    timerBar = null;
    clearSpriteList();
    if (this.recordStore != null){
      // Each child is cleared before the store itself, and count is then zeroed.
      for (int i = 0; i < this.recordStore.count; i++){
        Cannon child = this.recordStore.getItem(i);
        RecordCache.clearChild(child);
      }
      RecordCache.clearAll(this.recordStore);
      this.recordStore.count = 0;
    }
    super.onDispose();
  }

  public final boolean acceptsKey(int input){
    // Input 0 is answered by syncing entry 1 of the first save file; any other input goes to the
    // superclass.
    if (input == 0){
      SaveFile proto = GameGlobals.getEngine().protocols[0];
      return proto.sync(1);
    }
    return super.acceptsKey(input);
  }

  private void clearSpriteList(){
    // Called from both onResume and onDispose; it does nothing when the list is already null.
    if (this.spriteList == null) {
      return;
    }
    if (this.spriteList.isRegistered())
      this.spriteList.unregister();
    this.spriteList.offset = 0;
    // Offset is rewound and looping turned back on before the track is released.
    this.spriteList.looping = true;
    for (int i = 0; i < this.spriteList.children.size(); i++){
      ShapeAnimator anim = (ShapeAnimator) this.spriteList.children.elementAt(i);
      this.spriteList.removeChild(anim);
    }
    this.spriteList = null;
  }

}
