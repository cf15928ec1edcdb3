/**
 * Adds a scrolling title layer to a page. setTitle builds it from an uppercased copy of the title
 * and parents it to frameList; layoutAll sizes it to leave room for the menu items and starts it;
 * beginSwipe shows and resumes it, arrangeContents hides and stops it, and onExit tears it down.
 * Apart from onExit, each of these uses titleLayer without a null check, so setTitle has to run
 * first.
 */
public abstract class ScrollPage extends BaseScreen {
    private ScrollingLayer titleLayer;

    public ScrollPage(int id) {
        super(id);
    }

    public final void onExit() {
        // The background goes back to frameList; titleLayer is checked because onExit can run
        // before setTitle.
        background.setParent(frameList);
        if (this.titleLayer != null) {
            titleLayer.state = 0;
            this.titleLayer.unregister();
            this.titleLayer.setParent(null);
            this.titleLayer = null;
        }
        super.onExit();
    }

    public final void setTitle(NullTermString title) {
        TextLayout layout = this.loadIcon(2);
        NullTermString copy = new NullTermString(title);
        copy.toUpperCase();
        this.titleLayer = new ScrollingLayer();
        RecordCache.setupItem(background, copy, layout, titleLayer, true, (short) 196);
        titleLayer.setVisible(false);
        titleLayer.setParent(frameList);
    }

    public void layoutAll() {
        WrappedText txt = this.background;
        TextLayout font = this.loadIcon(2);
        txt.setPosition((short) 0, (short) 0);
        // Screen height minus fixed margins and the left margin, e.g. height 320 with a left
        // margin of 10 leaves 220.
        short availHeight = (short) (height - 29 - 16 - this.getLeftMargin() - 30 - 15);
        Channel menu = this.menuList;
        int itemHeights = this.measureItems();
        int textHeight = ((TileLookup) font.font).data[1] * txt.lineCount + ((TileLookup) font.font).data[2];
        if (itemHeights + textHeight > availHeight) {
            int limit;
            // With more than two items, only two first-item heights are reserved and the text is
            // rounded down to whole lines, e.g. 220 - 2*40 = 140, a line of 18 fits 7 lines, 126,
            // capped at the height of all lines.
            if (menu.count > 2) {
                limit = ((TileLookup) font.font).data[1] * txt.lineCount;
                int item1h = menu.children[0].height;
                int spaceForParts = availHeight - 2 * item1h;
                int lineH = ((TileLookup) font.font).data[1];
                textHeight = spaceForParts / lineH * ((TileLookup) font.font).data[1];
                if (limit < textHeight) textHeight = limit;
            } else {
                limit = ((TileLookup) font.font).data[1] * txt.lineCount;
                // Otherwise every item keeps its height and the text gets the rest, in whole
                // lines.
                textHeight = availHeight - itemHeights;
                int lineH = ((TileLookup) font.font).data[1];
                textHeight = textHeight / lineH * ((TileLookup) font.font).data[1];
                if (limit < textHeight) textHeight = limit;
            }
        }
        short maxH = txt.height;
        // Never taller than the background text itself.
        if (maxH < textHeight) textHeight = maxH;
        this.titleLayer.setSize((short) 196, (short) textHeight);
        this.titleLayer.setPosition((short) 15, (short) 15);
        super.layoutAll();
        titleLayer.start(this.background, 20, 1);
    }

    public final void layoutItems() {
    }

    public final short getTopMargin() {
        // The top margin sits just below the title, e.g. height 126 at top 15 gives 156.
        return (short) (titleLayer.height + titleLayer.top + 15);
    }

    public final void beginSwipe() {
        super.beginSwipe();
        titleLayer.setVisible(true);
        if (!titleLayer.isRunning()) {
            this.titleLayer.onUpdate();
        }
    }

    public final void arrangeContents() {
        this.titleLayer.setVisible(false);
        if (this.titleLayer.isRunning()) {
            titleLayer.state = 0;
            this.titleLayer.unregister();
            titleLayer.reset();
        }
        super.arrangeContents();
    }
}
