/**
 * Dialog screen whose body is a panel of wrapped text under a header holding the title. The
 * panel's child 0 is the viewport the text is shown in and child 1 the row with the previous and
 * next buttons; entry 0 of the panel is the text itself (see RecordCache.bindPanel).
 */
public abstract class MenuScreen4 extends GameScreen
{
    public Channel panel;
    public Sprite viewport;
    public Sprite footer;
    public Sprite header;

    public MenuScreen4(int id)
    {
        super(id);
        this.panel = new Channel();
        this.viewport = new Sprite();
        // Clipping keeps text taller than the viewport from drawing past its edges.
        this.viewport.clip = true;
        this.viewport.setParent(this.panel);
        this.footer = new Sprite();
        this.footer.setParent(this.panel);
        // The header is not a child of the panel; layoutAll hangs it on frameList.
        this.header = new Sprite();
    }

    public void onExit()
    {
        // A second onExit finds panel and header null and skips them. The viewport is assumed set
        // whenever panel is.
        if (this.panel != null)
        {
            if (this.footer != null)
            {
                // The footer's button cells are detached before the footer is dropped.
                RecordCache.detachCells(this.footer);
                this.footer = null;
            }
            this.viewport.setParent(null);
            this.viewport = null;
            this.panel.setParent(null);
            this.panel = null;
        }

        if (this.header != null)
        {
            this.header.setParent(null);
            this.header = null;
        }

        super.onExit();
    }

    /**
     * The title goes in upper case into the title text, which the header holds.
     */
    public void setTitle(NullTermString title)
    {
        NullTermString text = new NullTermString(title);
        text.toUpperCase();
        // The title may take the screen width less 60. A screen 240 wide gives 180, so the header
        // at x 30 leaves 30 on each side.
        RecordCache.setupItem(this.background, text, this.loadIcon(0), this.header, true, (short) (this.getWidth() - 60));
        this.background.setVisible(false);
    }

    /**
     * The header takes the size of the title text; a screen without a header overrides this.
     */
    public void buildHeader()
    {
        WrappedText title = this.background;
        title.setParent(this.header);
        title.setPosition((short) 0, (short) 0);
        // Height is font data[1] per line times lineCount, so 12 with 3 lines gives 36.
        // getContentHeight measures the body the same way.
        this.header.setSize(title.width, (short) (((TileLookup) title.font.font).data[1] * title.lineCount));
    }

    public void layoutAll()
    {
        super.layoutAll();
        // The header is emptied first, so a buildHeader that adds nothing leaves it 0 by 0.
        this.header.setSize((short) 0, (short) 0);
        this.buildHeader();
        this.header.setPosition((short) 30, (short) 20);
        this.header.setParent(this.frameList);

        // The button row is made once and kept while the screen is pooled.
        if (this.footer.countChildren() == 0)
        {
            RecordCache.setupPanels(this.footer, true, 6, 6, 0, 0);
        }

        // The panel stays hidden until beginSwipe shows it; arrangeContents hides it again.
        this.panel.setVisible(false);
        this.panel.setParent(this.frameList);
        this.panel.setPosition((short) 15, this.getTopMargin());
        // Screen height less both margins, 16, and the 29-pixel bar. A screen 320 high with
        // margins 50 and 10 gives 215.
        this.panel.setSize((short) (this.getWidth() - 30), (short) (this.height - this.getTopMargin() - this.getLeftMargin() - 16 - 29));
        this.viewport.setSize(this.panel.width, this.panel.height);
        this.footer.setSize(this.panel.width, (short) 26);
        this.footer.setPosition((short) 0, (short) (this.panel.height - this.footer.height));
        // Children 0 and 1 come from setupPanels above, and both must exist.
        Widget prevButton = this.footer.getChild(0);
        Widget nextButton = this.footer.getChild(1);
        // The two buttons meet at the center line of the panel.
        prevButton.setPosition((short) (this.panel.width / 2 - prevButton.width), prevButton.top);
        nextButton.setPosition((short) (this.panel.width / 2), nextButton.top);
    }

    /**
     * Called once the text is bound to the panel. Text taller than the viewport keeps the
     * viewport and the button row; shorter text gets a panel just as tall as itself.
     */
    public final void updateLayout()
    {
        short textHeight = this.getContentHeight();
        if (textHeight > this.viewport.height)
        {
            // The row's 26 pixels count only while the row and its first button are both visible.
            boolean footerShown = this.footer.getChild(0).visible && this.footer.visible;
            this.panel.setSize(this.panel.width, (short) (this.viewport.height + (footerShown ? this.footer.height : 0)));
            this.footer.setPosition((short) 0, (short) (this.panel.height - this.footer.height));
        }
        else
        {
            // The button row keeps its old position, below the new panel height.
            this.panel.setSize(this.panel.width, textHeight);
        }
        this.updateHeight(this.panel.height);
    }

    /**
     * Height of the whole body text, which sits in the viewport once bound.
     */
    public final short getContentHeight()
    {
        // Zero until text is bound to the viewport.
        if (this.viewport.countChildren() == 0)
        {
            return 0;
        }
        WrappedText text = (WrappedText) this.viewport.getChild(0);
        return (short) (((TileLookup) text.font.font).data[1] * text.lineCount);
    }

    public void beginSwipe()
    {
        super.beginSwipe();
        this.panel.setVisible(true);
    }

    /**
     * A tall dialog grows upwards so its foot stays 8 above the 29-pixel bar; never below 238.
     */
    public short getBottomY()
    {
        // A screen 320 high with 100 of content gives 183. With 20 of content it gives 263, which
        // is held at 238.
        int bottom = this.height - 29 - this.contentHeight - 8;
        return (short) (bottom < 238 ? bottom : 238);
    }

    public void arrangeContents()
    {
        // After onExit the panel is null, so this check lets the method run on a closed screen.
        if (this.panel != null)
        {
            this.panel.setVisible(false);
        }
        super.arrangeContents();
    }
}
