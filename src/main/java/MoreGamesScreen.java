/**
 * Builds and shows a paged catalogue: layoutItems reads a header text index and a catalogue
 * resource, and turns each entry into slots of the shared data tables. An entry is either a single
 * item (title image, optional language overlay, texts and two URI rows) or a group whose members
 * each carry an image, a name and a URI read from an application property. layoutAll needs those
 * tables, so layoutItems must run first; it then builds a strip with one captioned cell per entry
 * and a row of dots, and lays out the current entry's page below it. Page changes from keys 7 and
 * 8 or event type 1 go through reload, which drops the page's widgets and rebuilds them for
 * list.selectedIndex. URIs are staged in the shared settings object of GameMain, whose enabled and
 * loaded flags are raised only while one action is decided. onExit drops every table and widget,
 * so no method that reads data can run afterwards.
 */
public final class MoreGamesScreen
  extends BaseScreen
{
  /**
   * Per-entry tables, filled by layoutItems and released by onExit; pixelData marks each entry as
   * plain (0) or group (1).
   */
  private SpriteData data;
  /**
   * Strip of one cell per entry with a row of dots under it; its selectedIndex picks the entry
   * that reload shows.
   */
  private SelectionList list = new SelectionList();
  private Sprite topBar = new Sprite();
  private Sprite bottomBar = new Sprite();
  private Sprite tabBar = new Sprite();
  private Sprite titleGroup = new Sprite();
  private ScrollingLayer captionList = new ScrollingLayer();
  private int itemCount;
  /**
   * Index of the entry whose page is shown; every table lookup in the page builders uses it.
   */
  private int currentIndex;
  /**
   * True when updateEmptyFlag found no rows on a plain page; hideContent then hides the list view
   * and frameBox.
   */
  private boolean needsRefresh;
  
  public MoreGamesScreen()
  {
    super(425997);
    startTimer(425997, 0, 0);
    this.data = new SpriteData();
    // the rows of a page are stacked, so Left/Right go on to the page strip around them
    this.menuList.vertical = true;
  }
  
  public final void layoutItems()
  {
    super.layoutItems();
    // Every getTextSlice below resolves through this index, and the language is chosen from it, so
    // both steps come before the loader runs; a negative findLanguage result falls back to
    // language 0.
    RecordCache.loadTextIndex(GameGlobals.readResource(RecordCache.toJavaString(RecordCache.stringToBytes("hdr"))));
    int language = RecordCache.findLanguage();
    if (language >= 0) {
      GameGlobals.selectLanguage(language);
    } else {
      GameGlobals.selectLanguage(0);
    }
    RecordCache.loadResource(12);
    MoreGamesLoader loader = new MoreGamesLoader();
    loader.setData(GameGlobals.readResource(RecordCache.toJavaString(RecordCache.stringToBytes("moregames"))));
    loader.load();
    
    // Every table is sized by the entry count. names has six rows of count slots, where row r of
    // entry j sits at r*count + j; with 4 entries, row 3 of entry 2 is slot 14. Plain entries fill
    // rows 0 to 4 and groups fill row 5. images has two rows, and the three grids get sub-arrays
    // only for groups.
    data.frameCount = loader.ids.length;
    int count = data.frameCount;
    data.pixelData = new byte[data.frameCount];
    data.names = new NullTermString[count * 6];
    data.images = new ImageSprite[count << 1];
    data.xs = new short[count];
    data.ys = new short[count];
    data.widths = new int[count];
    data.imageGrid = new ImageSprite[count][];
    data.nameGrid = new NullTermString[count][];
    data.altGrid = new NullTermString[count][];
    
    for (int j = 0; j < count; j++)
    {
      // the high bit marks a group of sub-games
      if ((loader.ids[j] != -1) && ((loader.ids[j] & 0x80000000) != 0))
      {
        // The value -1 also has its high bit set, which is why -1 is tested first. For a group,
        // the low 31 bits pick the group; 0x80000002 gives group 2.
        loader.group = (loader.ids[j] & 0x7FFFFFFF);
        // subTexts, subImages and subUris are shared across entries and refilled from index 0 for
        // each group, so they hold only the current group until they are copied into the grids
        // later in this iteration.
        for (int m = 0; m < loader.subIds[loader.group].length; m++)
        {
          loader.subTexts[m] = RecordCache.getTextSlice(loader.subIds[loader.group][m]);
          try
          {
            loader.subImages[m] = new String(new StringBuffer().append("mgc").append(loader.subNames[loader.group][m].toLowerCase()).append(".png").toString());
          }
          catch (Exception e) {}
          // The property name is "MG_BUYURI_" followed by the member name with its case kept; the
          // image name above is lowercased.
          loader.subUris[m] = RecordCache.toJavaString(RecordCache.getAppProperty(RecordCache.stringToBytes(new StringBuffer().append("MG_BUYURI_").append(loader.subNames[loader.group][m]).toString())));
        }
        loader.mainText = RecordCache.getTextSlice(loader.groupTexts[loader.group]);
        loader.subCount = loader.subIds[loader.group].length;
        loader.kind = 3;
      }
      else
      {
        loader.current = loader.ids[j];
        if (loader.current != -1)
        {
          try
          {
            // If building the name throws, icon is null for this entry.
            loader.icon = new String(new StringBuffer().append("mgi").append(loader.names[loader.current].toLowerCase()).append(".png").toString());
          }
          catch (Exception e)
          {
            loader.icon = null;
          }
          // The overlay table is chosen by the current language, which was set from the header
          // language above. That is why selectLanguage has to run before this loop.
          byte level = GameGlobals.currentLanguage;
          // The overlay fields are reset for every plain entry, so an entry with no overlay does
          // not keep the previous entry's values.
          loader.alt = null;
          loader.altIndex = -1;
          loader.altExtra = -1;
          if ((loader.altTable[level] != null) && (loader.altTable[level][loader.current] != -1))
          {
            try
            {
              // With a name "ABC" and language 2 this gives "mgiabc_2.png". altIndex and altExtra
              // later become the overlay's offset in xs and ys.
              loader.alt = new String(new StringBuffer().append("mgi").append(loader.names[loader.current].toLowerCase()).append("_").append(GameGlobals.currentLanguage).append(".png").toString());
              loader.altIndex = loader.altTable[level][loader.current];
              loader.altExtra = loader.altExtras[level][loader.current];
            }
            catch (Exception e) {}
          }
          // textA, textC and textB go to names rows 0, 1 and 2.
          loader.textA = RecordCache.getTextSlice(loader.textsA[loader.current]);
          loader.textC = RecordCache.getTextSlice(loader.textsC[loader.current]);
          loader.textB = RecordCache.getTextSlice(loader.textsB[loader.current]);
        }
        else
        {
          try
          {
            // An id of -1 has no game data, so it takes the fixed icon name and the loader's
            // default texts 1 to 3.
            loader.icon = new String(new StringBuffer().append("mgi").append("LOG".toLowerCase()).append(".png").toString());
          }
          catch (Exception e) {}
          loader.alt = null;
          loader.altIndex = -1;
          loader.altExtra = -1;
          loader.textA = loader.defaults[1];
          loader.textC = loader.defaults[2];
          loader.textB = loader.defaults[3];
          if ((loader.mode == 2) && (loader.labels[j] != null)) {
            loader.labels[j].compareTo("");
          }
        }
        loader.kind = 0;
      }
      // Kind 0 becomes pixelData 0 (plain) and kind 3 becomes 1 (group); isListMode and the page
      // builders branch on this.
      if (loader.kind == 0)
      {
        data.pixelData[j] = 0;
        PackedText packed = loader.textA;
        NullTermString text = null;
        if (packed != null) {
          text = RecordCache.stringToBytes(packed.toString());
        }
        data.names[0 + j] = text;
        packed = loader.textC;
        text = null;
        if (packed != null) {
          text = RecordCache.stringToBytes(packed.toString());
        }
        data.names[count + j] = text;
        packed = loader.textB;
        text = null;
        if (packed != null) {
          text = RecordCache.stringToBytes(packed.toString());
        }
        data.names[(count << 1) + j] = text;
        String str;
        // Rows 3 and 4 take the label tables, where the literal string "NULL" counts as no URI,
        // the same as null.
        if (((str = loader.labelsA[j]) != null) && (!str.equals("NULL"))) {
          text = RecordCache.stringToBytes(str);
        } else {
          text = null;
        }
        data.names[count * 3 + j] = text;
        if (((str = loader.labels[j]) != null) && (!str.equals("NULL"))) {
          text = RecordCache.stringToBytes(str);
        } else {
          text = null;
        }
        data.names[(count << 2) + j] = text;
        data.images[0 + j] = RecordCache.loadBitmap(loader.icon);
        // Row 1 holds the overlay image; buildHeader skips the overlay when this slot is null.
        data.images[count + j] = RecordCache.loadBitmap(loader.alt);
        data.xs[j] = loader.altIndex;
        data.ys[j] = loader.altExtra;
      }
      else
      {
        data.pixelData[j] = 1;
        data.imageGrid[j] = new ImageSprite[loader.subCount];
        data.nameGrid[j] = new NullTermString[loader.subCount];
        data.altGrid[j] = new NullTermString[loader.subCount];
        // widths stores the member count; buildItems and onExit loop over it to reach the grid
        // sub-arrays.
        data.widths[j] = loader.subCount;
        for (int m = 0; m < loader.subCount; m++)
        {
          data.imageGrid[j][m] = RecordCache.loadBitmap(loader.subImages[m]);
          PackedText packed = loader.subTexts[m];
          NullTermString text = null;
          if (packed != null) {
            text = RecordCache.stringToBytes(packed.toString());
          }
          data.nameGrid[j][m] = text;
          String str;
          if (((str = loader.subUris[m]) != null) && (!str.equals("NULL"))) {
            text = RecordCache.stringToBytes(str);
          } else {
            text = null;
          }
          data.altGrid[j][m] = text;
        }
        PackedText packed = loader.mainText;
        NullTermString text = null;
        if (packed != null) {
          text = RecordCache.stringToBytes(packed.toString());
        }
        // Row 5 is the group's own text, used by buildLayout as the caption of the group's strip
        // cell.
        data.names[count * 5 + j] = text;
      }
    }
    GameGlobals.clearPageCache();
  }
  
  public final void onExit()
  {
    // buildLayout put menuList inside list; it is moved back to frameList before list and its
    // children are detached below.
    menuList.setParent(frameList);
    if (bottomBar != null)
    {
      RecordCache.detachCells(bottomBar);
      bottomBar = null;
    }
    if (titleGroup != null)
    {
      clearTitle();
      titleGroup = null;
    }
    // The caption scroll is stopped and unregistered before the layer is detached, as clearCaption
    // does.
    if (captionList != null)
    {
      captionList.state = 0;
      captionList.unregister();
      captionList.setParent(null);
      captionList = null;
    }
    if (list != null)
    {
      list.setParent(null);
      // Children are detached from last to first, so removing one does not shift the indices still
      // to be visited.
      for (int i = list.countChildren() - 1; i >= 0; i--) {
        list.getChild(i).setParent(null);
      }
      list = null;
    }
    if (data != null)
    {
      // These bounds match the allocation in layoutItems: six text rows and two image rows per entry.
      int textSlots = data.frameCount * 6;
      int imageSlots = data.frameCount << 1;
      for (int i = 0; i < textSlots; i++) {
        data.names[i] = null;
      }
      for (int i = 0; i < imageSlots; i++) {
        data.images[i] = null;
      }
      for (int i = 0; i < data.frameCount; i++)
      {
        // widths stays 0 for plain entries, so this inner loop only runs for group entries.
        // Their sub-arrays are null and are never indexed.
        for (int m = 0; m < data.widths[i]; m++)
        {
          data.imageGrid[i][m] = null;
          data.nameGrid[i][m] = null;
          data.altGrid[i][m] = null;
        }
        data.imageGrid[i] = null;
        data.nameGrid[i] = null;
        data.altGrid[i] = null;
      }
      data.pixelData = null;
      data.names = null;
      data.images = null;
      data.imageGrid = null;
      data.nameGrid = null;
      data.altGrid = null;
      data.imageGrid = null;
      
      data.xs = null;
      data.ys = null;
      data.widths = null;
      data.frameCount = 0;
      data = null;
    }
    setParent(null);
    super.onExit();
  }
  
  public final boolean handleKey(int keyCode)
  {
    boolean handled = false;
    if (isActive())
    {
      // On a group page, confirming with -53 or with the selected row's power code first appends
      // that member's URI to settings.pendingName. enabled is raised only for the append and reset
      // right after. The branches below still run, so -53 also leaves the page.
      if ((state2 == 2) && (data.pixelData[currentIndex] == 1) && ((keyCode == -53) || (keyCode == menuList.getItem(menuList.selectedIndex).power)))
      {
        SoundState settings = ((GameMain)GameGlobals.state.camera).settingsState;
        NullTermString uri;
        settings.enabled = ((uri = data.altGrid[currentIndex][menuList.selectedIndex]) != null);
        if (uri != null)
        {
          NullTermString prepared = RecordCache.appendQuery(uri);
          settings.pendingName.append(prepared);
        }
        settings.enabled = false;
      }
      // Any of these actions hides the screen and moves to state 3. The key code is kept in
      // selectedIndex for whatever handles that state.
      if ((state2 == 2) && ((keyCode == -74) || (keyCode == -40) || (keyCode == -42) || (keyCode == -39) || (keyCode == -41) || (keyCode == -34)))
      {
        selectedIndex = keyCode;
        arrangeContents();
        state2 = 3;
      }
      else if ((state2 == 2) && (keyCode == -53))
      {
        // -53 leaves with the selected row's power code as the result instead of the key code.
        selectedIndex = menuList.getItem(menuList.selectedIndex).power;
        arrangeContents();
        state2 = 3;
      }
      else if ((keyCode == 7) || (keyCode == 8))
      {
        // reload reads list.selectedIndex again; setting it here as well keeps currentIndex
        // correct before the rebuild starts.
        currentIndex = list.selectedIndex;
        reload();
      }
      // handled is set even when no branch matched, so while the screen is active super.handleKey
      // never sees a key.
      handled = true;
    }
    return handled || super.handleKey(keyCode);
  }
  
  public final boolean handleEvent(Widget widget, int type, int arg)
  {
    boolean handled = false;
    if (isActive()) {
      switch (type)
      {
      // Event type 1 rebuilds the page only while the screen is active.
      case 1: 
        reload();
        handled = true;
        break;
      }
    }
    // -105 refreshes the soft keys even when inactive, and it is not counted as handled, so super
    // still receives it.
    if (type == -105) {
      updateSoftKeys();
    }
    return handled || super.handleEvent(widget, type, arg);
  }
  
  public final void onSwipeStart()
  {
    super.onSwipeStart();
    // The strip is raised while a swipe runs; beginSwipe shows it and arrangeContents hides it
    // again.
    list.moveToFront();
  }
  
  public final int getKind()
  {
    return 18;
  }
  
  private void buildLayout()
  {
    // Leaves 8 pixels at the top and 29 for the bottom bar; with a height of 320 the strip is 283
    // high, and the list itself is 16 less.
    short listHeight = (short)(height - 8 - 29);
    topBar.setSize((short)196, listHeight);
    topBar.setParent(this.list);
    topBar.clip = true;
    // topBar clips and holds the cells; the list scrolls through this container.
    this.list.container = topBar;
    this.list.setPosition((short)15, (short)8);
    this.list.setSize((short)196, (short)(listHeight - 16));
    this.list.setCount(itemCount);
    this.list.navMode |= 2;
    this.list.vertical = false;
    
    bottomBar.setSize((short)226, (short)29);
    bottomBar.setParent(this.list);
    RecordCache.setupPanels(bottomBar, false, 9, 9, 7, 8);
    this.menuList.setParent(this.list);
    for (int i = 0; i < itemCount; i++)
    {
      NullTermString entryText;
      // A group cell shows the group text from row 5, and a plain cell shows one fixed text.
      if (this.data.pixelData[i] == 1) {
        entryText = new NullTermString(data.names[data.frameCount * 5 + i]);
      } else {
        entryText = new NullTermString(RecordCache.getText(1015839, 29));
      }
      SelectionList target = this.list;
      NullTermString caption = new NullTermString(entryText);
      TextLayout font = loadIcon(0);
      int textWidth = font.measure(caption);
      Cannon cell = new Cannon();
      // The cell is 30 wider than its text, capped at the list width less 36. With a list width of
      // 196 the cap is 160, so a 100-pixel text gives 130 and a 140-pixel text gives 160.
      int cellWidth = textWidth + 30;
      int maxWidth = this.list.width - 36;
      if (cellWidth > maxWidth) {
        cellWidth = maxWidth;
      }
      Widget label = RecordCache.newItem(caption, font, null, false, (byte)1, (short)textWidth,
        (short)(((TileLookup)font.font).data[1] - ((TileLookup)font.font).data[2]));
      short labelHeight;
      int cellHeight;
      // labelHeight is a short and the sum is an int, so the cell ends up 9 pixels taller than its
      // label.
      if ((labelHeight = label.height) > (cellHeight = 9 + label.height)) {
        cellHeight = labelHeight;
      }
      cell.setSize((short)cellWidth, (short)cellHeight);
      cell.layer = 8;
      cell.setParent(topBar);
      cell.updateVisibility(true);
      cell.target = this.menuList;
      RecordCache.layoutGrid(cell, RecordCache.getBackgroundFrames(1), (short)0, (short)0, cell.width, cell.height);
      label.setParent(cell);
      int labelX = 15;
      // labels of clipped cells are centered
      if (cellWidth == maxWidth) {
        // A 140-pixel label in a 160-pixel cell starts at (160 - 140) / 2 = 10.
        labelX = (cellWidth - label.width) / 2;
      }
      label.setPosition((short)labelX, (short)((cell.height - label.height) / 2));
      // Inserting at target.count keeps the cells in entry order.
      GameGlobals.insertItem(target, cell, target.count);
    }
    this.list.count = itemCount;
    this.tabBar.setParent(this.list);
    this.tabBar.setSize(this.list.width, (short)17);
    Widget firstItem = this.list.getItem(0);
    // The dot row starts right under the first cell: that cell's top plus its height.
    this.tabBar.setPosition((short)0, (short)(RecordCache.newShortPair(firstItem.left, firstItem.top)[1] + this.list.getItem(0).height));
    
    // Dots are 13 pixels apart and centered as a group; 4 dots in a 196-pixel bar start at (196 -
    // 52) / 2 = 72. The first dot takes frame 0 and the others frame 1.
    int dotX = (this.tabBar.width - 13 * itemCount) / 2;
    for (int j = 0; j < itemCount; j++)
    {
      AnimatedTile dot = new AnimatedTile();
      dot.frame = RecordCache.getDefaultFrames();
      dot.setFrame(dot.frameIndex);
      dot.setFrame(j == 0 ? 0 : 1);
      dot.setPosition((short)dotX, (short)0);
      dot.setParent(this.tabBar);
      dotX += 13;
    }
    // menuList sits under the dots, and its height is later set from tabBar.getBottom, so this
    // must follow the dot row.
    this.menuList.setPosition((short)0, this.tabBar.getBottom());
    this.list.setParent(frameList);
    // The strip stays hidden until beginSwipe or reload shows it.
    this.list.setVisible(false);
    if (this.list.count > 0) {
      // Scrolls the strip to the shown entry; skipped when there are no cells.
      RecordCache.arrangeRow(this.list, currentIndex);
    }
  }
  
  public final void layoutAll()
  {
    // Reads data.frameCount, so layoutItems must have filled the tables first.
    itemCount = data.frameCount;
    if (isListMode())
    {
      menuList.setCount(2);
      // The page rows are created before super.layoutAll. The menuList height depends on tabBar,
      // so it is set only after buildLayout.
      updateLeftSoftKey();
      updateRightSoftKey();
      updateEmptyFlag();
      super.layoutAll();
      // buildHeader runs before buildCaption because the caption is placed at the title group's
      // height.
      buildHeader();
      captionList.setParent(menuList);
      buildLayout();
      menuList.setSize(menuList.width, (short)(list.height - tabBar.getBottom()));
      buildCaption();
      layoutBottom();
      adjustScroll();
      distribute();
      hideContent(needsRefresh);
    }
    else if (data.pixelData[currentIndex] == 1)
    {
      buildItems();
      super.layoutAll();
      buildLayout();
      menuList.setSize(menuList.width, (short)(list.height - tabBar.getBottom()));
      layoutTop();
      adjustScroll();
      // A group page starts at its first member row.
      GameGlobals.arrangeRow(menuList, 0);
      hideContent(false);
    }
    // Subtracts 15 for the top margin, 8 for the strip offset and 29 for the bottom bar; 320 gives
    // 268.
    updateHeight((short)(height - 15 - 8 - 29));
    updateSoftKeys();
  }
  
  public final void onIdle() {}
  
  public final short getTopMargin()
  {
    return 15;
  }
  
  public final short getLeftMargin()
  {
    return 0;
  }
  
  public final void setHeight(short value)
  {
    super.setHeight(value);
    Widget centered = this.frameList;
    // Centers frameList in the space above the 29-pixel bar. With a width of 240, a height of 320
    // and a 226 by 260 frame, it lands at (7, 15).
    centered.setPosition((short)((width - centered.width) / 2), (short)((height - centered.height - 29) / 2));
  }
  
  public final void beginSwipe()
  {
    super.beginSwipe();
    list.setVisible(true);
    popup.setVisible(true);
  }
  
  public final void arrangeContents()
  {
    super.arrangeContents();
    list.setVisible(false);
  }
  
  private void updateLeftSoftKey()
  {
    SoundState settings = ((GameMain)GameGlobals.state.camera).settingsState;
    NullTermString text;
    // Row 3 of texts (labelsA) supplies the left URI. The left item is only added when the settings
    // have a mode, are active, and the left state is not 2.
    settings.enabled = ((text = data.names[data.frameCount * 3 + currentIndex]) != null);
    // enabled works as a scratch flag for this one decision and is cleared again before the method
    // returns.
    if (text != null)
    {
      NullTermString prepared = RecordCache.appendQuery(text);
      settings.pendingName.append(prepared);
    }
    int action = 0;
    if ((settings.mode != 0) && (settings.isActive()))
    {
      boolean enabled = settings.enabled;
      if (settings.currentIndex == 2) {
        enabled = false;
      }
      if (enabled) {
        action = -39;
      }
    }
    settings.enabled = false;
    if (action != 0) {
      // The left row always uses the same fixed text and action -39.
      createItem(new NullTermString(RecordCache.getText(1015839, 4)), -39);
    }
  }
  
  private void updateRightSoftKey()
  {
    SoundState settings = ((GameMain)GameGlobals.state.camera).settingsState;
    NullTermString text;
    // Row 4 supplies the right URI, appended to settings.playlist; loaded is raised only while the
    // action is chosen.
    settings.loaded = ((text = data.names[(data.frameCount << 2) + currentIndex]) != null);
    if (text != null)
    {
      NullTermString prepared = RecordCache.appendQuery(text);
      settings.playlist.append(prepared);
    }
    int action = 0;
    // Mode 0 gives no row. Otherwise an active setting with a URI and queued not 2 gives -40. Any
    // other case gives -34, or no row when mode is 2.
    if (settings.mode != 0)
    {
      boolean enabled = false;
      if (settings.isActive())
      {
        enabled = settings.loaded;
        if (settings.queued == 2) {
          enabled = false;
        }
      }
      if (enabled) {
        action = -40;
      } else {
        action = settings.mode == 2 ? 0 : -34;
      }
    }
    settings.loaded = false;
    if (action != 0) {
      // The right row is labelled with the entry's row 1 text.
      createItem(data.names[data.frameCount + currentIndex], action);
    }
  }
  
  private void buildHeader()
  {
    // The row 0 image must be non-null, because its size is read directly.
    ImageSprite img = data.images[0 + currentIndex];
    short w = img.width;
    short h = img.height;
    titleGroup.setParent(this.menuList);
    // With frameList 226 wide and a 120-pixel image, x = (226 - 30 - 120) / 2 = 38.
    titleGroup.setPosition((short)((frameList.width - 30 - w) / 2), (short)0);
    titleGroup.setSize(w, h);
    titleGroup.setVisible(true);
    BorderedSprite box = new BorderedSprite();
    box.setTarget(data.images[0 + currentIndex]);
    box.setParent(titleGroup);
    ImageSprite overlay = data.images[data.frameCount + currentIndex];
    if (overlay != null)
    {
      BorderedSprite overlayBox = new BorderedSprite();
      // The overlay offset comes from altIndex and altExtra, relative to the title group.
      overlayBox.setPosition(data.xs[currentIndex], data.ys[currentIndex]);
      overlayBox.setTarget(overlay);
      overlayBox.setParent(titleGroup);
      // move the overlay in front of the title image
      Sprite parent = overlayBox.parent;
      if (parent.firstChild != parent.lastChild)
      {
        parent.removeChild(overlayBox);
        parent.appendChild(overlayBox);
      }
      overlayBox.invalidate();
    }
  }
  
  private void buildCaption()
  {
    WrappedText textBox = new WrappedText();
    NullTermString prefix = data.names[(data.frameCount << 1) + currentIndex];
    NullTermString suffix = data.names[0 + currentIndex];
    // The caption reads "textB - textA", built from row 2 then row 0. suffix.bytes is read
    // directly, so row 0 must be set for plain entries.
    NullTermString caption = new NullTermString('\0');
    caption.append(prefix);
    caption.appendBytes(RecordCache.stringToBytes(" - ").bytes);
    caption.appendBytes(suffix.bytes);
    textBox.setText(caption, true);
    textBox.updateVisibility(false);
    TextLayout font = loadIcon(2);
    textBox.setFont(font);
    // The box is as wide as the whole text, while captionList is only as wide as menuList.
    textBox.setSize((short)font.measure(textBox.getDisplayText()), (short)((TileLookup)font.font).data[1]);
    textBox.setParent(captionList);
    
    captionList.setParent(this.menuList);
    // The caption sits right under the title group, so buildHeader must already have sized it.
    captionList.setPosition((short)0, titleGroup.height);
    captionList.setSize(this.menuList.width, (short)((TileLookup)textBox.font.font).data[1]);
    captionList.start(textBox, 50, 0);
    captionList.onUpdate();
  }
  
  private void adjustScroll()
  {
    // Reads the height of item 0, so menuList needs at least one row; updateEmptyFlag and
    // buildItems add rows before this runs.
    Widget curView = menuList.container;
    short itemSize = menuList.getItem(0).height;
    int viewportBottom;
    if (isListMode()) {
      viewportBottom = menuList.height - captionList.getBottom();
    } else {
      viewportBottom = menuList.height;
    }
    int total = 0;
    for (int i = 0; i < menuList.count; i++)
    {
      if ((total += itemSize) > viewportBottom)
      {
        int fitted;
        // With 30-pixel rows, 5 rows, a 100-pixel viewport and frameBox 20 high, the total passes
        // 100 at 120; the fitted 90 is at least 2*30 - 20 = 40, so the view gets 90. With a
        // 25-pixel viewport the fitted 0 is below 40, so the view keeps one 30-pixel row.
        if ((fitted = total - itemSize) >= (itemSize << 1) - frameBox.height) {
          curView.setSize(curView.width, (short)fitted);
        } else
          curView.setSize(curView.width, (short)itemSize);
        break;
      }
      // When every row fits, the view becomes exactly as tall as all rows; 2 rows of 30 give 60.
      if (i == menuList.count - 1)
      {
        curView.setSize(curView.width, (short)(itemSize * menuList.count));
        break;
      }
    }
    menuList.arrange();
  }
  
  private void resetScroll()
  {
    // the rows made since layoutAll are sized and stacked as layoutAll does it
    measureItems();
    GameGlobals.arrangeRow(menuList, 0);
    // menuList goes back under the dot row and takes the rest of the strip height, as layoutAll
    // sets it.
    menuList.setPosition((short)0, tabBar.getBottom());
    menuList.setSize(menuList.width, (short)(list.height - tabBar.getBottom()));
  }
  
  private void layoutBottom()
  {
    Widget curView = menuList.container;
    // Keeps the view's x and puts it right under the caption. A menuList 200 high with a 15-pixel
    // caption and an 80-pixel title leaves 105.
    curView.setPosition(RecordCache.newShortPair(curView.left, curView.top)[0], (short)(captionList.top + captionList.height));
    curView.setSize(menuList.width, (short)(menuList.height - captionList.height - titleGroup.height));
  }
  
  private void layoutTop()
  {
    Widget curView = menuList.container;
    curView.setPosition((short)0, (short)0);
    // A group page has no title or caption, so the view starts at the origin and leaves room only
    // for frameBox.
    curView.setSize(curView.width, (short)(menuList.height - frameBox.height));
  }
  
  private void buildItems()
  {
    int count = data.widths[currentIndex];
    menuList.setCount(count);
    for (int i = 0; i < count; i++)
    {
      int index = currentIndex;
      SoundState settings = ((GameMain)GameGlobals.state.camera).settingsState;
      NullTermString uri;
      settings.enabled = ((uri = data.altGrid[index][i]) != null);
      if (uri != null)
      {
        NullTermString prepared = RecordCache.appendQuery(uri);
        settings.pendingName.append(prepared);
      }
      int action = 0;
      // Mode 0 gives action 0. Otherwise an active setting with a URI and currentIndex not 2 gives
      // -39. Any other case gives -34, or 0 when mode is 2.
      if (settings.mode != 0)
      {
        boolean enabled = false;
        if (settings.isActive())
        {
          enabled = settings.enabled;
          if (settings.currentIndex == 2) {
            enabled = false;
          }
        }
        if (enabled) {
          action = -39;
        } else {
          action = settings.mode == 2 ? 0 : -34;
        }
      }
      settings.enabled = false;
      addImageItem(data.nameGrid[index][i], action, data.imageGrid[index][i]);
    }
    // If the loop left no rows, the members are added again with action 0, and the left bar gets
    // the same (-1, 0) pair that updateSoftKeys uses for an idle row.
    if (menuList.count == 0)
    {
      for (int i = 0; i < data.widths[currentIndex]; i++)
      {
        addImageItem(data.nameGrid[currentIndex][i], 0, data.imageGrid[currentIndex][i]);
      }
      parentScreen.leftBar.applyState(-1, 0);
      return;
    }
    // The left bar is switched to (4, -53) only when it has no power code yet.
    if (parentScreen.leftBar.player.power == 0) {
      parentScreen.leftBar.applyState(4, -53);
    }
  }
  
  private void reload()
  {
    parentScreen.invalidate();
    list.setVisible(false);
    currentIndex = list.selectedIndex;
    if (isListMode())
    {
      if (titleGroup != null)
      {
        clearTitle();
      }
      // A fresh title group is made on every plain page; a group page detaches the old one and
      // leaves it unused.
      titleGroup = new Sprite();
      // A group page discards the caption layer, so it is recreated when returning to a plain
      // page.
      if (captionList == null) {
        captionList = new ScrollingLayer();
      }
      clearCaption();
      // Old rows are removed before the soft-key rows are made again, so rows do not pile up
      // across pages.
      removeAll();
      buildHeader();
      buildCaption();
      updateLeftSoftKey();
      updateRightSoftKey();
      updateEmptyFlag();
      hideContent(needsRefresh);
      resetScroll();
      layoutBottom();
      adjustScroll();
      distribute();
    }
    else if (data.pixelData[currentIndex] == 1)
    {
      if (titleGroup != null) {
        clearTitle();
      }
      if (captionList != null)
      {
        clearCaption();
        captionList = null;
      }
      hideContent(false);
      removeAll();
      buildItems();
      resetScroll();
      layoutTop();
      adjustScroll();
    }
    // The strip is hidden during the rebuild and shown again afterwards.
    list.setVisible(true);
    menuList.invalidate();
    updateSoftKeys();
  }
  
  private void updateEmptyFlag()
  {
    // An empty plain page gets one row with the row 2 text and action 0, so later code that reads
    // item 0 still finds a row.
    needsRefresh = (menuList.count == 0);
    if (needsRefresh)
    {
      createItem(data.names[(data.frameCount << 1) + currentIndex], 0).updateVisibility(false);
    }
  }
  
  private void hideContent(boolean hidden)
  {
    Widget curView = menuList.container;
    curView.setVisible(!hidden);
    
    curView = frameBox;
    curView.setVisible(!hidden);
  }
  
  private void clearTitle()
  {
    // Walks from the last child down, so detaching one does not shift the indices still to be
    // visited.
    for (int i = titleGroup.countChildren() - 1; i >= 0; i--)
    {
      BorderedSprite box = (BorderedSprite)titleGroup.getChild(i);
      box.setVisible(false);
      box.setParent(null);
      box.setTarget(null);
    }
    titleGroup.setVisible(false);
    titleGroup.setParent(null);
  }
  
  private void clearCaption()
  {
    // The scroll is stopped only when it is running; the layer and its text box are detached in
    // either case.
    if (captionList.isRunning())
    {
      captionList.state = 0;
      captionList.unregister();
      captionList.reset();
    }
    captionList.setParent(null);
    if (captionList.countChildren() > 0) {
      ((WrappedText)captionList.getChild(0)).setParent(null);
    }
  }
  
  private void removeAll()
  {
    int count = menuList.count;
    if (count > 0)
    {
      // Each item is taken before it is removed, so it can be cleared after leaving the list; the
      // walk runs backwards to keep the indices valid.
      for (int i = count - 1; i >= 0; i--)
      {
        Cannon item = menuList.getItem(i);
        RecordCache.removeAt(menuList, i);
        RecordCache.clearChild(item);
      }
    }
  }
  
  private void distribute()
  {
    int h = 2 * menuList.getItem(0).height;
    // spread the free space evenly above the title, the caption and the list
    int space = menuList.height - captionList.getBottom() - h;
    if (space > 0)
    {
      // With menuList 240 high, the caption bottom at 120 and 30-pixel rows, space = 240 - 120 -
      // 60 = 60. The title moves down 20, the caption 40 and the view 60. No space means nothing
      // moves.
      int partH = space / 3;
      titleGroup.setPosition(titleGroup.left, (short)(titleGroup.top + partH));
      captionList.setPosition(captionList.left, (short)(captionList.top + partH * 2));
      Widget curView = menuList.container;
      curView.setPosition(curView.left, (short)(curView.top + partH * 3));
    }
  }
  
  private Cannon addImageItem(NullTermString entryText, int arg, ImageSprite image)
  {
    Cannon item = createItem(entryText, arg);
    // image must be non-null; its size sizes the box.
    item.layer = 5;
    BorderedSprite box = new BorderedSprite();
    box.setTarget(image);
    box.setSize(image.width, image.height);
    box.setParent(item);
    return item;
  }
  
  private void updateSoftKeys()
  {
    int sk1 = 0;
    int sk2 = 0;
    if (isListMode())
    {
      // A plain page with a single inactive row, such as the empty-page row, gets the idle pair; a
      // group page uses the selected row's power code instead.
      if ((menuList.count == 1) && (!menuList.getItem(0).active))
      {
        sk1 = -1;
        sk2 = 0;
      }
      else
      {
        sk1 = 4;
        sk2 = -53;
      }
    }
    else if (menuList.getItem(menuList.selectedIndex).power == 0)
    {
      sk1 = -1;
      sk2 = 0;
    }
    else
    {
      sk1 = 4;
      sk2 = -53;
    }
    parentScreen.leftBar.applyState(sk1, sk2);
  }
  
  private boolean isListMode()
  {
    // 0 marks a plain entry, so true means a title and caption page and false means a group page.
    return data.pixelData[currentIndex] == 0;
  }
}
