/**
 * A ListMenu of kind 6 that is 230 wide, with bottom 108, no margins, background image 14 and
 * title image 17. Its optional WrappedText panel follows the same cycle: hidden on layout, shown
 * on swipe, hidden on arrange. Closing, music stopping and item layout do nothing here, and no key
 * counts as held.
 */
public final class MenuPanel extends ListMenu {
    public int rank;
    public NullTermString label;
    public WrappedText panel;

    public MenuPanel( int id )
    {
        super( id );

        this.label = new NullTermString( new NullTermString( "" ) );

        startTimer( id, 0, 0 );
    }

    public final short getWidth() {
        return 230;
    }

    public final short getBottomY() {
        return 108;
    }

    public final short getTopMargin() {
        return 0;
    }

    public final short getLeftMargin() {
        return 0;
    }

    public final int getKind() {
        return 6;
    }

    public final void resetState()
    {
        if ( this.panel != null )
        {
            this.panel.setParent( null );
            this.panel = null;
        }
        super.resetState();
    }

    public final void layoutItems()
    {
    }

    public final void layoutAll()
    {
        super.layoutAll();
        // Unlike beginSwipe and arrangeContents, this path has no null check, so panel must be set
        // before layoutAll.
        short oldHeight = this.panel.height;
        this.panel.setPosition( (short) 15, (short) 0 );
        this.panel.setVisible( false );
        updateHeight( oldHeight );
    }

    public final void startClose()
    {
    }

    public final void beginSwipe()
    {
        super.beginSwipe();

        // The visibility check skips setVisible when the panel is already shown.
        if ( this.panel != null && !this.panel.visible )
        {
            this.panel.setVisible( true );
        }
    }

    public final void arrangeContents()
    {
        if ( this.panel != null )
        {
            this.panel.setVisible( false );
        }

        super.arrangeContents();
    }

    public final boolean isKeyHeld( int key )
    {
        return false;
    }

    public final int getBgImageIndex()
    {
        return 14;
    }

    public final int getTitleImageIndex()
    {
        return 17;
    }

    public final TextLayout loadIcon(int index) {
        // The entry is read before the handle is released, so the returned layout is taken while
        // the slot is still held.
        ResourceSlot slot = RecordCache.getResources().resolveNode( 0x108021, (short) 11, 0 );
        TextLayout font = (TextLayout) slot.model.getValue( index );
        RecordCache.releaseHandle( slot );
        return font;
    }

    public final void stopMusic()
    {
    }
}
