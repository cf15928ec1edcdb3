/**
 * Monster of kind 9 whose slot value is reported as its bottom Y, with a dirty flag set by
 * startClose and cleared by initSlot and layoutAll. spawn runs the base spawn, then lays out the
 * scroll text view, puts it at the top margin and sizes itself from the line value the layout
 * returns.
 */
public final class MenuItem extends Monster
{
	public short slot;
	public boolean dirty;

	public MenuItem( int index, short slot )
	{
		super( index );
		this.slot = slot;
		startTimer( index, 0, 0 );
		// Set after startTimer so that this instance keeps autoStart off.
		autoStart = false;
	}

	public final int getKind()
	{
		return 9;
	}

	public final void spawn( Sprite parent, NullTermString owner )
	{
		super.spawn( parent, owner );
		PagedTextView textView = this.scroll;
		short line = textView.layoutText( this.isVisible2(), this.getFlags(), 1 );
		textView.setPosition( (short)0, this.getTopMargin() );
		updateHeight( line );
	}

	public final void initSlot( NullTermString owner, short slot )
	{
		this.slot = slot;
		super.layout( owner );
		dirty = false;
	}

	public final void resetState()
	{
		this.unregister();
		super.resetState();
	}

	public final short getBottomY()
	{
		return slot;
	}

	public final void startClose()
	{
		dirty = true;
	}

	public final void layoutAll()
	{
		super.layoutAll();
		// Height is reset to zero after the base layout, before the dirty flag is cleared.
		this.updateHeight( (short)0 );
		this.dirty = false;
	}

	public final int getTitleImageIndex()
	{
		return 15;
	}
}
