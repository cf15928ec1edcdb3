/**
 * Scrollable strip of child widgets. The items sit in the container, whose origin is the scroll
 * position along the axis; upButton shows that there is more after the view and downButton that
 * there is more before it.
 */
public class Channel extends Sprite
{
	public int count;
	public Widget[] children;
	public boolean vertical = true;
	public short scrollStep;
	public Cannon upButton;
	public Cannon downButton;
	public Sprite container;

	public Channel()
	{
	}

	/**
	 * After the sprite part come the axis byte and the items, which are kept here and not yet
	 * attached: the owner lays them out into the container, child 0.
	 */
	public void readState( SerialObject obj )
	{
		super.readState( obj );
		if( firstChild instanceof Sprite )
		{
			container = (Sprite)firstChild;
		}
		// Any nonzero byte means vertical.
		vertical = obj.reader.readByte() != 0;
		short size = obj.readShort();
		// Makes room before the loop, which appends at count.
		setCount( size );
		for( int i = 0; i < size; i++ )
		{
			children[count++] = (Widget)obj.readValue( (byte)67, true );
		}
	}

	/**
	 * Makes room for size items; items already there are kept as far as they fit.
	 */
	public final void setCount( int size )
	{
		Widget[] old = children;
		children = new Widget[size];
		// Shrinking drops the items past size.
		if( count > size )
		{
			count = size;
		}
		for( int i = 0; i < count; i++ )
		{
			children[i] = old[i];
		}
	}

	public final short getScroll()
	{
		if( container == null )
		{
			return 0;
		}
		return vertical ? container.originY : container.originX;
	}

	public final short getViewSize()
	{
		// Without a container the strip's own size is the view.
		if( container == null )
		{
			return vertical ? height : width;
		}
		return vertical ? container.height : container.width;
	}

	/**
	 * The far edge of the last item along the axis.
	 */
	public final short getContentSize()
	{
		// An empty strip has content size 0.
		int size = 0;
		for( int i = 0; i < count; i++ )
		{
			Widget item = children[i];
			int end = vertical ? item.top + item.height : item.left + item.width;
			if( end > size )
			{
				size = end;
			}
		}
		return (short)size;
	}

	/**
	 * Moves the view by delta steps, kept inside the content. A step is the drag speed scrollStep
	 * while there is one, otherwise the first item's size, at most a view.
	 */
	public void scroll( int delta, boolean apply )
	{
		// Example: no drag speed, first item 40 high, view 100: step 40, and delta 2 asks for the
		// scroll plus 80.
		int step = scrollStep;
		if( step <= 0 && count > 0 )
		{
			step = vertical ? children[0].height : children[0].width;
			if( step > getViewSize() )
			{
				step = getViewSize();
			}
		}
		int target = getScroll() + delta * step;
		// When the content is shorter than the view, limit is negative; the clamp to 0 below runs
		// last and wins.
		int limit = getContentSize() - getViewSize();
		if( target > limit )
		{
			target = limit;
		}
		if( target < 0 )
		{
			target = 0;
		}
		if( apply && container != null )
		{
			// scrollBy takes the difference, not the target.
			RecordCache.scrollBy( this, (short)( target - getScroll() ) );
			updateScrollButtons();
		}
	}

	public void updateScrollButtons()
	{
		if( upButton != null )
		{
			short scroll = getScroll();
			// upButton stands for content after the view, downButton for content before it.
			upButton.updateVisibility( scroll < getContentSize() - getViewSize() );
			downButton.updateVisibility( scroll > 0 );
		}
	}

	/**
	 * After items were placed or removed: the scroll is brought back inside the content and the
	 * arrows are updated.
	 */
	public final void arrange()
	{
		if( container != null )
		{
			int limit = getContentSize() - getViewSize();
			short scroll = getScroll();
			if( scroll > limit )
			{
				// A negative limit (content fits the view) gives scroll 0.
				scroll = (short)( limit > 0 ? limit : 0 );
			}
			if( scroll < 0 )
			{
				scroll = 0;
			}
			// Moves by zero when the scroll was already in range.
			RecordCache.scrollBy( this, (short)( scroll - getScroll() ) );
		}
		updateScrollButtons();
	}

	public final void resetScroll()
	{
		scrollStep = 0;
		if( container != null )
		{
			RecordCache.scrollBy( this, (short)-getScroll() );
		}
		updateScrollButtons();
	}

	/**
	 * Key event code (-121 up, -120 down, -119 held) for the action mode: true when an item
	 * bound to that key took it. The base strip binds no keys.
	 */
	public boolean isSelectable( int key, int mode )
	{
		return false;
	}

	/**
	 * A key bound to an item presses it. Otherwise action 1 (up) steps back and 2 (down)
	 * forward; a horizontal strip also takes 3 (left) and 4 (right). The arrows step while they
	 * are held.
	 */
	public boolean handleDefaultEvent( Widget source, int code, int value )
	{
		// Keys bound to an item come before any scrolling.
		if( code >= -121 && code <= -119 && isSelectable( code, value ) )
		{
			return true;
		}
		if( code == -119 )
		{
			int delta = 0;
			if( value == 1 || ( !vertical && value == 3 ) )
			{
				delta = -1;
			}
			else if( value == 2 || ( !vertical && value == 4 ) )
			{
				delta = 1;
			}
			// Moving forward uses upButton, the arrow for content after the view.
			Cannon arrow = delta > 0 ? upButton : downButton;
			// Only the left and right actions (3, 4) page through the arrows; up and down scroll
			// directly.
			if( delta != 0 && value > 2 && arrow != null && arrow.active )
			{
				// a strip with arrows pages through them, so their action runs as on a tap
				arrow.setSelected( true );
				arrow.setSelected( false );
				return true;
			}
			if( delta != 0 && count > 0 )
			{
				scroll( delta, true );
				return true;
			}
		}
		if( code == -125 && source != null && ( source == upButton || source == downButton ) )
		{
			if( value == 1 || value == 2 )
			{
				// upButton scrolls forward one step, downButton back one.
				scroll( source == upButton ? 1 : -1, true );
				// the release goes on to the screen, which runs the arrow's action
				return true;
			}
		}
		return super.handleDefaultEvent( source, code, value );
	}
}
