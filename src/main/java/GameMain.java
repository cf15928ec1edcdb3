/**
 * Application root. The constructor builds every subsystem, fills spriteTable with screen
 * handlers, and registers itself for ticks. onTick then runs startup as a stack of numbered
 * stages. Stage 2 waits on a resource handle; stage 4 loads saved data; stage 7 picks a sound mode
 * from an app property; stage 8 sends a key; stage 9 ends startup by unregistering. Stop, pause
 * and resume are forwarded to screenHolder as key codes -78, -79 and -77, and resume also syncs
 * the first save protocol. restart rebuilds the per-game state objects and then resumes.
 */
public final class GameMain extends Hotbar {

   private ActionStack actionStack;
   public RecordCache mainTimer;
   public SlotPool imageCache;

   private ScreenManager screenStack;
   private ObjectStack resourcePool;

   public PlayerState frameBox;
   public InputController screenHolder;

   public NodeCache pauseMenu;
   public InputState dialogMenu;
   public DialogToggler scoreMenu;

   public SaveCodec cursorState;
   public SlotPool2 itemGrid;

   public ResourceCache storage;

   public Settings inputState;

   public ChannelController menuState;
   public SoundState settingsState;
   public TransitionState soundPlayer;

   public ScoreTimer fontSet;
   public BlinkEffect levelLoader;
   public SortedList animationPlayer;
   public ShapeBuffer[] spriteTable;

    public GameMain() {
        // The millisecond clock is cut to an int to seed the shared random state.
        GameGlobals.state.seed = (int) System.currentTimeMillis();
        this.menuState = new ChannelController();    
        this.inputState = new Settings();
        this.dialogMenu = new InputState();
        this.pauseMenu = new NodeCache();
        this.scoreMenu = new DialogToggler();
        this.cursorState = new SaveCodec();
        this.actionStack = new ActionStack();
        this.frameBox = new PlayerState();
        // restart repeats this exact construct-then-allocate pair when it rebuilds the cache.
        this.mainTimer = new RecordCache(500, 30);
        this.mainTimer.allocate();
        this.soundPlayer = new TransitionState();
        this.screenStack = new ScreenManager();
        this.resourcePool = new ObjectStack(); 
        // The input controller shares the same screen manager and object stack held by this class,
        // not copies.
        InputController controller = this.screenHolder = new InputController();
        controller.sceneManager = this.screenStack;
        controller.actionQueue = this.resourcePool;
        // Each handler is stored at the index held in its own width field after setData. That
        // value must lie in 0..25, and two handlers with the same value would overwrite each
        // other.
        this.spriteTable = new ShapeBuffer[26];
        this.fontSet = new ScoreTimer();
        ShapeBuffer retryScreen = new RetryScreen();
        int[] retryData = new int[]{25, 24, 26, 18};
        retryScreen.setData(6, retryData, 4, 0);
        this.spriteTable[retryScreen.width] = retryScreen;
        ShapeBuffer noOpListener = new NoOpListener();
        int[] noOpData = new int[]{25, 25, 17, 17};
        noOpListener.setData(9, noOpData, 4, 0);
        this.spriteTable[noOpListener.width] = noOpListener;
        ShapeBuffer shieldSkill = new ShieldSkill();
        int[] shieldData = new int[]{26, 21, 23};
        shieldSkill.setData(21, shieldData, 3, 0);
        this.spriteTable[shieldSkill.width] = shieldSkill;
        ShapeBuffer flashSlot = new FlashSlot();
        int[] flashData = new int[]{20, 19, 21, 22};
        flashSlot.setData(22, flashData, 4, 0);
        this.spriteTable[flashSlot.width] = flashSlot;
        ShapeBuffer throwState = new ThrowState();
        int[] throwData = new int[]{21, 23, 25, 23};
        throwState.setData(23, throwData, 4, 0);
        this.spriteTable[throwState.width] = throwState;
        ShapeBuffer pauseScreen = new PauseScreen();
        int[] pauseData = new int[]{21, 23, 25, 24};
        pauseScreen.setData(24, pauseData, 4, 0);
        this.spriteTable[pauseScreen.width] = pauseScreen;
        ShapeBuffer scrollAdapter = new ScrollAdapter();
        int[] scrollData = new int[]{25, 22, 23, 19, 22};
        scrollAdapter.setData(25, scrollData, 5, 0);
        this.spriteTable[scrollAdapter.width] = scrollAdapter;
        // Five SettingsHandler entries differ only in their data and id. The last argument is 1
        // for four of them and 0 for the entry with id 19.
        ShapeBuffer settingsHandler15 = new SettingsHandler();
        int[] settingsData15 = new int[]{25, 24, 25, 21};
        settingsHandler15.setData(15, settingsData15, 4, 1);
        this.spriteTable[settingsHandler15.width] = settingsHandler15;
        ShapeBuffer settingsHandler16 = new SettingsHandler();
        int[] settingsData16 = new int[]{25, 24, 25, 22};
        settingsHandler16.setData(16, settingsData16, 4, 1);
        this.spriteTable[settingsHandler16.width] = settingsHandler16;
        ShapeBuffer settingsHandler17 = new SettingsHandler();
        int[] settingsData17 = new int[]{25, 24, 25, 23};
        settingsHandler17.setData(17, settingsData17, 4, 1);
        this.spriteTable[settingsHandler17.width] = settingsHandler17;
        ShapeBuffer settingsHandler18 = new SettingsHandler();
        int[] settingsData18 = new int[]{25, 24, 25, 24};
        settingsHandler18.setData(18, settingsData18, 4, 1);
        this.spriteTable[settingsHandler18.width] = settingsHandler18;
        ShapeBuffer settingsHandler19 = new SettingsHandler();
        int[] settingsData19 = new int[]{25, 24, 26, 19};
        settingsHandler19.setData(19, settingsData19, 4, 0);
        this.spriteTable[settingsHandler19.width] = settingsHandler19;
        this.levelLoader = new BlinkEffect();
        this.settingsState = new SoundState();
        this.register();
        this.itemGrid = new SlotPool2();
        RecordCache.selectDefaultModel(0);
        this.storage = new ResourceCache();
        this.imageCache = new SlotPool();
        this.animationPlayer = new SortedList(2);
        RecordCache.acquireLock();
        GameGlobals.capacity = 20000;
        int[] counters = GameGlobals.scores;
        // The scores slot for the current thread is decremented once per construction.
        int slot = RecordCache.threadSlot(Thread.currentThread());
        counters[slot]--;
    }

   /**
    * Only event -103 is handled: it runs the resume path, which syncs save data, and then quits.
    * All other events report unhandled.
    */
   public final boolean handleEvent(Widget source, int type, int code) {
      boolean handled = false;
      if(type == -103) {
         this.moveToFront();
         this.onTick();
         GameGlobals.quitApp();
         handled = true;
      }

      return handled;
   }

   public final void onTick(int elapsed, int delta) {
      ActionStack stack = this.actionStack;
      int current = stack.stack[stack.top];
      boolean finished = false;
      if(current == 2) {
         DialogToggler toggler = RecordCache.getPanel();
         // The dirty flag makes the node lookup happen on the first tick only. Stage 2 then stays
         // on top until the handle is valid, which may take several ticks.
         if(!stack.dirty) {
            toggler.host = RecordCache.getResources().resolveNode(0, (short)11, 0);
            stack.dirty = true;
         }

         if(GameGlobals.isHandleValid(toggler.host)) {
            toggler.setEnabled(true);
            stack.pop();
         }
      } else if(current == 4) {
         SaveCodec codec = GameGlobals.getEngine();
         SaveFile protocol = codec.protocols[0];
         // If the record store opens, protocol 0 syncs with argument 0. Otherwise entry 0 is
         // marked dirty and synced with argument 1. Either way, entries 0, 1 and 3 are read
         // afterwards.
         if(GameGlobals.canOpenRecordStore(protocol.path)) {
            protocol.sync(0);
         } else {
            protocol.entryAt(0).dirty = true;
            protocol.sync(1);
         }

         codec.read(0);
         codec.read(1);
         codec.read(3);
         PlayerState player = RecordCache.getRootView();
         ByteWriter entry = codec.protocols[0].entryAt(2);
         // The player's target is restored only when saved entry 2 carries its flag.
         if(entry.flagState) {
            player.target = entry.readShort();
         }

         // The value pop returns becomes current, so stages 7, 8 and 9 can still run on this same
         // tick.
         current = stack.pop();
      }

      if(current == 7) {
         SoundState sound = ((GameMain)GameGlobals.state.camera).settingsState;
         AccessPointConfig config = new AccessPointConfig();
         NullTermString value = new NullTermString(RecordCache.getAppProperty(RecordCache.stringToBytes("MG_Impl")));
         new NullTermString(RecordCache.getAppProperty(RecordCache.stringToBytes("MG_Impl")));
         int length = RecordCache.cStringLength(value.bytes);
         int start = 0;
         int end = length - 1;
         byte ch;

         // Trim surrounding whitespace
         while(start < length && ((ch = value.bytes[start]) == 32 || ch == 9 || ch == 10 || ch == 13)) {
            ++start;
         }

         // Spaces, tabs, line feeds and carriage returns are skipped from both ends. Example: for
         // " ab " (length 4), start becomes 1 and end becomes 2, so the slice taken has length 2.
         while(end > start && ((ch = value.bytes[end]) == 32 || ch == 9 || ch == 10 || ch == 13)) {
            --end;
         }

         if(start > 0 || end < length - 1) {
            value.append(value.substring(start, end - start + 1));
         }

         value.toLowerCase();
         int mode;
         // The trimmed, lower-cased value is matched against four config names. A match on the
         // null name, or on none of them, gives mode 0.
         if(!value.contentEquals(config.nullName)) {
            if(value.contentEquals(config.staticName)) {
               mode = 1;
            } else if(value.contentEquals(config.wapName)) {
               mode = 2;
            } else if(value.contentEquals(config.wapStaticName)) {
               mode = 3;
            } else {
               mode = 0;
            }
         } else {
            mode = 0;
         }

         sound.setMode(mode);
         current = stack.pop();
      }

      if(current == 8) {
         ((GameMain)GameGlobals.state.camera).screenHolder.handleKey(-86);
         current = stack.pop();
      }

      if(current == 9) {
         finished = true;
      }

      // Startup is over: the stack is dropped and the object stops receiving ticks.
      if(finished) {
         this.unregister();
         this.actionStack = null;
      }

   }

   public final void onStop() {
      this.screenHolder.handleKey(-78);
   }

   public final void onPause() {
      this.screenHolder.handleKey(-79);
   }

   public final void onTick() {
      this.screenHolder.handleKey(-77);
      GameGlobals.getEngine().protocols[0].sync(1);
   }

   /**
    * Save flags and the input start are reset. Each old input, player and cache object is released
    * before its replacement is built, and the resume path then runs.
    */
   public final void restart() {
      this.cursorState.protocols[0].clearFlags();
      this.inputState.start = 0;
      if(this.dialogMenu != null) {
         InputState state = this.dialogMenu;
         if(state.keys != null) {

            state.keys.reset();
            state.keys = null;
         }

         this.dialogMenu = null;
      }

      this.dialogMenu = new InputState();
      if(this.frameBox != null) {
         this.frameBox.reset();
         this.frameBox = null;
      }

      this.frameBox = new PlayerState();
      if(this.mainTimer != null) {
         this.mainTimer.release();
         this.mainTimer = null;
      }

      this.mainTimer = new RecordCache(500, 30);
      this.mainTimer.allocate();
      this.onTick();
   }
}
