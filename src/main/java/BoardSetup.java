/**
 * Shows a menu screen whose title and body strings are looked up by key in the resource model,
 * with the body uppercased and wrapped into one text item. The constructor only stores keys and
 * indices. onAttach fills the MenuScreen2 that createContent returns, sizes the text, passes mode
 * and selectedIndex to the left bar and level and count to the right bar, and enters the content
 * last.
 */
public final class BoardSetup extends ContentScreen {
   private int titleKey;
   private int textKey;
   private int selectedIndex;
   private int count;
   private int mode;
   private int level;

   /**
    * onAttach hands mode to leftBar.applyState: -1 hides the left soft key's icon, another value
    * shows that frame.
    */
   public BoardSetup(int id, int titleKey, int textKey, int selectedIndex, int mode, int count, int level) {
      super(id, 851994);
      this.titleKey = titleKey;
      this.textKey = textKey;
      this.selectedIndex = selectedIndex;
      this.count = count;
      this.mode = mode;
      this.level = level;
   }

   public final void onAttach() {
      super.onAttach();
      SerialObject strings = resource.model;
      NullTermString title = (NullTermString)strings.getValue(this.titleKey);
      NullTermString body = (NullTermString)strings.getValue(this.textKey);
      MenuScreen2 menu = (MenuScreen2)this.content;
      menu.parentMenu = this;
      menu.setParent(this.root);
      menu.selectedIndex = this.selectedIndex;
      if(!title.isEmpty()) {
         menu.active = true;
         menu.setTitle(title);
      }

      menu.panel.setCount(1);
      // When setCount does not leave exactly one item, a centered WrappedText using icon 2 as its
      // font goes in at position 0, because children[0] is cast to WrappedText below.
      if(menu.panel.count != 1) {
         WrappedText wrapped = new WrappedText();
         wrapped.setFont(menu.loadIcon(2));

         wrapped.updateVisibility(true);
         if(wrapped.align != 1) {
            wrapped.align = 1;
            wrapped.invalidate();
         }

         GameGlobals.insertItem(menu.panel, wrapped, 0);
      }

      WrappedText text = (WrappedText)menu.panel.children[0];
      NullTermString upper = new NullTermString(body);
      upper.toUpperCase();
      text.setSize((short)196, (short)0);
      // Setting width 196 with zero height before setText makes the text wrap at that width; the
      // height then becomes data[1] times lineCount, so 4 lines with data[1] of 12 give 48.
      text.setText(upper, true);
      // Grow the text box to fit all wrapped lines
      text.setSize(text.width, (short)(((TileLookup)text.font.font).data[1] * text.lineCount));
      leftBar.applyState(this.mode, this.selectedIndex);
      rightBar.applyState(this.level, this.count);
      this.content.onEnter();
   }

   public final GameScreen createContent() {
      return new MenuScreen2();
   }
}
