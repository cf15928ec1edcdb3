public final class MoreGamesScreen
  extends BaseScreen
{
  private SpriteData data;
  private SelectionList list = new SelectionList();
  private Sprite topBar = new Sprite();
  private Sprite bottomBar = new Sprite();
  private Sprite tabBar = new Sprite();
  private Sprite titleGroup = new Sprite();
  private ScrollingLayer captionList = new ScrollingLayer();
  private int itemCount;
  private int currentIndex;
  private boolean needsRefresh;
  
  public MoreGamesScreen()
  {
    super(425997);
    initFrame(425997, 0, 0);
    this.data = new SpriteData();
  }
  
  public final void loadData()
  {
    super.loadData();
    SpriteData localSpriteData = this.data;
    RecordCache.parseHeader(GameGlobals.readResource(RecordCache.toPlainString(RecordCache.toText("hdr"))));
    int language;
    if ((language = RecordCache.findLanguage()) >= 0) {
      GameGlobals.selectLevel(language);
    } else {
      GameGlobals.selectLevel(0);
    }
    RecordCache.unload(12);
    MoreGamesLoader localMoreGamesLoader = new MoreGamesLoader();
    localMoreGamesLoader.setData(GameGlobals.readResource(RecordCache.toPlainString(RecordCache.toText("moregames"))));
    localMoreGamesLoader.load();
    
    localSpriteData.count = localMoreGamesLoader.ids.length;
    int count = localSpriteData.count;
    localSpriteData.types = new byte[localSpriteData.count];
    // The texts array holds six rows of count entries each, addressed as row * count + j. Row 0 is
    // textA, row 1 textC, row 2 textB, row 3 labelsA, row 4 labels, and row 5 is the group title.
    // For example, with count = 4 the array has 24 slots, and the group title of entry 2 sits at 5
    // * 4 + 2 = 22.
    localSpriteData.texts = new TextLayout[count * 6];
    // There are two rows of images: row 0 holds the main icon at j and row 1 holds the optional
    // overlay at count + j.
    localSpriteData.images = new ImageSprite[count << 1];
    localSpriteData.overlayX = new short[count];
    localSpriteData.overlayY = new short[count];
    localSpriteData.subCounts = new int[count];
    localSpriteData.subImages = new ImageSprite[count][];
    localSpriteData.subTexts = new TextLayout[count][];
    localSpriteData.subUris = new TextLayout[count][];
    
    for (int j = 0; j < count; j++)
    {
      // the high bit marks a group of sub-games
      if ((localMoreGamesLoader.ids[j] != -1) && ((localMoreGamesLoader.ids[j] & 0x80000000) != 0))
      {
        // Masking with 0x7FFFFFFF clears the group bit, which leaves the index into subIds,
        // subNames and groupTexts.
        localMoreGamesLoader.group = (localMoreGamesLoader.ids[j] & 0x7FFFFFFF);
        // The per-group scratch arrays subTexts, subImages and subUris are indexed by m and reused
        // for each group. Only the first subCount slots are meaningful for the current group.
        for (int m = 0; m < localMoreGamesLoader.subIds[localMoreGamesLoader.group].length; m++)
        {
          localMoreGamesLoader.subTexts[m] = RecordCache.findIndex(localMoreGamesLoader.subIds[localMoreGamesLoader.group][m]);
          try
          {
            localMoreGamesLoader.subImages[m] = new String(new StringBuffer().append("mgc").append(localMoreGamesLoader.subNames[localMoreGamesLoader.group][m].toLowerCase()).append(".png").toString());
          }
          catch (Exception localException1) {}
          localMoreGamesLoader.subUris[m] = RecordCache.toPlainString(RecordCache.lookup(RecordCache.toText(new StringBuffer().append("MG_BUYURI_").append(localMoreGamesLoader.subNames[localMoreGamesLoader.group][m]).toString())));
        }
        localMoreGamesLoader.mainText = RecordCache.findIndex(localMoreGamesLoader.groupTexts[localMoreGamesLoader.group]);
        localMoreGamesLoader.subCount = localMoreGamesLoader.subIds[localMoreGamesLoader.group].length;
        localMoreGamesLoader.kind = 3;
      }
      else
      {
        localMoreGamesLoader.current = localMoreGamesLoader.ids[j];
        if (localMoreGamesLoader.current != -1)
        {
          try
          {
            localMoreGamesLoader.icon = new String(new StringBuffer().append("mgi").append(localMoreGamesLoader.names[localMoreGamesLoader.current].toLowerCase()).append(".png").toString());
          }
          catch (Exception localException2)
          {
            localMoreGamesLoader.icon = null;
          }
          // The overlay table is chosen by the current level, which was set from the header
          // language above. That is why selectLevel has to run before this loop.
          byte level = GameGlobals.currentLevel;
          localMoreGamesLoader.alt = null;
          localMoreGamesLoader.altIndex = -1;
          localMoreGamesLoader.altExtra = -1;
          // A null row for the level, or a -1 entry, means there is no overlay. alt then stays
          // null, and images[count + j] receives makeLabel(null).
          if ((localMoreGamesLoader.altTable[level] != null) && (localMoreGamesLoader.altTable[level][localMoreGamesLoader.current] != -1))
          {
            try
            {
              localMoreGamesLoader.alt = new String(new StringBuffer().append("mgi").append(localMoreGamesLoader.names[localMoreGamesLoader.current].toLowerCase()).append("_").append(GameGlobals.currentLevel).append(".png").toString());
              localMoreGamesLoader.altIndex = localMoreGamesLoader.altTable[level][localMoreGamesLoader.current];
              localMoreGamesLoader.altExtra = localMoreGamesLoader.altExtras[level][localMoreGamesLoader.current];
            }
            catch (Exception localException3) {}
          }
          localMoreGamesLoader.textA = RecordCache.findIndex(localMoreGamesLoader.textsA[localMoreGamesLoader.current]);
          localMoreGamesLoader.textC = RecordCache.findIndex(localMoreGamesLoader.textsC[localMoreGamesLoader.current]);
          localMoreGamesLoader.textB = RecordCache.findIndex(localMoreGamesLoader.textsB[localMoreGamesLoader.current]);
        }
        else
        {
          try
          {
            localMoreGamesLoader.icon = new String(new StringBuffer().append("mgi").append("LOG".toLowerCase()).append(".png").toString());
          }
          catch (Exception localException4)
          {
            localMoreGamesLoader.alt = null;
            localMoreGamesLoader.altIndex = -1;
            localMoreGamesLoader.altExtra = -1;
          }
          localMoreGamesLoader.textA = localMoreGamesLoader.defaults[1];
          localMoreGamesLoader.textC = localMoreGamesLoader.defaults[2];
          localMoreGamesLoader.textB = localMoreGamesLoader.defaults[3];
          if ((localMoreGamesLoader.mode == 2) && (localMoreGamesLoader.labels[j] != null)) {
            localMoreGamesLoader.labels[j].compareTo("");
          }
        }
        // kind 0 sends this entry through the plain-entry branch below, and kind 3 sends it
        // through the group branch.
        localMoreGamesLoader.kind = 0;
      }
      if (localMoreGamesLoader.kind == 0)
      {
        localSpriteData.types[j] = 0;
        PackedText localPackedText = localMoreGamesLoader.textA;
        TextLayout text = null;
        if (localPackedText != null) {
          text = RecordCache.toText(localPackedText.toString());
        }
        localSpriteData.texts[0 + j] = text;
        localPackedText = localMoreGamesLoader.textC;
        text = null;
        if (localPackedText != null) {
          text = RecordCache.toText(localPackedText.toString());
        }
        localSpriteData.texts[count + j] = text;
        localPackedText = localMoreGamesLoader.textB;
        text = null;
        if (localPackedText != null) {
          text = RecordCache.toText(localPackedText.toString());
        }
        localSpriteData.texts[(count << 1) + j] = text;
        String str;
        // The literal "NULL" in a label is treated the same as a missing label, so that slot is
        // left null.
        if (((str = localMoreGamesLoader.labelsA[j]) != null) && (!str.equals("NULL"))) {
          text = RecordCache.toText(str);
        } else {
          text = null;
        }
        localSpriteData.texts[count * 3 + j] = text;
        if (((str = localMoreGamesLoader.labels[j]) != null) && (!str.equals("NULL"))) {
          text = RecordCache.toText(str);
        } else {
          text = null;
        }
        localSpriteData.texts[(count << 2) + j] = text;
        localSpriteData.images[0 + j] = RecordCache.makeLabel(localMoreGamesLoader.icon);
        localSpriteData.images[count + j] = RecordCache.makeLabel(localMoreGamesLoader.alt);
        localSpriteData.overlayX[j] = localMoreGamesLoader.altIndex;
        localSpriteData.overlayY[j] = localMoreGamesLoader.altExtra;
      }
      else
      {
        localSpriteData.types[j] = 1;
        localSpriteData.subImages[j] = new ImageSprite[localMoreGamesLoader.subCount];
        localSpriteData.subTexts[j] = new TextLayout[localMoreGamesLoader.subCount];
        localSpriteData.subUris[j] = new TextLayout[localMoreGamesLoader.subCount];
        localSpriteData.subCounts[j] = localMoreGamesLoader.subCount;
        for (int m = 0; m < localMoreGamesLoader.subCount; m++)
        {
          localSpriteData.subImages[j][m] = RecordCache.makeLabel(localMoreGamesLoader.subImages[m]);
          PackedText localPackedText = localMoreGamesLoader.subTexts[m];
          TextLayout text = null;
          if (localPackedText != null) {
            text = RecordCache.toText(localPackedText.toString());
          }
          localSpriteData.subTexts[j][m] = text;
          String str;
          if (((str = localMoreGamesLoader.subUris[m]) != null) && (!str.equals("NULL"))) {
            text = RecordCache.toText(str);
          } else {
            text = null;
          }
          localSpriteData.subUris[j][m] = text;
        }
        PackedText localPackedText = localMoreGamesLoader.mainText;
        TextLayout text = null;
        if (localPackedText != null) {
          text = RecordCache.toText(localPackedText.toString());
        }
        localSpriteData.texts[count * 5 + j] = text;
      }
    }
    GameGlobals.finishLoading();
  }
  
  public final void onExit()
  {
    items.setParent(panel);
    if (bottomBar != null)
    {
      RecordCache.releaseHandle(bottomBar);
      bottomBar = null;
    }
    if (titleGroup != null)
    {
      clearTitle();
      titleGroup = null;
    }
    if (captionList != null)
    {
      ScrollingLayer scroller = captionList;
      scroller.offset = 0;
      scroller.rewind();
      captionList.setParent((Sprite)null);
      captionList = null;
    }
    if (list != null)
    {
      list.setParent((Sprite)null);
      for (int i = list.getRootCount() - 1; i >= 0; i--) {
        list.getChild(i).setParent((Sprite)null);
      }
      list = null;
    }
    if (data != null)
    {
      SpriteData localSpriteData;
      // These bounds match the allocation in loadData: six text rows and two image rows per entry.
      int j = (localSpriteData = data).count * 6;
      int k = localSpriteData.count << 1;
      for (int i1 = 0; i1 < j; i1++) {
        localSpriteData.texts[i1] = null;
      }
      for (int i1 = 0; i1 < k; i1++) {
        localSpriteData.images[i1] = null;
      }
      for (int i1 = 0; i1 < localSpriteData.count; i1++)
      {
        // subCounts stays 0 for plain entries, so this inner loop only runs for group entries.
        // Their sub-arrays are null and are never indexed.
        for (int i2 = 0; i2 < localSpriteData.subCounts[i1]; i2++)
        {
          localSpriteData.subImages[i1][i2] = null;
          localSpriteData.subTexts[i1][i2] = null;
          localSpriteData.subUris[i1][i2] = null;
        }
        localSpriteData.subImages[i1] = null;
        localSpriteData.subTexts[i1] = null;
        localSpriteData.subUris[i1] = null;
      }
      localSpriteData.types = null;
      localSpriteData.texts = null;
      localSpriteData.images = null;
      localSpriteData.subImages = null;
      localSpriteData.subTexts = null;
      localSpriteData.subUris = null;
      localSpriteData.subImages = null;
      
      localSpriteData.overlayX = null;
      localSpriteData.overlayY = null;
      localSpriteData.subCounts = null;
      localSpriteData.count = 0;
      data = null;
    }
    setParent((Sprite)null);
    super.onExit();
  }
  
  public final boolean handleKey(int keyCode)
  {
    int ok = 0;
    if (isActive())
    {
      // For a group entry, a confirm key or the selected item's own action first loads that
      // sub-game's buy URI into the left soft-key text. leftEnabled is then turned back off, so
      // the flag only gates the assign.
      if ((state == 2) && (data.types[currentIndex] == 1) && ((keyCode == -53) || (keyCode == items.getItem(items.selected).action)))
      {
        FontSet fontSet = ((GameMain)GameGlobals.app.main).fontSet;
        TextLayout uri;
        fontSet.leftEnabled = ((uri = data.subUris[currentIndex][items.selected]) != null);
        if (uri != null)
        {
          TextLayout prepared = RecordCache.prepareUri(uri);
          fontSet.leftText.assign(prepared);
        }
        fontSet.leftEnabled = false;
      }
      // Any of these actions hides the screen and moves to state 3. The key code is kept in
      // pendingAction for whatever handles that state.
      if ((state == 2) && ((keyCode == -74) || (keyCode == -40) || (keyCode == -42) || (keyCode == -39) || (keyCode == -41) || (keyCode == -34)))
      {
        pendingAction = keyCode;
        onHide();
        state = 3;
      }
      else if ((state == 2) && (keyCode == -53))
      {
        pendingAction = items.getItem(items.selected).action;
        onHide();
        state = 3;
      }
      else if ((keyCode == 7) || (keyCode == 8))
      {
        currentIndex = list.selected;
        reload();
      }
      ok = 1;
    }
    boolean bool = false;
    // Whenever the screen is active, the key counts as consumed, whether or not any branch above
    // matched.
    if ((ok != 0) || (super.handleKey(keyCode))) {
      bool = true;
    }
    return bool;
  }
  
  public final boolean handleEvent(Widget widget, int type, int arg)
  {
    int ok = 0;
    if (isActive()) {
      switch (type)
      {
      case 1: 
        reload();
        ok = 1;
        break;
      }
    }
    // This soft-key refresh runs even while inactive, so the keys stay in step with the item
    // state.
    if (type == -105) {
      updateSoftKeys();
    }
    boolean bool = false;
    if ((ok != 0) || (super.handleEvent(widget, type, arg))) {
      bool = true;
    }
    return bool;
  }
  
  public final void onSwipeStart()
  {
    super.onSwipeStart();
    list.invalidate();
  }
  
  public final int getKind()
  {
    return 18;
  }
  
  private void buildLayout()
  {
    short listHeight;
    // The list height is the screen height minus the 8 px top offset and the 29 px bottom bar. For
    // example, with height 320 it is 283, and the list itself gets 283 - 16 = 267.
    topBar.setSize((short)196, listHeight = (short)(height - 8 - 29));
    topBar.setParent(this.list);
    topBar.clipChildren = true;
    this.list.content = topBar;
    this.list.setPosition((short)15, (short)8);
    this.list.setSize((short)196, (short)(listHeight - 16));
    this.list.setCapacity(itemCount);
    this.list.flags |= 2;
    this.list.wrap = false;
    
    bottomBar.setSize((short)226, (short)29);
    bottomBar.setParent(this.list);
    RecordCache.setupPanels(bottomBar, false, 9, 9, 7, 8);
    this.items.setParent(this.list);
    for (int i = 0; i < itemCount; i++)
    {
      TextLayout entryText;
      if (this.data.types[i] == 1) {
        SpriteData localSpriteData = this.data;
        entryText = new TextLayout(localSpriteData.texts[localSpriteData.count * 5 + i]);
      } else {
        entryText = new TextLayout(RecordCache.stringToBytesOf(1015839, 29));
      }
      SelectionList target = this.list;
      TextLayout caption = new TextLayout(entryText);
      TextMeasure font;
      int textWidth = (font = getFont(0)).stringWidth(caption);
      Cannon cell = new Cannon();
      // The cell is the text width plus 30 px of padding, capped at the list width minus 36. For
      // example, text 180 px wide in a 196 px list gives min(210, 160) = 160.
      int cellWidth = textWidth + 30;
      int maxWidth = this.list.width - 36;
      if (cellWidth > maxWidth) {
        cellWidth = maxWidth;
      }
      Widget label = RecordCache.createItem(caption, font, null, false, (byte)1, (short)textWidth,
        (short)(((PackedTextHolder)font.metrics).lineMetrics[1] - ((PackedTextHolder)font.metrics).lineMetrics[2]));
      short labelHeight;
      int cellHeight;
      // Because the padding is a fixed 9, cellHeight is always 9 + label.height here, and this
      // branch never replaces it.
      if ((labelHeight = label.height) > (cellHeight = 9 + label.height)) {
        cellHeight = labelHeight;
      }
      cell.setSize((short)cellWidth, (short)cellHeight);
      cell.style = 8;
      cell.setParent(topBar);
      cell.setSelectable(true);
      cell.owner = this.items;
      RecordCache.updateChild(cell, RecordCache.getFrame(1), (short)0, (short)0, cell.width, cell.height);
      label.setParent(cell);
      int labelX = 15;
      // labels of clipped cells are centered
      if (cellWidth == maxWidth) {
        labelX = (cellWidth - label.width) / 2;
      }
      label.setPosition((short)labelX, (short)((cell.height - label.height) / 2));
      GameGlobals.attachCell(target, cell, target.size);
    }
    this.list.size = itemCount;
    this.tabBar.setParent(this.list);
    this.tabBar.setSize(this.list.width, (short)17);
    Widget firstItem = this.list.getItem(0);
    // The tab bar sits just below the first cell, using that cell's absolute y plus its height.
    this.tabBar.setPosition((short)0, (short)(RecordCache.absolutePosition(firstItem.x, firstItem.y)[1] + this.list.getItem(0).height));
    
    // The dots are 13 px apart and centred as a block. For example, 5 entries in a 196 px bar
    // start at (196 - 65) / 2 = 65.
    int dotX = (this.tabBar.width - 13 * itemCount) / 2;
    for (int j = 0; j < itemCount; j++)
    {
      PageDot dot = new PageDot();
      dot.sprite = RecordCache.getPageDotSprite();
      dot.applyPalette(dot.palette);
      // The first dot starts in frame 0 as the selected page, and every other dot uses frame 1.
      dot.setFrame(j == 0 ? 0 : 1);
      dot.setPosition((short)dotX, (short)0);
      dot.setParent(this.tabBar);
      dotX += 13;
    }
    this.items.setPosition((short)0, this.tabBar.getBottom());
    this.list.setParent(panel);
    this.list.setVisible(false);
    // Selecting an item needs at least one cell, so an empty list keeps its default selection.
    if (this.list.size > 0) {
      RecordCache.selectItem(this.list, currentIndex);
    }
  }
  
  public final void layoutAll()
  {
    // itemCount must be taken from the data before buildLayout, which sizes and fills the list
    // from it.
    itemCount = data.count;
    if (isListMode())
    {
      // A plain entry holds at most two soft-key items: the left URI action and the right action.
      items.setCapacity(2);
      updateLeftSoftKey();
      updateRightSoftKey();
      updateEmptyFlag();
      super.layoutAll();
      buildHeader();
      captionList.setParent(items);
      buildLayout();
      items.setSize(items.width, (short)(list.height - tabBar.getBottom()));
      buildCaption();
      layoutBottom();
      adjustScroll();
      distribute();
      hideContent(needsRefresh);
    }
    else if (data.types[currentIndex] == 1)
    {
      buildItems();
      super.layoutAll();
      buildLayout();
      items.setSize(items.width, (short)(list.height - tabBar.getBottom()));
      layoutTop();
      adjustScroll();
      GameGlobals.resetSelection(items, 0);
      hideContent(false);
    }
    // The client height leaves room for the 15 px margin, the 8 px top offset and the 29 px bottom
    // bar.
    setClientHeight((short)(height - 15 - 8 - 29));
    updateSoftKeys();
  }
  
  public final void onIdle() {}
  
  public final short getMarginX()
  {
    return 15;
  }
  
  public final short getMarginY()
  {
    return 0;
  }
  
  public final void onResize(short value)
  {
    super.onResize(value);
    Widget centered;
    (centered = this.panel).setPosition((short)((width - centered.width) / 2), (short)((height - centered.height - 29) / 2));
  }
  
  public final void onShow()
  {
    super.onShow();
    list.setVisible(true);
    selector.setVisible(true);
  }
  
  public final void onHide()
  {
    super.onHide();
    list.setVisible(false);
  }
  
  private void updateLeftSoftKey()
  {
    FontSet fontSet = ((GameMain)GameGlobals.app.main).fontSet;
    SpriteData localSpriteData = this.data;
    TextLayout text;
    // Row 3 of texts (labelsA) supplies the left URI. The left item is only added when the font
    // set has a mode, is available, and the left state is not 2.
    fontSet.leftEnabled = ((text = localSpriteData.texts[localSpriteData.count * 3 + currentIndex]) != null);
    if (text != null)
    {
      TextLayout prepared = RecordCache.prepareUri(text);
      fontSet.leftText.assign(prepared);
    }
    int sk1 = 0;
    if ((fontSet.mode != 0) && (fontSet.isAvailable()))
    {
      boolean enabled = fontSet.leftEnabled;
      if (fontSet.leftState == 2) {
        enabled = false;
      }
      if (enabled) {
        sk1 = -39;
      }
    }
    fontSet.leftEnabled = false;
    if (sk1 != 0) {
      addItem(new TextLayout(RecordCache.stringToBytesOf(1015839, 4)), -39);
    }
  }
  
  private void updateRightSoftKey()
  {
    FontSet fontSet = ((GameMain)GameGlobals.app.main).fontSet;
    SpriteData localSpriteData = this.data;
    TextLayout text;
    // Row 4 (labels) supplies the right URI. If no URI is usable, the action falls back to -34,
    // unless mode is 2, in which case no item is added.
    fontSet.rightEnabled = ((text = localSpriteData.texts[(localSpriteData.count << 2) + currentIndex]) != null);
    if (text != null)
    {
      TextLayout prepared = RecordCache.prepareUri(text);
      fontSet.rightText.assign(prepared);
    }
    int sk2 = 0;
    if (fontSet.mode != 0)
    {
      boolean enabled = false;
      if (fontSet.isAvailable())
      {
        enabled = fontSet.rightEnabled;
        if (fontSet.rightState == 2) {
          enabled = false;
        }
      }
      if (enabled) {
        sk2 = -40;
      } else {
        sk2 = fontSet.mode == 2 ? 0 : -34;
      }
    }
    fontSet.rightEnabled = false;
    if (sk2 != 0) {
      // The label shown for the right item is row 1 (textC) of the current entry.
      addItem(data.texts[data.count + currentIndex], sk2);
    }
  }
  
  private void buildHeader()
  {
    // The header is sized from the icon in row 0, so a plain entry must have an icon image here.
    Image img = data.images[0 + currentIndex];
    short w = img.width;
    short h = img.height;
    titleGroup.setParent(this.items);
    titleGroup.setPosition((short)((panel.width - 30 - w) / 2), (short)0);
    titleGroup.setSize(w, h);
    titleGroup.setVisible(true);
    ImageBox box = new ImageBox();
    box.setImage(data.images[0 + currentIndex]);
    box.setParent(titleGroup);
    ImageSprite overlay;
    if ((overlay = data.images[data.count + currentIndex]) != null)
    {
      ImageBox overlayBox = new ImageBox();
      overlayBox.setPosition(data.overlayX[currentIndex], data.overlayY[currentIndex]);
      overlayBox.setImage(overlay);
      overlayBox.setParent(titleGroup);
      // move the overlay in front of the title image
      Sprite parent;
      // Re-adding the box moves it to the tail of the child list, so it draws after the title
      // image. When it is already the only or last child, nothing needs to change.
      if ((parent = overlayBox.parent).head != parent.tail)
      {
        parent.removeChild(overlayBox);
        parent.addChild(overlayBox);
      }
      overlayBox.update();
    }
  }
  
  private void buildCaption()
  {
    TextBox textBox = new TextBox();
    TextLayout prefix = data.texts[(data.count << 1) + currentIndex];
    TextLayout suffix = data.texts[0 + currentIndex];
    // The caption reads "textB - textA", built from row 2 then row 0. suffix.chars is read
    // directly, so row 0 must be set for plain entries.
    TextLayout caption = new TextLayout('\0');
    caption.append(prefix);
    caption.appendChars(RecordCache.toText(" - ").chars);
    caption.appendChars(suffix.chars);
    textBox.setText(caption, true);
    textBox.setWrap(false);
    TextMeasure font = getFont(2);
    textBox.setFont(font);
    textBox.setSize((short)font.stringWidth(textBox.getText()), (short)((PackedTextHolder)font.metrics).lineMetrics[1]);
    textBox.setParent(captionList);
    
    captionList.setParent(this.items);
    captionList.setPosition((short)0, titleGroup.height);
    captionList.setSize(this.items.width, (short)((PackedTextHolder)textBox.font.metrics).lineMetrics[1]);
    // The text is as wide as its full string and does not wrap, so the layer scrolls it
    // horizontally.
    captionList.scrollText(textBox, 50, 0);
    captionList.start();
  }
  
  private void adjustScroll()
  {
    Widget curView = items.content;
    short itemSize = items.getItem(0).height;
    int viewportBottom;
    if (isListMode()) {
      viewportBottom = items.height - captionList.getBottom();
    } else {
      viewportBottom = items.height;
    }
    int total = 0;
    for (int i = 0; i < items.size; i++)
    {
      // Rows are added until one overflows the viewport. The view is shrunk to the rows that fit,
      // but never below one row, and the threshold depends on the footer height. If every row
      // fits, the view spans all of them.
      if ((total += itemSize) > viewportBottom)
      {
        int fitted;
        // For example, with rows 20 px high, a 75 px viewport and a 10 px footer, the fourth row
        // overflows at 80. The fitted height is 60, which is at least 2 * 20 - 10 = 30, so 60 is
        // used.
        if ((fitted = total - itemSize) >= (itemSize << 1) - footer.height) {
          curView.setSize(curView.width, (short)fitted);
        } else
          curView.setSize(curView.width, (short)itemSize);
        break;
      }
      if (i == items.size - 1)
      {
        curView.setSize(curView.width, (short)(itemSize * items.size));
        break;
      }
    }
    items.relayout();
  }
  
  private void resetScroll()
  {
    GameGlobals.resetSelection(items, 0);
    items.setPosition((short)0, tabBar.getBottom());
    items.setSize(items.width, (short)(list.height - tabBar.getBottom()));
  }
  
  private void layoutBottom()
  {
    Widget curView;
    (curView = items.content).setPosition(RecordCache.absolutePosition(curView.x, curView.y)[0], (short)(captionList.y + captionList.height));
    curView.setSize(items.width, (short)(items.height - captionList.height - titleGroup.height));
  }
  
  private void layoutTop()
  {
    Widget curView;
    (curView = items.content).setPosition((short)0, (short)0);
    curView.setSize(curView.width, (short)(items.height - footer.height));
  }
  
  private void buildItems()
  {
    int count = data.subCounts[currentIndex];
    items.setCapacity(count);
    for (int i = 0; i < count; i++)
    {
      int index = currentIndex;
      FontSet fontSet = ((GameMain)GameGlobals.app.main).fontSet;
      TextLayout uri;
      fontSet.leftEnabled = ((uri = data.subUris[index][i]) != null);
      if (uri != null)
      {
        TextLayout prepared = RecordCache.prepareUri(uri);
        fontSet.leftText.assign(prepared);
      }
      int sk1 = 0;
      if (fontSet.mode != 0)
      {
        boolean enabled = false;
        if (fontSet.isAvailable())
        {
          enabled = fontSet.leftEnabled;
          if (fontSet.leftState == 2) {
            enabled = false;
          }
        }
        if (enabled) {
          sk1 = -39;
        } else {
          sk1 = fontSet.mode == 2 ? 0 : -34;
        }
      }
      fontSet.leftEnabled = false;
      addImageItem(data.subTexts[index][i], sk1, data.subImages[index][i]);
    }
    // When no sub-game produced a soft-key item, the items are rebuilt with action 0 so the images
    // still show, and the soft keys are set to the no-action pair.
    if (items.size == 0)
    {
      for (int i = 0; i < data.subCounts[currentIndex]; i++)
      {
        int index;
        addImageItem(data.subTexts[index = currentIndex][i], 0, data.subImages[index][i]);
      }
      softKeys.bar.setKeys(-1, 0);
      return;
    }
    // The default confirm pair is only set if nothing has been assigned to the primary key yet.
    if (softKeys.bar.primary.action == 0) {
      softKeys.bar.setKeys(4, -53);
    }
  }
  
  private void reload()
  {
    softKeys.invalidate();
    list.setVisible(false);
    currentIndex = list.selected;
    // Rebuilding depends on the entry type. A plain entry needs its title and caption objects
    // recreated, because a group entry nulls captionList when it is shown.
    if (isListMode())
    {
      if (titleGroup == null)
      {
        clearTitle();
        titleGroup = new Sprite();
      }
      if (captionList == null) {
        captionList = new ScrollingLayer();
      }
      clearCaption();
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
    else if (data.types[currentIndex] == 1)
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
    list.setVisible(true);
    items.invalidate();
    updateSoftKeys();
  }
  
  private void updateEmptyFlag()
  {
    // An empty item list gets a single non-selectable row with the textB text. updateSoftKeys then
    // sees that row and shows the no-action keys.
    needsRefresh = (items.size == 0);
    if (needsRefresh)
    {
      SpriteData localSpriteData = this.data;
      addItem(localSpriteData.texts[(localSpriteData.count << 1) + currentIndex], 0).setSelectable(false);
    }
  }
  
  private void hideContent(boolean hidden)
  {
    Widget curView = items.content;
    curView.setVisible(!hidden);
    
    curView = footer;
    curView.setVisible(!hidden);
  }
  
  private void clearTitle()
  {
    for (int i = 0; i < titleGroup.getRootCount(); i++)
    {
      ImageBox box;
      (box = (ImageBox)titleGroup.getChild(i)).setVisible(false);
      box.setParent((Sprite)null);
      box.setImage((Image)null);
    }
    titleGroup.setVisible(false);
    titleGroup.setParent((Sprite)null);
  }
  
  private void clearCaption()
  {
    if (captionList.isRunning())
    {
      ScrollingLayer scroller = captionList;
      scroller.offset = 0;
      scroller.rewind();
      captionList.stop();
    }
    captionList.setParent((Sprite)null);
    if (captionList.getRootCount() > 0) {
      ((TextBox)captionList.getChild(0)).setParent((Sprite)null);
    }
  }
  
  private void removeAll()
  {
    int count;
    if ((count = items.size) > 0)
    {
      // Items are removed from the end, so the remaining indices stay valid during the loop.
      for (int i = count - 1; i >= 0; i--)
      {
        Cannon item = items.getItem(i);
        RecordCache.removeItem((ItemList)items, i);
        RecordCache.disposeItem(item);
      }
    }
  }
  
  private void distribute()
  {
    int h = 2 * items.getItem(0).height;
    int space;
    // spread the free space evenly above the title, the caption and the list
    if ((space = items.height - captionList.getBottom() - h) > 0)
    {
      int partH = space / 3;
      titleGroup.setPosition(titleGroup.x, (short)(titleGroup.y + partH));
      captionList.setPosition(captionList.x, (short)(captionList.y + partH * 2));
      Widget curView;
      (curView = items.content).setPosition(curView.x, (short)(curView.y + partH * 3));
    }
  }
  
  private Cannon addImageItem(TextLayout entryText, int arg, Image image)
  {
    Cannon item;
    (item = addItem(entryText, arg)).style = 5;
    ImageBox box = new ImageBox();
    box.setImage(image);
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
      // A single non-selectable row is the placeholder added by updateEmptyFlag, so confirming it
      // has no action.
      if ((items.size == 1) && (!items.getItem(0).selectable))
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
    else if (items.getItem(items.selected).action == 0)
    {
      sk1 = -1;
      sk2 = 0;
    }
    else
    {
      sk1 = 4;
      sk2 = -53;
    }
    softKeys.bar.setKeys(sk1, sk2);
  }
  
  private boolean isListMode()
  {
    // Type 0 is a plain game entry and type 1 is a group of sub-games.
    return data.types[currentIndex] == 0;
  }
}
