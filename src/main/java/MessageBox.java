/**
 * Message dialog. The tab strip holds one tab per entry, the dot row holds page dots, and the
 * panel shows the text of the selected entry.
 */
public final class MessageBox extends MenuScreen4 {

   /**
    * Moved to the front each time an entry is confirmed.
    */
   public Listener sound;
   /**
    * Horizontal list whose rows are the tabs. OR-ing 2 into its default navMode of 1 gives 3, so
    * its arrows wrap and it skips inactive rows.
    */
   public SelectionList list = new SelectionList();
   /**
    * Message text per entry, indexed by tab position. It must be allocated with room for every
    * entry before addEntry, which appends to the slot at the current count.
    */
   public NullTermString[] lines = null;
   public int lineCount;
   private Sprite tabStrip = new Sprite();
   public Sprite buttons = new Sprite();
   private Sprite dotRow = new Sprite();

   /**
    * Kind code 425997 is given to the base class, and startTimer packs it with getKind (13) into
    * handle.
    */
   public MessageBox() {
      super(425997);
      this.startTimer(425997, 0, 0);
      this.list.vertical = false;
      this.list.navMode |= 2;
      this.tabStrip.setParent(this.list);
      // The tab strip, child 0, is where the tabs scroll.
      this.list.container = this.tabStrip;
      // layoutAll and handleEvent use children 0 and 1 of buttons as the left and right buttons,
      // and handleEvent casts both to Cannon.
      this.buttons.setParent(this.list);
      this.tabStrip.clip = true;
   }

   public final int getKind() {
      return 13;
   }

   /**
    * Keys 5 and 6 confirm the selected tab. When handled, the short-circuit skips the base class's
    * handling.
    */
   public final boolean isKeyHeld(int key) {
      boolean handled = false;
      if(key == 6 || key == 5) {
         this.confirmSelection();
         handled = true;
      }

      return handled || super.isKeyHeld(key);
   }

   /**
    * The panel goes back to frameList before the list is torn down, so it outlives the list.
    * Children are detached from the last index down, so removal does not shift the ones still to
    * be visited.
    */
   public final void onExit() {
      if(this.list != null) {
         this.panel.setParent(this.frameList);
         this.list.setParent(null);
         RecordCache.clearAll(this.list);
         this.list.count = 0;
         if(this.buttons != null) {
            RecordCache.detachCells(this.buttons);
            this.buttons = null;
         }

         int i;
         if(this.dotRow != null) {
            this.dotRow.setParent(null);

            for(i = this.dotRow.countChildren() - 1; i >= 0; --i) {
               AnimatedTile el = (AnimatedTile)this.dotRow.getChild(i);
               
               // Each dot loses its frame set before it is detached.
               el.frame = null;
               el.setFrame(el.frameIndex);

               el.setParent(null);
            }

            this.dotRow = null;
         }

         if(this.tabStrip != null) {
            this.tabStrip.setParent(null);

            for(i = this.tabStrip.countChildren() - 1; i >= 0; --i) {
               Widget el = this.tabStrip.getChild(i);
               el.setParent(null);
            }

            this.tabStrip = null;
         }

         this.list = null;
      }

      this.lines = null;
      super.onExit();
   }

   /**
    * Codes -105 and 2 are acted on only when they come from the panel. -105 makes every tab and
    * both buttons selectable, and 2 makes them unselectable. Code 1 confirms and skips the base
    * handler.
    */
   public final boolean handleEvent(Widget source, int code, int param) {
      boolean handled = false;
      boolean selectable = false;
      switch(code) {
      case -105:
      case 2:
         if((Channel)source == this.panel) {
            selectable = true;
            if(code == 2) {
               selectable = false;
            }

            for(int index = 0; index < this.list.count; ++index) {
               this.list.getItem(index).selectable = selectable;
            }

            Widget leftButton = (Cannon)this.buttons.getChild(0);
            Widget rightButton = (Cannon)this.buttons.getChild(1);
            leftButton.selectable = selectable;
            rightButton.selectable = selectable;
         }
         break;
      case 1:
         this.confirmSelection();
         handled = true;
         break;
      default:
         break;
      }

      return handled || super.handleEvent(source, code, param);
   }

   /**
    * The new entry's index is list.count at the time of the call, and its message goes into that
    * slot of lines. The tab is 30 wider than its label, with the label at x 15. Its height is the
    * larger of the label height plus 9 and 29; for example, a 12-pixel label gives 29 and a
    * 24-pixel label gives 33.
    */
   public final void addEntry(NullTermString title, NullTermString message) {
      NullTermString tabText = new NullTermString(title);
      this.lines[this.list.count].append(new NullTermString(message));
      Cannon tab = new Cannon();
      TextLayout font = this.loadIcon(0);
      short width = (short)font.measure(tabText);
      short height = (short)(((TileLookup)font.font).data[1] - ((TileLookup)font.font).data[2]);
      Widget label = RecordCache.newItem(tabText, font, null, false, (byte)1, width, height);
      tab.setParent(this.tabStrip);
      tab.setSize((short)(30 + label.width), (short)Math.max(Math.max(label.height, 9 + label.height), 29));
      tab.updateVisibility(true);
      tab.layer = 8;
      RecordCache.layoutGrid(tab, RecordCache.getBackgroundFrames(1), (short)0, (short)0, tab.width, tab.height);
      label.setParent(tab);
      label.setPosition((short)15, (short)((tab.height - label.height) / 2));
      GameGlobals.insertItem(this.list, tab, this.list.count);
      // Only the first entry builds the panel's text view, with fonts from indices 2, 3 and 7, and
      // it starts with that entry's message.
      if(this.panel.count == 0) {
         WrappedText textView = new WrappedText();
         TextLayout font2 = this.loadIcon(2);
         TextLayout font3 = this.loadIcon(3);
         TextLayout font4 = this.loadIcon(7);
         TextLayout[] fonts = new TextLayout[3];
         fonts[0] = font2;
         fonts[1] = font3;
         fonts[2] = font4;
         textView.setFonts(fonts, (short)3);
         textView.updateVisibility(true);
         textView.setSize((short)(this.getWidth() - 30), (short)0);
         // align is forced to 0, and the view is invalidated only when align actually changed.
         if(textView.align != 0) {
            textView.align = 0;
            textView.invalidate();
         }

         textView.setText(new NullTermString(message), true);
         GameGlobals.insertItem(this.panel, textView, 0);
      }

   }

   public final boolean isFocusable() {
      return false;
   }

   /**
    * Lays out the tabs, then the dots, then the panel from top to bottom inside the list. The
    * buttons meet at the list's center; for a list width of 200 and a left button 40 wide, the
    * left button sits at 60 and the right at 100.
    */
   public final void layoutAll() {
      super.layoutAll();
      this.list.setVisible(false);
      this.list.setPosition((short)15, this.getTopMargin());
      this.list.setSize((short)(this.itemList.width - 30), this.panel.height);
      Widget leftButton = this.buttons.getChild(0);
      Widget rightButton = this.buttons.getChild(1);
      leftButton.setPosition((short)(this.list.width / 2 - leftButton.width), leftButton.top);
      rightButton.setPosition((short)(this.list.width / 2), rightButton.top);
      this.buttons.setSize(this.list.width, leftButton.height);
      // Starts at 29 and, when rows exist, ends as the last tab's height; it sets the strip's
      // height.
      short listItemHeight = 29;

      for(int index = 0; index < this.list.count; ++index) {
         Cannon li = this.list.getItem(index);
         li.target = this.panel;
         listItemHeight = li.height;
      }

      this.tabStrip.setSize(this.list.width, listItemHeight);
      this.panel.setParent(this.list);
      this.dotRow.setParent(this.list);
      this.dotRow.setSize(this.list.width, (short)17);
      this.dotRow.setPosition((short)0, this.tabStrip.height);
      int itemCount = this.list.count;
      // Dots are 13 apart and centered. For a width of 200 and three entries, they sit at 80, 93
      // and 106.
      int dotX = (this.dotRow.width - itemCount * 13) / 2;

      // one page indicator per entry, the first one highlighted
      for(int i = 0; i < itemCount; ++i) {
         AnimatedTile dot = new AnimatedTile();
         dot.frame = RecordCache.getDefaultFrames();
         dot.setFrame(dot.frameIndex);
         dot.setFrame(i == 0?0:1);
         dot.setPosition((short)dotX, (short)0);
         dot.setParent(this.dotRow);
         dotX += 13;
      }

      // The panel takes the height left below the tabs and the dots.
      this.panel.setSize(this.list.width, (short)(this.list.height - this.tabStrip.height - this.dotRow.height));
      this.panel.setPosition((short)0, (short)(this.tabStrip.height + this.dotRow.height));
      this.list.setParent(this.frameList);
      NullTermString text = new NullTermString('\0');
      text.append(new NullTermString(this.lines[0]));
      RecordCache.bindPanel(this.panel, text);
      // The tabs go side by side in the tab strip, with the arrow buttons beside it (the list's arrows).
      RecordCache.arrangeRow(this.list, 0);
      // When the content is too tall, the panel shrinks to the viewport height (plus the footer
      // when it is shown). The list and the buttons shrink by the same amount.
      if(this.getContentHeight() > this.viewport.height) {
         boolean footerShown = this.footer.getChild(0).visible && this.footer.visible;
         short oldHeight = this.panel.height;
         this.panel.setSize(this.panel.width, (short)(this.viewport.height + (footerShown?this.footer.height:0)));
         this.footer.setPosition((short)0, (short)(this.panel.height - this.footer.height));
         short shrink = (short)(oldHeight - this.panel.height);
         this.list.setSize(this.list.width, (short)(this.list.height - shrink));
         this.buttons.setSize(this.buttons.width, (short)(this.buttons.height - shrink));
      }

      // Selects tab 0 without moving it, matching the highlighted first dot and the panel showing
      // lines[0].
      this.list.setSelected(0, false);
      this.updateHeight(this.list.height);
   }

   public final short getTopMargin() {
      return (short)(32 + super.header.height);
   }

   /**
    * The list stays hidden after layoutAll until a swipe starts.
    */
   public final void beginSwipe() {
      super.beginSwipe();
      this.list.setVisible(true);
   }

   public final void onSwipeStart() {
      this.list.moveToFront();
   }

   /**
    * Requested indices 0, 2, 3 and 7 read values 0, 2, 5 and 20 of one resource model, and any
    * other index falls back to value 2. The layout is read before the slot's handle is released.
    */
   public final TextLayout loadIcon(int index) {
      ResourceSlot slot = RecordCache.getResources().resolveNode(1081377, (short)11, 0);
      SerialObject model = slot.model;
      int valueIndex = 2;
      switch(index) {
      case 0:
         valueIndex = 0;
         break;
      case 2:
         valueIndex = 2;
         break;
      case 3:
         valueIndex = 5;
         break;
      case 7:
         valueIndex = 20;
         break;
      default:
         break;
      }

      TextLayout font = (TextLayout)model.getValue(valueIndex);
      RecordCache.releaseHandle(slot);
      return font;
   }

   /**
    * Shows a copy of the selected entry's text in the panel, so a tab must be selected.
    */
   private void confirmSelection() {
      this.sound.moveToFront();
      NullTermString text = new NullTermString('\0');
      text.append(new NullTermString(this.lines[this.list.selectedIndex]));
      RecordCache.bindPanel(this.panel, text);
      this.list.moveToFront();
   }
}
