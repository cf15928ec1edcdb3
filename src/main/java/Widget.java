/**
 * Base for everything placed in the sprite tree: a rectangle with visibility and selectability
 * flags, a parent link and a below link used for sibling order. Coordinates are relative to the
 * parent, offset by the parent's origin, and every change of bounds or visibility invalidates the
 * old and new rectangles on the loader. Invalidation and visibility callbacks only act when the
 * widget's root is the camera. Events bubble from a widget up through its parents until a handler
 * consumes them. onCommand copies position, size, bounds or visibility between the widget and an
 * animated sprite in either direction.
 */
public abstract class Widget extends EventHook
{
	public short left;
	public short top;
	public short width;
	public short height;
	public Sprite parent;
	public boolean visible = true;
	public boolean selectable = true;
	public Widget below;

	public Widget()
	{
	}

	public final void setParent( Sprite parent_ )
	{
		Sprite oldParent;
		if( ( oldParent = parent ) != null )
		{
			// Visibility is dropped while the widget is still attached, so its area is invalidated
			// before removal; on attach it is raised only after appending.
			updateVisibility( false );
			oldParent.removeChild( this );
		}

		parent = parent_;
		if( parent_ != null )
		{
			parent_.appendChild( this );
			updateVisibility( true );
		}
	}

	public final void moveToFront()
	{
		// Gives camera focus to getTarget and passes relinkItem the difference in tree depth
		// between the new and old focus; the old focus must not be null because the loop reads its
		// parent unconditionally.
		Hotbar hotbar = GameGlobals.state.camera;
		Widget target = getTarget();
		Widget oldFocus = hotbar.child;
		hotbar.child = target;

		int targetDepth = 0;
		Widget walker = target;
		// Depth counts the widget itself: a target under one parent that is the root gives 2, and
		// with an old focus at depth 1 the difference passed is 1.
		do
		{
			targetDepth++;
		} while( ( walker = walker.parent ) != null );

		int oldDepth = 0;
		walker = oldFocus;
		do
		{
			oldDepth++;
		} while( ( walker = walker.parent ) != null );

		GameGlobals.relinkItem( oldFocus, target, targetDepth - oldDepth );
	}

	public final void notifyState( boolean state )
	{
		dispatchEvent( this, -128, state ? 1 : 0 );
	}

	public Widget getTarget()
	{
		return this;
	}

	public final boolean isChildOf( Widget candidate )
	{
		for( ; candidate != null; candidate = candidate.parent )
		{
			if( candidate == this )
			{
				return true;
			}
		}
		return false;
	}

	public final void dispatchEvent( Widget source, int code, int value )
	{
		Widget current = this;
		do
		{
			// At each level handleEvent is tried before handleDefaultEvent; the first true from
			// either stops the climb, and reaching the root unhandled simply returns.
			if( current.handleEvent( source, code, value ) )
			{
				return;
			}
			if( current.handleDefaultEvent( source, code, value ) )
			{
				return;
			}
		} while( ( current = current.parent ) != null );
	}

	public boolean handleEvent( Widget source, int code, int value )
	{
		return false;
	}

	public boolean handleDefaultEvent( Widget source, int code, int value )
	{
		return false;
	}

	public final void setBounds( short left_, short top_, short width_, short height_ )
	{
		// Invalidating before and after the change repaints both the area left behind and the new
		// area.
		this.invalidate();
		this.left = left_;
		this.top = top_;
		this.width = width_;
		this.height = height_;
		this.onBoundsChanged();
		this.invalidate();
	}

	public final void setBoundsFromArray( short[] bounds )
	{
		this.setBounds( bounds[0], bounds[1], bounds[2], bounds[3] );
	}

	public final void setPositionFromArray( short[] pos )
	{
		this.setPosition( pos[0], pos[1] );
	}

	public final void setSizeFromArray( short[] size )
	{
		this.setSize( size[0], size[1] );
	}

	public final void setPosition( short x, short y )
	{
		this.invalidate();
		this.left = x;
		this.top = y;
		this.onBoundsChanged();
		this.invalidate();
	}

	public final short getAbsoluteTop()
	{
		Sprite p;
		short result;
		if( ( p = parent ) == null )
		{
			result = top;
		}
		else
		{
			// Recursive: with top 10, a parent at absolute top 50 and parent originY 20, the
			// result is 10 + 50 - 20 = 40.
			result = (short)( top + p.getAbsoluteTop() - p.originY );
		}
		return result;
	}

	public final short getAbsoluteLeft()
	{
		Sprite p;
		short result;
		if( ( p = parent ) == null )
		{
			result = left;
		}
		else
		{
			result = (short)( left + p.getAbsoluteLeft() - p.originX );
		}
		return result;
	}

	public final short getBottom()
	{
		// Inclusive bottom row: top 5 with height 10 gives 14.
		return (short)( top + height - 1 );
	}

	public final void setSize( short width_, short height_ )
	{
		this.invalidate();
		this.width = width_;
		this.height = height_;
		this.onBoundsChanged();
		this.invalidate();
	}

	public final void setVisible( boolean visible_ )
	{
		if( this.visible != visible_ )
		{
			this.invalidate();
			this.visible = visible_;
			this.onStateChanged();
			this.invalidate();
		}
	}

	public final void bringToFront()
	{
		Sprite p;
		// Needs a parent. When firstChild equals lastChild the list is left as it is; otherwise
		// this widget is unlinked and placed at the head, pointing below to the old first child.
		if( ( p = parent ).lastChild != p.firstChild )
		{
			p.removeChild( this );
			below = p.firstChild;
			p.firstChild = this;
		}
		invalidate();
	}

	public void onBoundsChanged()
	{
	}

	private void updateVisibility( boolean state )
	{
		// Find the root of this widget's parent chain
		Widget walker = this;
		Widget last;
		while( true )
		{
			last = walker;
			if( ( walker = walker.parent ) == null )
			{
				break;
			}
		}

		// Only widgets whose chain ends at the camera repaint and get the visibility callback.
		if( last == GameGlobals.state.camera )
		{
			invalidate();
			onVisibilityChange( state );
		}
	}

	public void onVisibilityChange( boolean state )
	{
		if( !state )
		{
			Hotbar hotbar = GameGlobals.state.camera;
			// A hidden widget that holds camera focus hands it back through the camera's
			// moveToFront.
			if( hotbar.child == this )
			{
				hotbar.moveToFront();
			}
		}
	}

	public final void invalidate()
	{
		// Nothing is queued if this widget or any ancestor is hidden, or if the chain does not end
		// at the camera.
		if( visible )
		{
			Sprite2 g = GameGlobals.loader;
			short x = left;
			short y = top;
			short w = width;
			short h = height;

			Sprite p;
			if( ( p = parent ) != null )
			{
				Widget lastWidget = this;
				short dx = 0;
				short dy = 0;
				for( ; p != null; p = p.parent )
				{
					if( !p.visible )
					{
						return;
					}
					// dx and dy sum each ancestor's offset minus its origin, giving screen
					// coordinates for this widget's own left and top.
					dx += p.left - p.originX;
					dy += p.top - p.originY;
					lastWidget = p;
				}

				if( GameGlobals.state.camera == lastWidget )
				{
					// Clip the dirty region to the parent's visible area
					short x2 = (short)( x + dx );
					short y2 = (short)( y + dy );
					// px and py are the parent's screen position; the rectangle is clamped to it,
					// so x2 = 5 with width 100 under a parent at 0 with width 50 queues width 45.
					short px = (short)( dx + parent.originX );
					short py = (short)( dy + parent.originY );
					int right = px + parent.width;
					int right2 = x2 + w;
					int bottom = py + parent.height;
					int bottom2 = y2 + h;
					if( px > x2 )
					{
						x2 = px;
					}
					if( py > y2 )
					{
						y2 = py;
					}
					if( right < right2 )
					{
						right2 = right;
					}
					if( bottom < bottom2 )
					{
						bottom2 = bottom;
					}
					g.addRegion( x2, y2, (short)( right2 - x2 ), (short)( bottom2 - y2 ) );
					return;
				}
			}
			else
			{
				if( this == GameGlobals.state.camera )
				{
					g.addRegion( x, y, w, h );
					return;
				}
			}
		}
	}

	public abstract void paint( Sprite2 graphics );

	public Widget findAt( short x, short y )
	{
		// Returns this only when selectable is false and visible is true and the point lies
		// inside; otherwise null.
		if( !selectable && visible )
		{
			if( containsPoint( x, y ) )
			{
				return this;
			}
		}
		return null;
	}

	public void onStateChanged()
	{
	}

	public final boolean containsPoint( short x, short y )
	{
		return RecordCache.containsPoint( left, top, width, height, x, y );
	}

	public void readState( SerialObject in )
	{
		// Fields are set directly, without invalidation or callbacks; the order is four shorts and
		// then a flag byte, bit 0 for visible and bit 1 for selectable.
		left = in.readShort();
		top = in.readShort();
		width = in.readShort();
		height = in.readShort();
		int flags = in.reader.readByte();
		visible = ( flags & 1 ) != 0;
		selectable = ( flags & 2 ) != 0;
	}

	// When isRead is set the widget takes values from the sprite, otherwise it stores its own into it
	public void onCommand( int command, boolean isRead, AnimatedSprite sprite )
	{
		if( isRead )
		{
			short x = 0;
			short y = 0;
			if( command == 1 || command == 2 || command == 3 )
			{
				int[] g = sprite.bounds;
				// With flipped non-zero, entries 4 and 5 of the sprite bounds are added to entries
				// 0 and 1.
				x = (short)( ( sprite.flipped != 0 ) ? ( g[0] + g[4] ) : ( g[0] ) );
				y = (short)( ( sprite.flipped != 0 ) ? ( g[1] + g[5] ) : ( g[1] ) );
			}
			switch( command )
			{
				case 1:
					setPosition( x, y );
					return;
				case 2:
					setSize( x, y );
					return;
				case 3:
					// Resizes around the current centre: left 10 with width 20 and new width 8
					// gives left 10 + 10 - 4 = 16.
					setBounds( (short)( left + ( width >> 1 ) - ( x >> 1 ) ), (short)( top + ( height >> 1 ) - ( y >> 1 ) ), x, y );
					return;
				case 4:
				{
					short bx[] = sprite.getScreenBounds();
					setBounds( bx[0], bx[1], bx[2], bx[3] );
					return;
				}
				case 5:
				{
					int[] g = sprite.bounds;
					int flags = ( sprite.flipped != 0 ) ? ( g[0] + g[4] ) : ( g[0] );
					// Only bit 0 of the chosen value decides visibility.
					boolean visible_ = ( flags & 1 ) != 0;
					setVisible( visible_ );
					return;
				}
				default:
					break;
			}
		}
		else
		{
			switch( command )
			{
				case 1:
					sprite.bounds[4] = left;
					sprite.bounds[5] = top;
					return;
				case 2:
				// Commands 2 and 3 both store the size.
				case 3:
					sprite.bounds[4] = width;
					sprite.bounds[5] = height;
					return;
				case 4:
				{
					sprite.setOffset( left, top, width, height );
					return;
				}
				case 5:
					sprite.bounds[4] = this.visible ? 1 : 0;
					return;
				default:
					break;
			}
		}
		// Command codes not handled above go to the base class in both directions.
		super.onCommand( command, isRead, sprite );
	}
}
