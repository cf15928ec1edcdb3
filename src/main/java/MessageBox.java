/**
 * Message dialog. The header row holds one tab per entry, the footer holds page dots, and the
 * panel shows the text of the selected entry.
 */
public final class MessageBox extends MenuScreen4 {

   public Listener sound;
   public SelectionList list = new SelectionList();
   public NullTermString[] lines = null;
   public int lineCount;
   private Sprite header = new Sprite();
   public Sprite buttons = new Sprite();
   private Sprite footer2 = new Sprite();

   public MessageBox() {
      super(425997);
      this.startTimer(425997, 0, 0);
      this.list.vertical = false;
      // Sets the wrap bit so the tabs cycle around.
      this.list.navMode |= 2;
      this.header.setParent(this.list);
      // The header, child 0, is the strip the tabs scroll in.
      this.list.container = this.header;
      this.buttons.setParent(this.list);
      this.header.clip = true;
   }

   public final int getKind() {
      return 13;
   }

   public final boolean isKeyHeld(int key) {
      boolean _handled = false;
      // Keys 5 and 6 confirm the selection before the base class sees the key.
      if(key == 6 || key == 5) {
         this.confirmSelection();
         _handled = true;
      }

      if(!_handled && !super.isKeyHeld(key)) {
         return false;
      } else {
         return true;
      }
   }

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
         if(this.footer2 != null) {
            this.footer2.setParent(null);

            for(i = this.footer2.countChildren() - 1; i >= 0; --i) {
               AnimatedTile el = (AnimatedTile)this.footer2.getChild(i);
               
               // The frame set is cleared before detaching each dot.
               el.frame = null;
               el.setFrame(el.frameIndex);

               el.setParent(null);
            }

            this.footer2 = null;
         }

         if(this.header != null) {
            this.header.setParent(null);

            for(i = this.header.countChildren() - 1; i >= 0; --i) {
               Widget el = this.header.getChild(i);
               el.setParent(null);
            }

            this.header = null;
         }

         this.list = null;
      }

      this.lines = null;
      super.onExit();
   }

   public final boolean handleEvent(Widget source, int code, int param) {
      boolean _handled = false;
      boolean selectable = false;
      switch(code) {
      case -105:
      case 2:
         // Code 2 makes the tabs and buttons not selectable, and -105 makes them selectable again.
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
         _handled = true;
         break;
      default:
         break;
      }

      if(!_handled && !super.handleEvent(source, code, param)) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * lines must already be allocated with a buffer at index count. Only the first entry creates
    * the wrapped text view in the panel.
    */
   public final void addEntry(NullTermString title, NullTermString message) {
      NullTermString title2 = new NullTermString(title);
      this.lines[this.list.count].append(new NullTermString(message));
      Cannon li = new Cannon();
      TextLayout font = this.loadIcon(0);
      short width = (short)font.measure(title2);
      short height = (short)(((TileLookup)font.font).data[1] - ((TileLookup)font.font).data[2]);
      Widget labelco = RecordCache.newItem(title2, font, null, false, (byte)1, width, height);
      li.setParent(this.header);
      // Width is the label plus 15 of padding on each side. Height is at least 29.
      li.setSize((short)(30 + labelco.width), (short)Math.max(Math.max(labelco.height, 9 + labelco.height), 29));
      li.updateVisibility(true);
      li.layer = 8;
      RecordCache.layoutGrid(li, RecordCache.getFont(1), (short)0, (short)0, li.width, li.height);
      labelco.setParent(li);
      labelco.setPosition((short)15, (short)((li.height - labelco.height) / 2));
      GameGlobals.insertItem(this.list, li, this.list.count);
      if(this.panel.count == 0) {
         WrappedText wt = new WrappedText();
         TextLayout font2 = this.loadIcon(2);
         TextLayout font3 = this.loadIcon(3);
         TextLayout font4 = this.loadIcon(7);
         TextLayout[] fonts = new TextLayout[3];
         fonts[0] = font2;
         fonts[1] = font3;
         fonts[2] = font4;
         wt.setFonts(fonts, (short)3);
         wt.updateVisibility(true);
         wt.setSize((short)(this.getWidth() - 30), (short)0);
         if(wt.align != 0) {
            wt.align = 0;
            wt.invalidate();
         }

         wt.setText(new NullTermString(message), true);
         GameGlobals.insertItem(this.panel, wt, 0);
      }

   }

   public final boolean isFocusable() {
      return false;
   }

   public final void layoutAll() {
      super.layoutAll();
      this.list.setVisible(false);
      this.list.setPosition((short)15, this.getTopMargin());
      this.list.setSize((short)(this.itemList.width - 30), this.panel.height);
      Widget leftButton = this.buttons.getChild(0);
      Widget rightButton = this.buttons.getChild(1);
      // The two buttons meet at the center line of the list.
      leftButton.setPosition((short)(this.list.width / 2 - leftButton.width), leftButton.top);
      rightButton.setPosition((short)(this.list.width / 2), rightButton.top);
      this.buttons.setSize(this.list.width, leftButton.height);
      short listItemHeight = 29;

      for(int index = 0; index < this.list.count; ++index) {
         Cannon li = this.list.getItem(index);
         li.target = this.panel;
         listItemHeight = li.height;
      }

      this.header.setSize(this.list.width, listItemHeight);
      this.panel.setParent(this.list);
      this.footer2.setParent(this.list);
      this.footer2.setSize(this.list.width, (short)17);
      this.footer2.setPosition((short)0, this.header.height);
      int itemCount = this.list.count;
      // Dots are 13 apart and centered. Three dots in a width of 100 start at x 30.
      int left2 = (this.footer2.width - itemCount * 13) / 2;

      // one page indicator per entry, the first one highlighted
      for(int i2 = 0; i2 < itemCount; ++i2) {
         AnimatedTile dot = new AnimatedTile();
         dot.frame = RecordCache.getDefaultFrames();
         dot.setFrame(dot.frameIndex);
         int dotFrame = i2 == 0?0:1;
         dot.setFrame(dotFrame);
         dot.setPosition((short)left2, (short)0);
         dot.setParent(this.footer2);
         left2 += 13;
      }

      this.panel.setSize(this.list.width, (short)(this.list.height - this.header.height - this.footer2.height));
      this.panel.setPosition((short)0, (short)(this.header.height + this.footer2.height));
      this.list.setParent(this.frameList);
      NullTermString text = new NullTermString('\0');
      text.append(new NullTermString(this.lines[0]));
      RecordCache.bindPanel(this.panel, text);
      // The tabs go side by side in the header, with the arrow buttons beside it (the list's arrows).
      RecordCache.arrangeRow(this.list, 0);
      // When the content is too tall, the panel shrinks to the title bar height (plus the footer
      // when it is shown). The list and the buttons shrink by the same amount.
      if(this.getContentHeight() > this.titleBar.height) {
         boolean footerShown = this.footer.getChild(0).visible && this.footer.visible;
         short oldHeight = this.panel.height;
         this.panel.setSize(this.panel.width, (short)(this.titleBar.height + (footerShown?this.footer.height:0)));
         this.footer.setPosition((short)0, (short)(this.panel.height - this.footer.height));
         short shrink = (short)(oldHeight - this.panel.height);
         this.list.setSize(this.list.width, (short)(this.list.height - shrink));
         this.buttons.setSize(this.buttons.width, (short)(this.buttons.height - shrink));
      }

      this.list.setSelected(0, false);
      this.updateHeight(this.list.height);
   }

   public final short getTopMargin() {
      return (short)(32 + super.header.height);
   }

   public final void beginSwipe() {
      super.beginSwipe();
      this.list.setVisible(true);
   }

   public final void onSwipeStart() {
      this.list.moveToFront();
   }

   public final TextLayout loadIcon(int index) {
      ResourceSlot pr = RecordCache.getResources().resolveNode(1081377, (short)11, 0);
      SerialObject p = pr.model;
      int setObjectIndex = 2;
      // Maps the icon index to a slot in the record. Unlisted indices fall back to slot 2.
      switch(index) {
      case 0:
         setObjectIndex = 0;
         break;
      case 2:
         setObjectIndex = 2;
         break;
      case 3:
         setObjectIndex = 5;
         break;
      case 7:
         setObjectIndex = 20;
         break;
      default:
         break;
      }

      TextLayout font = (TextLayout)p.getValue(setObjectIndex);
      // The handle is released after the font is read.
      RecordCache.releaseHandle(pr);
      return font;
   }

   private void confirmSelection() {
      this.sound.moveToFront();
      NullTermString text = new NullTermString('\0');
      // Needs a valid selectedIndex. With -1 the array access throws.
      text.append(new NullTermString(this.lines[this.list.selectedIndex]));
      RecordCache.bindPanel(this.panel, text);
      this.list.moveToFront();
   }
}
