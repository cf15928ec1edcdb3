/**
 * Serializes four parts of game state into the four ByteWriter blocks of protocols[0] and restores
 * them. write(n) fills block n and read(n) consumes it in the same field order. For blocks 0 to 2,
 * write marks the block with setFlag(true), and read returns without changes when flagState is
 * false. Block 3 is handed whole to the main timer's save and load. Fixed-size padding keeps every
 * record at a constant position whether or not it holds data.
 */
public final class SaveCodec {

  public SaveFile[] protocols;

  public SaveCodec(){
    protocols = new SaveFile[2];
    // The save name is a NullTermString made from '\0' with the bytes of "a" appended.
    NullTermString name = new NullTermString(new NullTermString('\0').concat(RecordCache.stringToBytes("a")));
    // Block sizes follow the layouts: 26 bytes of settings, and 600 = 100 key entries × (4-byte
    // int + 2-byte short).
    protocols[0] = new SaveFile(name, new ByteWriter[] {
      new ByteWriter(26),
      new ByteWriter(600),
      new ByteWriter(67326),
      new ByteWriter(4260),
    });
  }

  public final void write(int slot){
    SaveFile file = protocols[0];
    switch (slot) {
      // Field order must match read(0). That case consumes the same 26 bytes
      // (1+2+1+1+2+2+1+1+4+4+4+1+1+1) but keeps only enabled, start, step, visible and dirty.
      case 0: {
        Settings settings = ((GameMain) GameGlobals.state.camera).inputState;
        ByteWriter block = file.entryAt(0);
        ChannelController stage = GameGlobals.getStage();
        boolean enabled = stage.enabled;
        AudioPlayerController playback = stage.display;
        RecordCache.acquireLock();
        short volume = playback.volume;
        int idx = RecordCache.threadSlot(Thread.currentThread());
        GameGlobals.scores[idx]--;
        // Both values are narrowed to one byte each, so read(0) reads them back with readByte.
        byte start = (byte) settings.start;
        byte step = (byte) settings.step;
        block.writeByte((byte) (enabled ? 1 : 0));
        block.writeShort(volume);
        block.writeByte((byte) 0);
        block.writeByte((byte) 0);
        block.writeShort((short) 0);
        block.writeShort((short) 0);
        block.writeByte((byte) 0);
        block.writeByte(start);
        block.writeInt(1);
        block.writeInt(1);
        block.writeInt(0);
        block.writeByte(step);
        block.writeByte((byte) (settings.visible ? 1 : 0));
        block.writeByte((byte) (settings.dirty ? 1 : 0));
        // The flag is what read(0) checks; an unflagged block leaves the settings untouched.
        block.setFlag(true);
        return;
      }
      case 1: {
        InputState input = ((GameMain) GameGlobals.state.camera).dialogMenu;
        ByteWriter block = file.entryAt(1);
        // forEachEntry writes the existing key entries and returns how many it wrote. Padding then
        // brings the total to 100; for example, 37 keys are followed by 63 empty entries. Each
        // empty entry has key 0xFFFFFFFF, which read(1) skips.
        int i = input.keys.forEachEntry(block);
        // fill the remaining key slots with empty entries
        while (i < 0x64){
          block.writeInt(0xFFFFFFFF);
          block.writeShort((short) 0xFFFF);
          i++;
        }
        block.setFlag(true);
        return;
      }
      case 2: {
        PlayerState state = RecordCache.getRootView();
        ByteWriter block = file.entryAt(2);
        // Every write below must stay in step with the matching read in read(2), including textC
        // being written at two places.
        block.writeShort(state.target);
        block.writeShort(state.cursor);
        block.writeShort(state.top);
        for (int i = 0; i < 5; i++){
            block.writeShort(state.stack[i]);
        }
        block.writeShort(state.depth);
        state.cache.save(block);
        Equipment equipment = state.script;
        for (int i = 0; i < 2; i++){
          ByteSlot entry = equipment.slots[i];
          entry.writeTo(block);
        }
        ScreenRouter router = state.router;
        block.writeInt(router.mode);
        block.writeShort(router.lastStyle);
        block.writeString(router.title, 200);
        block.writeInt(router.lastIndex);
        block.writeString(router.textC, 200);
        block.writeString(router.textA, 200);
        block.writeString(router.textB, 200);
        block.writeString(router.textC, 200);
        block.writeString(router.textD, 200);
        block.writeInt(router.count);
        block.writeShort(router.style);
        for (int i = 0; i < 10; i++){
          block.writeString(router.pages[i], 50);
          block.writeShort(router.pageStyles[i]);
        }
        block.writeInt(router.pageCount);
        block.writeByte((byte) (router.dirty ? 1 : 0));
        block.writeString(router.labelA, 15);
        block.writeString(router.labelB, 15);
        block.writeShort(router.styleA);
        block.writeShort(router.styleB);
        block.writeShort(router.styleC);
        block.writeInt(router.countHint);
        block.writeInt(router.durationHint);
        block.writeInt(router.difficultyHint);
        block.writeInt(router.columnHint);
        // Exactly 10 shorts of sizes are written; readShorts in read(2) takes the same count.
        block.writeShorts(router.sizes, 10);
        BattleSession session = state.session;
        block.writeInt(session.state);
        block.writeInt(session.itemIndex);
        block.writeInt(session.enemyTotal);
        // unused entries are padded to their fixed record size
        if (session.enemies != null) {
          for (int i = 0; i < 15; i++){
            // A record is written only when i is below both enemyTotal and itemIndex; otherwise
            // 0x7E (126) zero bytes are written. With enemyTotal 4 and itemIndex 2, records 0 and
            // 1 hold data and records 2 to 14 are padding.
            if (!(i < session.enemyTotal && i < session.itemIndex)) {
              for (int j = 0; j < 0x7E; j++){
                block.writeByte((byte) 0);
              }
            } else {
              Look look = session.enemies[i];
              block.writeString(look.text, 40);
              block.writeString(look.sequence, 7);
              block.writeInt(look.points);
              block.writeInt(look.bonus);
              block.writeInt(look.duration);
              block.writeInt(look.timeLimit);
            }
          }
        } else {
          // A null enemies array is written as 15 padding records, the same size as a full table.
          for (int i = 0; i < 15; i++){
            for (int j = 0; j < 0x7E; j++){
              block.writeByte((byte) 0);
            }
          }
        }
        block.writeInt(session.itemTotal);
        if (session.items != null) {
          for (int i = 0; i < 15; i++){
            // Item records follow the same rule; the 0x2E (46) padding bytes equal one Kit record
            // of 10 ints and 3 shorts.
            if (!(i < session.itemTotal && i < session.itemIndex)) {
              for (int j = 0; j < 0x2E; j++){
                block.writeByte((byte) 0);
              }
            } else {
              Kit kit = session.items[i];
              block.writeInt(kit.targetHits);
              block.writeInt(kit.typeC);
              block.writeInt(kit.chanceLow);
              block.writeInt(kit.weightA);
              block.writeInt(kit.weightB);
              block.writeInt(kit.weightC);
              block.writeInt(kit.startDelay);
              block.writeInt(kit.maxHits);
              block.writeInt(kit.reward);
              block.writeInt(kit.bonus);
              block.writeShort(kit.typeA);
              block.writeShort(kit.typeB);
              block.writeShort(kit.stepCount);
            }
          }
        } else {
          for (int i = 0; i < 15; i++){
            for (int j = 0; j < 0x2E; j++){
              block.writeByte((byte) 0);
            }
          }
        }
        block.setFlag(true);
        return;
      }
      case 3: {
        RecordCache timer = ((GameMain) GameGlobals.state.camera).mainTimer;
        ByteWriter block = file.entryAt(3);
        // The timer writes its own format and the flag is not set here; read(3) likewise loads
        // without checking it.
        timer.save(block);
        return;
      }
      default:
        return;
    }
  }

  public final void read(int slot){
    SaveFile file = protocols[0];
    switch (slot) {
      case 0: {
        Settings settings = ((GameMain) GameGlobals.state.camera).inputState;
        ByteWriter block = file.entryAt(0);
        if (block.flagState){
          boolean enabled = block.readBoolean();
          // Values not kept are still read, so that the position stays aligned with the 26-byte
          // layout.
          block.readShort();
          block.readByte();
          block.readBoolean();
          block.readShort();
          block.readShort();
          block.readBoolean();
          byte start = block.readByte();
          block.readInt();
          block.readInt();
          block.readInt();
          byte step = block.readByte();
          boolean visible = block.readBoolean();
          boolean dirty = block.readBoolean();
          // visible and dirty are only ever set to true, so a loaded false never clears a flag
          // that is already set.
          if (visible){
            settings.visible = true;
          }
          if (dirty){
            settings.dirty = true;
          }
          ChannelController stage = GameGlobals.getStage();
          settings.step = step;
          stage.setEnabled(enabled);
          settings.start = start;
        }
        return;
      }
      case 1: {
        InputState input = ((GameMain) GameGlobals.state.camera).dialogMenu;
        ByteWriter block = file.entryAt(1);
        if (!block.flagState) return;
        for (int i = 0; i < 0x64; i++){
          int key = block.readInt();
          short action = block.readShort();
          // Entries with key 0xFFFFFFFF are the padding written by write(1) and are not stored.
          if (key != 0xFFFFFFFF){
            input.keys.setShort(key, action);
          }
        }
        return;
      }
      case 2: {
        PlayerState state = RecordCache.getRootView();
        ByteWriter block = file.entryAt(2);
        if (!block.flagState) return;
        state.target = block.readShort();
        state.cursor = block.readShort();
        state.top = block.readShort();
        for (int i = 0; i < 5; i++){
            state.stack[i] = block.readShort();
        }
        state.depth = block.readShort();
        state.cache.load(block);
        Equipment equipment = state.script;
        for (int i = 0; i < 2; i++){
          ByteSlot entry = equipment.slots[i];
          entry.readFrom(block);
        }
        ScreenRouter router = state.router;
        router.mode = block.readInt();
        router.lastStyle = block.readShort();
        // Each loaded string takes the place of what the field held (append sets the text).
        router.title.append(block.readString());
        router.lastIndex = block.readInt();
        router.textC.append(block.readString());
        router.textA.append(block.readString());
        router.textB.append(block.readString());
        router.textC.append(block.readString());
        router.textD.append(block.readString());
        router.count = block.readInt();
        router.style = block.readShort();
        for (int i = 0; i < 10; i++){
          router.pages[i].append(block.readString());
          router.pageStyles[i] = block.readShort();
        }
        router.pageCount = block.readInt();
        router.dirty = block.readBoolean();
        router.labelA.append(block.readString());
        router.labelB.append(block.readString());
        router.styleA = block.readShort();
        router.styleB = block.readShort();
        router.styleC = block.readShort();
        router.countHint = block.readInt();
        router.durationHint = block.readInt();
        router.difficultyHint = block.readInt();
        router.columnHint = block.readInt();
        block.readShorts(router.sizes, 10);
        BattleSession session = state.session;
        session.state = block.readInt();
        session.itemIndex = block.readInt();
        session.enemyTotal = block.readInt();
        // The array is replaced only for a positive total; its length is enemyTotal, and only
        // indices below both enemyTotal and itemIndex are filled. With enemyTotal 3 and itemIndex
        // 5, records 0 to 2 are read, and the other 12 are skipped as 126 bytes each.
        if (session.enemyTotal > 0) {
            session.enemies = null;
            session.enemies = new Look[session.enemyTotal];
        }
        for (int i = 0; i < 15; i++){
          if (i < session.enemyTotal && i < session.itemIndex) {
            session.enemies[i] = new Look();
            Look look = session.enemies[i];
            look.text = new NullTermString('\0');
            look.text.append(block.readString());
            look.sequence = new NullTermString('\0');
            look.sequence.append(block.readString());
            look.points = block.readInt();
            look.bonus = block.readInt();
            look.duration = block.readInt();
            look.timeLimit = block.readInt();
          } else {
            // Skips one 126-byte padding record, as written for unused entries.
            for (int j = 0; j < 0x7E; j++){
              block.readByte();
            }
          }
        }
        session.itemTotal = block.readInt();
        // Items follow the same rule as enemies: the array is resized only for a positive total,
        // and unused records are skipped as 46 bytes each.
        if (session.itemTotal > 0) {
            session.items = null;
            session.items = new Kit[session.itemTotal];
        }
        for (int i = 0; i < 15; i++){
          if (i < session.itemTotal && i < session.itemIndex) {
            session.items[i] = new Kit();
            Kit kit = session.items[i];
            kit.targetHits = block.readInt();
            kit.typeC = block.readInt();
            kit.chanceLow = block.readInt();
            kit.weightA = block.readInt();
            kit.weightB = block.readInt();
            kit.weightC = block.readInt();
            kit.startDelay = block.readInt();
            kit.maxHits = block.readInt();
            kit.reward = block.readInt();
            kit.bonus = block.readInt();
            kit.typeA = block.readShort();
            kit.typeB = block.readShort();
            kit.stepCount = block.readShort();
          } else {
            for (int j = 0; j < 0x2E; j++){
              block.readByte();
            }
          }
        }
        return;
      }
      case 3: {
        RecordCache timer = ((GameMain) GameGlobals.state.camera).mainTimer;
        ByteWriter block = file.entryAt(3);
        // The timer reads its own format, matching write(3).
        timer.load(block);
        return;
      }
      default:
        return;
    }
  }

}
