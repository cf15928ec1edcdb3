/**
 * All blocks live in protocols[0]; protocols[1] is never set here.
 */
public final class SaveCodec {

  public SaveFile[] protocols;

  public SaveCodec(){
    protocols = new SaveFile[2];
    NullTermString name = new NullTermString(new NullTermString('\0').concat(RecordCache.stringToBytes("a")));
    // The sizes match the write layouts. Block 0 is the 26 bytes of write(0). Block 1 is 0x64
    // entries of an int and a short, 100 × 6 = 600.
    SaveFile groups = new SaveFile(name, new ByteWriter[] {
      new ByteWriter(26),
      new ByteWriter(600),
      new ByteWriter(67326),
      new ByteWriter(4260),
    });
    protocols[0] = groups;
  }

  public final void write(int slot){
    SaveFile proto = protocols[0];
    switch (slot) {
      // Field order must match read(0). That case consumes the same 26 bytes
      // (1+2+1+1+2+2+1+1+4+4+4+1+1+1) but keeps only enabled, startX, startY, visible and dirty.
      case 0: {
        Settings settings = ((GameMain) GameGlobals.state.camera).inputState;
        ByteWriter block = proto.entryAt(0);
        ChannelController sm = GameGlobals.getStage();
        boolean enabled = sm.enabled;
        AudioPlayerController playback = sm.display;
        RecordCache.acquireLock();
        short currentTime = playback.volume;
        int idx = RecordCache.threadSlot(Thread.currentThread());
        GameGlobals.scores[idx]--;
        byte startX = (byte) settings.start;
        byte startY = (byte) settings.step;
        if (enabled){
          block.writeByte((byte) 1);
        } else {
          block.writeByte((byte) 0);
        }
        block.writeShort(currentTime);
        block.writeByte((byte) 0);
        block.writeByte((byte) 0);
        block.writeShort((short) 0);
        block.writeShort((short) 0);
        block.writeByte((byte) 0);
        block.writeByte(startX);
        block.writeInt(1);
        block.writeInt(1);
        block.writeInt(0);
        block.writeByte(startY);
        if (settings.visible){
          block.writeByte((byte) 1);
        } else {
          block.writeByte((byte) 0);
        }
        if (settings.dirty){
          block.writeByte((byte) 1);
        } else {
          block.writeByte((byte) 0);
        }
        // Marks the block valid; read skips blocks whose flag is unset.
        block.setFlag(true);
        return;
      }
      case 1: {
        InputState input = ((GameMain) GameGlobals.state.camera).dialogMenu;
        ByteWriter block = proto.entryAt(1);
        int i = input.keys.forEachEntry(block);
        // fill the remaining key slots with empty entries
        while (i < 0x64){
          // An all-ones key marks an empty entry, and read(1) skips it. Padding keeps block 1 at
          // exactly 0x64 entries.
          block.writeInt(0xFFFFFFFF);
          block.writeShort((short) 0xFFFF);
          i++;
        }
        block.setFlag(true);
        return;
      }
      case 2: {
        PlayerState state = RecordCache.getRootView();
        ByteWriter block = proto.entryAt(2);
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
        ScreenRouter sound = state.router;
        block.writeInt(sound.mode);
        block.writeShort(sound.lastStyle);
        block.writeString(sound.title, 200);
        block.writeInt(sound.lastIndex);
        block.writeString(sound.textC, 200);
        block.writeString(sound.textA, 200);
        block.writeString(sound.textB, 200);
        block.writeString(sound.textC, 200);
        block.writeString(sound.textD, 200);
        block.writeInt(sound.count);
        block.writeShort(sound.style);
        for (int i = 0; i < 10; i++){
          block.writeString(sound.pages[i], 50);
          block.writeShort(sound.pageStyles[i]);
        }
        block.writeInt(sound.pageCount);
        if (sound.dirty){
          block.writeByte((byte) 1);
        } else {
          block.writeByte((byte) 0);
        }
        block.writeString(sound.labelA, 15);
        block.writeString(sound.labelB, 15);
        block.writeShort(sound.styleA);
        block.writeShort(sound.styleB);
        block.writeShort(sound.styleC);
        block.writeInt(sound.countHint);
        block.writeInt(sound.durationHint);
        block.writeInt(sound.difficultyHint);
        block.writeInt(sound.columnHint);
        block.writeShorts(sound.sizes, 10);
        BattleSession session = state.session;
        block.writeInt(session.state);
        block.writeInt(session.itemIndex);
        block.writeInt(session.enemyTotal);
        // unused entries are padded to their fixed record size
        if (session.enemies != null) {
          // read skips exactly 0x7E bytes for each enemy record it does not load, so every record
          // here must take that many bytes.
          for (int i = 0; i < 15; i++){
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
          for (int i = 0; i < 15; i++){
            for (int j = 0; j < 0x7E; j++){
              block.writeByte((byte) 0);
            }
          }
        }
        block.writeInt(session.itemTotal);
        // An item record is 10 ints and 3 shorts, 40 + 6 = 46 = 0x2E bytes, the same size used for
        // padding.
        if (session.items != null) {
          for (int i = 0; i < 15; i++){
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
        ByteWriter block = proto.entryAt(3);
        timer.save(block);
        return;
      }
      default:
        return;
    }
  }

  /**
   * Each case must consume fields in the same order and sizes as the matching write case.
   */
  public final void read(int slot){
    SaveFile proto = protocols[0];
    switch (slot) {
      case 0: {
        Settings settings = ((GameMain) GameGlobals.state.camera).inputState;
        ByteWriter block = proto.entryAt(0);
        boolean valid = block.flagState;
        if (valid){
          boolean enabled = block.readBoolean();
          block.readShort();
          block.readByte();
          block.readBoolean();
          block.readShort();
          block.readShort();
          block.readBoolean();
          byte startX = block.readByte();
          block.readInt();
          block.readInt();
          block.readInt();
          byte startY = block.readByte();
          boolean visible = block.readBoolean();
          boolean dirty = block.readBoolean();
          // A stored false leaves visible and dirty as they were; loading only ever sets them.
          if (visible){
            settings.visible = true;
          }
          if (dirty){
            settings.dirty = true;
          }
          ChannelController sm = GameGlobals.getStage();
          settings.step = startY;
          sm.setEnabled(enabled);
          settings.start = startX;
        }
        return;
      }
      case 1: {
        InputState input = ((GameMain) GameGlobals.state.camera).dialogMenu;
        ByteWriter block = proto.entryAt(1);
        boolean valid = block.flagState;
        if (!valid) return;
        for (int i = 0; i < 0x64; i++){
          int key = block.readInt();
          short action = block.readShort();
          if (key != 0xFFFFFFFF){
            input.keys.setShort(key, action);
          }
        }
        return;
      }
      case 2: {
        PlayerState state = RecordCache.getRootView();
        ByteWriter block = proto.entryAt(2);
        boolean valid = block.flagState;
        if (!valid) return;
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
        ScreenRouter sound = state.router;
        sound.mode = block.readInt();
        sound.lastStyle = block.readShort();
        // Each loaded string takes the place of what the field held (append sets the text).
        sound.title.append(block.readString());
        sound.lastIndex = block.readInt();
        sound.textC.append(block.readString());
        sound.textA.append(block.readString());
        sound.textB.append(block.readString());
        sound.textC.append(block.readString());
        sound.textD.append(block.readString());
        sound.count = block.readInt();
        sound.style = block.readShort();
        for (int i = 0; i < 10; i++){
          sound.pages[i].append(block.readString());
          sound.pageStyles[i] = block.readShort();
        }
        sound.pageCount = block.readInt();
        sound.dirty = block.readBoolean();
        sound.labelA.append(block.readString());
        sound.labelB.append(block.readString());
        sound.styleA = block.readShort();
        sound.styleB = block.readShort();
        sound.styleC = block.readShort();
        sound.countHint = block.readInt();
        sound.durationHint = block.readInt();
        sound.difficultyHint = block.readInt();
        sound.columnHint = block.readInt();
        block.readShorts(sound.sizes, 10);
        BattleSession session = state.session;
        session.state = block.readInt();
        session.itemIndex = block.readInt();
        session.enemyTotal = block.readInt();
        // The array is replaced only for a positive count; otherwise the previous array is kept.
        if (session.enemyTotal > 0) {
            session.enemies = null;
            session.enemies = new Look[session.enemyTotal];
        }
        for (int i = 0; i < 15; i++){
          // A record is loaded only below both enemyTotal and itemIndex. Every other slot skips a
          // padded record.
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
            for (int j = 0; j < 0x7E; j++){
              block.readByte();
            }
          }
        }
        session.itemTotal = block.readInt();
        if (session.itemTotal > 0) {
            session.items = null;
            session.items = new Kit[session.itemTotal];
        }
        for (int i = 0; i < 15; i++){
          // The same rule applies here with itemTotal: other slots skip 0x2E bytes.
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
        ByteWriter block = proto.entryAt(3);
        timer.load(block);
        return;
      }
      default:
        return;
    }
  }

}
