/**
 * An event hook that builds, on its next tick, the screen chosen by mode from parameters a caller
 * has stored in its fields, then unregisters itself. commit registers it. onTick then waits out
 * ticks while the HUD is up and, unless suspended, until the image cache holds an idle screen of
 * the current screen's kind. Each case acquires widgets from that cache, fills them, parents them
 * to host or overlayHost, passes finished pooled ones to reopen, and records them in current and
 * active. appendPage and cancel later act on the active choice screen, while the battle modes
 * instead set up the root view's battle session.
 */
public final class ScreenRouter extends EventHook {
    public Sprite host;
    public Sprite overlayHost;
    /**
     * Screen built by modes 0, 2, 4, 5, 9 and 28, used by commit and by the kind check in onTick;
     * the dialog-style modes leave it null.
     */
    public Control current;
    /**
     * Last widget built; appendPage and cancel cast it to ChoiceScreen, so they need a mode that
     * leaves one here.
     */
    public Control active;
    /**
     * Style of the last mode-0 screen; the battle modes and cancel reset it to -1.
     */
    public short lastKey = -1;
    /**
     * The initial -1 matches no case, so a tick with it only unregisters the hook.
     */
    public int mode = -1;
    public short lastStyle = -1;
    public int lastIndex = -1;
    public short style = -1;
    public int count;
    public NullTermString title;
    public NullTermString textA;
    public NullTermString textB;
    public NullTermString textC;
    public NullTermString textD;
    /**
     * Set by commit when there is no current screen, which lets onTick build without waiting on
     * the pool.
     */
    public boolean suspended;
    /**
     * Set by cancel once the active choice screen is marked done.
     */
    public boolean dirty;

    /**
     * Index of the next page slot; appendPage writes pages[pageCount] before incrementing, so it
     * must be set between 0 and 9 before the first append.
     */
    public int pageCount = -1;
    public NullTermString[] pages = null;
    public short[] pageStyles = null;

    public short styleA = -1;
    public short styleB = -1;
    public short styleC = -1;

    /**
     * Read by battle modes 35 and 36 (count, duration, difficulty); mode 8 reads columnHint as its
     * item count.
     */
    public int countHint = -1;
    public int durationHint = -1;
    public int difficultyHint = -1;
    public int columnHint = -1;
    public NullTermString labelA;
    public NullTermString labelB;

    /**
     * Mode 8 reads its first columnHint entries as the size argument for each acquired item.
     */
    public short[] sizes = null;
    // Cleared with the other references when the in-game screen goes; nothing else reads them.
    public Object source;
    public Object target;
    public Object handler;

    public ScreenRouter() {
        // The texts start as one-character strings holding '\0', and the three arrays get 10 slots
        // each, so at most 10 pages or item sizes fit.
        title = new NullTermString('\0');
        textA = new NullTermString('\0');
        textB = new NullTermString('\0');
        textC = new NullTermString('\0');
        textD = new NullTermString('\0');
        labelA = new NullTermString('\0');
        labelB = new NullTermString('\0');

        this.sizes = new short[10];
        this.pages = RecordCache.newStrings(10);
        this.pageStyles = new short[10];
    }

    public final void onTick(int tick, int amount) {
        GameScreen screen = (GameScreen)this.current;
        // While the HUD is up nothing is built and the hook stays registered, so it tries again on
        // a later tick.
        if(RecordCache.getRootView().view.hud) {
            return;
        }
        // When commit registers with no current screen it sets suspended, so this check, and the
        // getKind call on a null screen, are skipped.
        if(!suspended) {
            SlotPool pool = ((GameMain)GameGlobals.state.camera).imageCache;
            int kind = screen.getKind();
            Control match = null;
            // Looks for an idle pooled screen of the same kind, keeping the last one found unless
            // the current screen itself qualifies: with idle slots A, current and B of that kind,
            // the loop stops on current.
            for(int i = 0; i < pool.capacity; i++) {
                if(pool.slots[i] != null && !pool.slots[i].isActive() && pool.slots[i].getKind() == kind) {
                    match = pool.slots[i];
                    if(match == screen) {
                        break;
                    }
                }
            }
            // go on only while an idle screen of the same kind is pooled
            if(match == null) {
                return;
            }
        }
        // The panels' nodes load at once while they are built, so one the pool gives back can be
        // opened again at once (reopen), as the in-game screen loads a new one's when it enters it.
        RecordCache.getResources().deferFree = true;
        switch(mode){
            case 0: {
                int index = lastIndex;
                NullTermString text = this.title;
                short style = lastStyle;
                ElementType0 element = (ElementType0)((GameMain)GameGlobals.state.camera).imageCache.acquire(0, 327690, 0, 0);
                element.setParent(host);

                PlayerState player = RecordCache.getRootView();
                // isMain holds when the style equals the index entry at (0, 2003); it enables the
                // element and, when false, allows the tab strip.
                boolean isMain = style == player.cache.getIndexEntry((short) 0, (short) 2003);

                element.scroll = (PagedTextView)((GameMain)GameGlobals.state.camera).imageCache.acquire(34, 1081377, 0, 0);
                element.scroll.setParent(element.frameList);
                element.scroll.mode = index;
                element.selectedIndex = player.getWord( style );
                element.enabled = isMain;
                element.setTitle( player.readString( style ) );

                if ( !isMain )
                {
                    short selected = RecordCache.getRootView().cache.getIndexEntry( style, (short) 4000 );
                    short target = RecordCache.getRootView().cache.getIndexEntry( style, (short) 4002 );

                    // Tabs appear only when entry (style, 4000) is set, and afterwards that value
                    // is stored at (style, 4002): with selected 3 and a stored target of 1, these
                    // tabs target 1 and the next open targets 3.
                    if ( selected != -1 )
                    {
                        element.tabs = (TabPanel)((GameMain)GameGlobals.state.camera).imageCache.acquire(33, 327690, 0, 0);
                        boolean anim = style == RecordCache.getRootView().cache.getIndexEntry( (short) 0, (short) 4001 );

                        element.tabs.mode = element.selectedIndex;
                        element.tabs.selectedIndex = selected;
                        element.tabs.targetIndex = target;
                        element.tabs.animating = anim;
                        element.tabs.setParent(element);
                        element.tabs.setSize((short) 230, (short) 33);

                        RecordCache.getRootView().cache.putIndexEntry( style, (short) 4002, selected );
                    }
                }

                // createStage() runs before setContent so the text is laid out at the width of the
                // selected element.
                element.createStage(style, index);
                element.scroll.setContent(text, element.getWidth(), 1);
                // A panel the pool gives back once done (state 5) is laid out and opened again once it
                // holds its texts, its nodes loaded at once, as the in-game screen enters a new one.
                reopen(element);
                lastKey = style;
                current = element;
                active = element;

                RecordCache.getRootView().view.phase = 0;
                break;
            }
            case 1: {
                int pending = count;
                NullTermString message = textB;
                NullTermString heading = textA;
                NullTermString caption = textC;
                BattleMenu2 menu = (BattleMenu2)((GameMain)GameGlobals.state.camera).imageCache.acquire(1, 327690, 0, 0);
                menu.setParent(host);

                short style = RecordCache.getRootView().cache.getIndexEntry((short) 0, (short) 2003);
                menu.selectedIndex = RecordCache.getRootView().getWord( style );
                menu.enabled = true;
                menu.setTitle( caption );
                menu.createStage(style, 0);

                menu.titleText.append( heading );
                menu.messageText.append( message );

                // The menu shows the heading and the message together through interleave, which
                // runs after both texts are appended.
                menu.interleave(menu.titleText, menu.messageText);

                menu.score = 0;
                // count is handed over as the pending index with a second argument of 0; current
                // stays null, so a later commit runs suspended.
                menu.setPendingIndex( pending, (short) 0 );
                menu.selected = true;
                reopen(menu);
                current = null;
                active = menu;

                RecordCache.getRootView().view.phase = 0;
                break;
            }
            case 2: {
                short styleB = this.styleB;
                NullTermString text = this.title;
                NullTermString caption = textC;
                // Only the side effect is used here: the kind-32 overlay matching styleB and
                // styleC is reused or created under overlayHost, and the returned screen is not
                // kept.
                this.findOverlay(styleB, styleC);

                ScrollableBox scrollableBox = (ScrollableBox)((GameMain)GameGlobals.state.camera).imageCache.acquire(2, 425997, 0, 0);
                scrollableBox.scroll = (PagedTextView)((GameMain)GameGlobals.state.camera).imageCache.acquire(34, 1081377, 0, 0);
                scrollableBox.setParent(host);
                scrollableBox.scroll.setParent(scrollableBox.frameList);
                scrollableBox.selectedIndex = 5;
                scrollableBox.scroll.setContent(text, scrollableBox.getWidth(), 1);

                NullTermString upper = new NullTermString( caption );
                upper.toUpperCase();

                RecordCache.setupItem( scrollableBox.background, upper, scrollableBox.loadIcon( 0 ), scrollableBox.background.parent,
                        true, (short) 166 );

                // The header background is set at (30, 20) and hidden here; case 7 places it the
                // same way but does not hide it.
                scrollableBox.background.setPosition( (short) 30, (short) 20 );
                scrollableBox.background.setVisible(false);
                reopen(scrollableBox);
                current = scrollableBox;
                active = scrollableBox;

                RecordCache.getRootView().view.phase = 0;
                break;
            }
            case 3: {
                NullTermString options = textD;
                NullTermString caption = textC;
                MenuScreen3 menu = (MenuScreen3)((GameMain)GameGlobals.state.camera).imageCache.acquire(3, 327690, 0, 0);
                menu.setParent(host);

                short style = RecordCache.getRootView().cache.getIndexEntry((short) 0, (short) 2003);
                menu.selectedIndex = RecordCache.getRootView().getWord( style );
                menu.enabled = true;
                menu.setTitle(caption);
                int start = 0;
                int index = 0;
                int end = 0;
                // options are separated by '|'
                while(end != -1){
                    if((end = options.indexOfString(new NullTermString("|"), start)) == -1){
                        menu.addOption( options.substring( start, -1 ), index++);
                    } else {
                        menu.addOption( options.substring( start, end - start ), index++);
                    }
                    start = end + 1;
                }
                menu.createStage(style, 0);
                reopen(menu);
                current = null;
                active = menu;

                RecordCache.getRootView().view.phase = 0;
                break;
            }
            case 4: {
                NullTermString text = title;
                Monster monster = (Monster)((GameMain)GameGlobals.state.camera).imageCache.acquire(4, 425997, 0, 0);
                // The monster, like the toolbar in mode 5, is placed by its own spawn call with
                // host and text rather than by setParent.
                monster.spawn( host, text);
                reopen(monster);
                current = monster;
                active = monster;

                RecordCache.getRootView().view.phase = 0;
                break;
            }
            case 5: {
                NullTermString text = title;
                ToolbarPanel toolbar = (ToolbarPanel) ((GameMain)GameGlobals.state.camera).imageCache.acquire(5, 425997, 0, 0);
                toolbar.spawn(host, text);
                reopen(toolbar);
                current = toolbar;
                active = toolbar;

                RecordCache.getRootView().view.phase = 0;
                break;
            }
            case 7: {
                short styleA = this.styleA;
                NullTermString second = this.labelB;
                NullTermString first = this.labelA;
                NullTermString caption = textC;
                T9InputScreen t9InputScreen = (T9InputScreen)((GameMain)GameGlobals.state.camera).imageCache.acquire(7, 425997, 0, 0);
                t9InputScreen.setParent(host);

                short style = RecordCache.getRootView().cache.getIndexEntry((short) 0, (short) 2003);
                t9InputScreen.selectedIndex = RecordCache.getRootView().getWord( style );

                NullTermString upper = new NullTermString( caption );
                upper.toUpperCase();

                RecordCache.setupItem( t9InputScreen.background, upper, t9InputScreen.loadIcon( 0 ), t9InputScreen.background.parent,
                        true, (short) 166 );

                t9InputScreen.background.setPosition( (short) 30, (short) 20 );
                // Each field is dropped and replaced with a new string built from the router's
                // label.
                t9InputScreen.firstField = null;
                t9InputScreen.firstField = new NullTermString( first );
                t9InputScreen.secondField = null;
                t9InputScreen.secondField = new NullTermString( second );
                // styleA is handed to the input screen as its pending key; no reopen is done for
                // this screen.
                t9InputScreen.pendingKey = styleA;
                current = null;
                active = t9InputScreen;

                BattleState battleView = RecordCache.getRootView().view;
                // Only this mode changes the right bar's state, passing 0 and 2, and it sets the
                // phase through the same view.
                battleView.rightBar.applyState( 0, 2 );
                battleView.phase = 0;
                break;
            }
            case 8: {
                short[] itemSizes = sizes;
                int length = columnHint;
                ChoiceDialog2 dialog = (ChoiceDialog2)((GameMain)GameGlobals.state.camera).imageCache.acquire(8, 425997, 0, 0);
                dialog.setParent(host);

                ResourceSlot slot = RecordCache.getResources().resolveNode( 1048608, (short) 11, 0);
                // The heading comes from entry 11 of a resolved node, and the handle is released
                // only after setupItem has used the label.
                NullTermString label = (NullTermString) slot.model.getValue( 11 );

                NullTermString upper = new NullTermString( label );
                upper.toUpperCase();

                RecordCache.setupItem( dialog.background, upper, dialog.loadIcon( 0 ), dialog.background.parent, true, (short) 196 );
                dialog.background.setPosition( (short) 15, (short) 20 );

                RecordCache.releaseHandle( slot );

                short style = RecordCache.getRootView().cache.getIndexEntry( (short) 0, (short) 2003 );
                dialog.selectedIndex = RecordCache.getRootView().getWord( style );
                // columnHint sets the item count, so sizes must hold at least that many entries,
                // which caps it at 10.
                dialog.itemCount = length;
                dialog.slots = null;
                dialog.slots = new Sprite[ dialog.itemCount ];
                dialog.items = null;
                dialog.items = new StageView[ dialog.itemCount ];

                for ( int itemIndex = 0; itemIndex < dialog.itemCount; itemIndex++ )
                {
                    short itemSize = itemSizes[itemIndex];
                    // slots is new and sized to itemCount but is indexed by slotCount, which must
                    // therefore start at 0; it ends equal to itemCount.
                    dialog.slots[ dialog.slotCount ] = new Sprite();
                    // Each item's size becomes the second acquire argument for kind 31.
                    StageView item = (StageView)((GameMain)GameGlobals.state.camera).imageCache.acquire(31, itemSize, 0, 0);
                    item.enabled = true;
                    item.setSelected(0);

                    // A portrait the line panel gave back keeps where its slide left it; in the pick it
                    // stands at its slot's corner.
                    item.setPosition( (short) 0, (short) 0 );
                    item.setParent( dialog.slots[ dialog.slotCount ] );
                    item.setVisible( true );
                    // Each item sits in its own slot sprite, and the slots hang from the dialog's
                    // footer.
                    dialog.slots[ dialog.slotCount ].setParent( dialog.footer );
                    dialog.slotCount++;
                    dialog.items[itemIndex] = item;
                }
                reopen(dialog);

                current = null;
                active = dialog;

                RecordCache.getRootView().view.phase = 0;
                break;
            }
            case 9: {
                NullTermString text = title;
                MenuItem menuItem = (MenuItem)((GameMain)GameGlobals.state.camera).imageCache.acquire(9, 425997, 0, 0);
                menuItem.spawn( host, text);
                // Unlike modes 4 and 5, the menu item is not passed to reopen.
                current = menuItem;
                active = menuItem;

                RecordCache.getRootView().view.phase = 0;
                break;
            }
            case 10: {
                // showText receives textC, count and style as the title, the pending index and the
                // second argument.
                showText( textC, count, style );

                RecordCache.getRootView().requestState( (byte) 5, -1 );
                break;
            }
            case 27: {
                NullTermString entries = this.textD;
                NullTermString caption = this.textC;
                MenuScreen menu2 = (MenuScreen)((GameMain)GameGlobals.state.camera).imageCache.acquire(27, 425997, 0, 0);
                menu2.parentScreen = RecordCache.getRootView().view;
                menu2.setParent(host);
                menu2.setTitle( caption );
                menu2.prepare();

                int end = 0, start = 0;
                int index = 0;
                // entries are separated by '|'
                while(end != -1){
                    index++;
                    // Ids are added before each entry and start at 1, so "a|b" yields ids 1 and 2;
                    // every entry is added with 0x34.
                    menu2.ids.add( index );
                    end = entries.indexOfString(new NullTermString("|"), start);
                    NullTermString entry = new NullTermString( entries.substring( start, end - start ) );
                    start = end + 1;

                    menu2.addEntry( entry, 0x34 );
                }
                reopen(menu2);

                current = null;
                active = menu2;

                RecordCache.getRootView().view.phase = 0;
                break;
            }
            case 28: {
                NullTermString caption = textC;
                LabelScreen labelScreen = (LabelScreen)((GameMain)GameGlobals.state.camera).imageCache.acquire(28, 425997, 0, 0);
                labelScreen.setParent(host);

                NullTermString upper = new NullTermString(caption);
                upper.toUpperCase();

                labelScreen.label.setText(upper, true);
                current = labelScreen;
                active = labelScreen;

                RecordCache.getRootView().view.phase = 0;
                break;
            }
            case 32: {
                // Overlay reuse follows findOverlay's handle check, then state 5 is requested as
                // in mode 10.
                showOverlay( styleB, styleC );

                RecordCache.getRootView().requestState( (byte) 5, -1 );
                break;
            }
            case 35: {
                int difficulty = this.difficultyHint;
                int duration = this.durationHint;
                int total = this.countHint;
                current = null;
                active = null;
                lastKey = -1;
                suspended = false;

                BattleSession session = RecordCache.getRootView().session;
                // The transition node is resolved once and then kept; ResultView later reads its
                // images from this node's model.
                if ( session.transition == null )
                {
                    session.transition = RecordCache.getResources().resolveNode( 0x80010, (short) 11, 0);
                }

                session.state = 1;

                session.battle = (BattleScene3)((GameMain)GameGlobals.state.camera).imageCache.acquire(35, 0x88011, 0, 0);
                // A battle scene that the pool returns in state 5 is resumed with onResume, unlike
                // the onEnter path that reopen uses for panels.
                if ( session.battle.state == 5 )
                {
                    session.battle.onResume();
                }

                session.startPos = total;
                session.duration = duration;
                session.difficulty = difficulty;
                // The count hint sets both the start position and the enemy count.
                session.enemyTotal = total;
                // The array is sized by the count with every slot null; itemIndex restarts at 0
                // and ready is cleared before the session registers.
                session.enemies = new Look[ total ];

                RecordCache.getRootView().view.phase = 0;
                session.itemIndex = 0;
                session.ready = false;

                session.register();
                break;
            }
            case 36: {
                int difficulty = this.difficultyHint;
                int duration = this.durationHint;
                int total = this.countHint;
                current = null;
                active = null;
                lastKey = -1;
                suspended = false;

                BattleSession session = RecordCache.getRootView().session;
                if ( session.transition == null )
                {
                    session.transition = RecordCache.getResources().resolveNode( 0x80010, (short) 11, 0);
                }

                session.state = 1;

                // Mirrors mode 35 with a different acquire argument, filling the item count and
                // the Kit array instead of the enemy ones.
                session.battle = (BattleScene3)((GameMain)GameGlobals.state.camera).imageCache.acquire(36, 0x90012, 0, 0);
                if ( session.battle.state == 5 )
                {
                    session.battle.onResume();
                }

                session.startPos = total;
                session.duration = duration;
                session.difficulty = difficulty;
                session.itemTotal = total;
                session.items = new Kit[ total ];

                RecordCache.getRootView().view.phase = 0;
                session.itemIndex = 0;
                session.ready = false;

                session.register();
                break;
            }
            default:
                break;
        }
        // deferFree is reset to false rather than to its earlier value, and unregistering means
        // each commit builds at most one screen.
        RecordCache.getResources().deferFree = false;
        unregister();
    }

    /**
     * Appends onto the preallocated page at pageCount, records its style and advances: with
     * pageCount 0 the text lands in pages[0] and the count becomes 1. The active widget must be a
     * ChoiceScreen.
     */
    public final void appendPage(NullTermString text, short style) {
        pages[ pageCount ].append( text );
        pageStyles[ pageCount ] = style;
        pageCount++;

        ((ChoiceScreen)active).addOption( text, style );
    }

    /**
     * With a current screen, its contents are arranged and its state2 is set to 3, the state that
     * ListPanel's tick also ends in; without one, suspended lets onTick skip the pool wait.
     * Registering is what makes onTick run.
     */
    public final void commit() {
        suspended = true;
        if ( current != null )
        {
            suspended = false;
            GameScreen screen = (GameScreen)this.current;

            screen.arrangeContents();
            screen.state2 = 3;
        }
        register();
    }

    /**
     * The active kind-32 screen is kept only when its handle equals packColor(32, 0, styleA,
     * styleB); otherwise it is hidden and reset, and a new one is acquired with those styles and
     * parented to overlayHost.
     */
    private ShopScreen findOverlay( short styleA, short styleB ) {
        ShopScreen shopScreen = (ShopScreen)((GameMain)GameGlobals.state.camera).imageCache.findActive( 32 );

        if ( shopScreen != null && RecordCache.packColor( 32, 0, styleA, styleB ) != shopScreen.handle )
        {
            shopScreen.setVisible( false );
            shopScreen.resetState();
            shopScreen = null;
        }

        if ( shopScreen == null )
        {
            shopScreen = (ShopScreen)((GameMain)GameGlobals.state.camera).imageCache.acquire(32, 0, styleA, styleB );
            shopScreen.setParent( overlayHost );
        }

        return shopScreen;
    }

    /**
     * A panel the pool gives back once done (state 5) is laid out and opened again, its nodes
     * loaded at once, as the in-game screen enters a new one; the loading rule around it is kept.
     */
    static void reopen(Control panel) {
        // Only panels in state 5 are entered again; deferFree is restored to its saved value
        // rather than to false, so a call inside onTick keeps the true value set there.
        if (panel.state == 5) {
            NodeCache resources = RecordCache.getResources();
            boolean wasDeferred = resources.deferFree;
            resources.deferFree = true;
            panel.onEnter();
            resources.deferFree = wasDeferred;
        }
    }

    public final void showText(NullTermString text, int index, short arg) {
        // The choice screen is built like those of modes 1 and 3, from the style at index entry
        // (0, 2003), then given index and arg as its pending values.
        ChoiceScreen choice = (ChoiceScreen)((GameMain)GameGlobals.state.camera).imageCache.acquire(10, 327690, 0, 0);
        choice.setParent( host);

        short style = RecordCache.getRootView().cache.getIndexEntry( (short) 0, (short) 2003 );
        choice.selectedIndex = RecordCache.getRootView().getWord( style );
        choice.enabled = true;
        choice.setTitle(text);
        choice.createStage(style, 0);
        choice.setPendingIndex( index, arg );
        current = null;
        active = choice;
    }

    public final void showOverlay(short styleA, short styleB) {
        ShopScreen shopScreen = findOverlay(styleA, styleB);
        current = null;
        active = shopScreen;

        // In mode 10 the phase is left alone; case 10 itself calls requestState instead.
        if ( mode != 10 )
        {
            RecordCache.getRootView().view.phase = 0;
        }
    }

    /**
     * Marks the active choice screen as done and clears the pending state.
     */
    public final void cancel() {
        ((ChoiceScreen)active).selected = true;
        // reopen runs after the screen is marked selected, so a finished pooled screen is entered
        // again with that flag set; afterwards the routing fields return to their starting values
        // and dirty is raised.
        reopen(active);
        RecordCache.getRootView().view.phase = 0;

        current = null;
        active = null;
        lastKey = -1;
        suspended = false;
        dirty = true;
    }
}
