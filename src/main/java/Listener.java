/**
 * A full-screen scene. ScreenManager moves it through its states: 0 idle, 1 loading, 2 loaded,
 * 3 ready, 4 attached, 5 shown, 6 closing. Key and pointer events that bubble up to it are turned
 * into action codes, and the actions it does not handle itself go to the InputController.
 */
public class Listener extends Control
{
	public int column;
	public int flags;
	public int resourceId;
	public int entryMode;
	public ResourceSlot resource;
	public Sprite root;
	public VolumeController leftBar;
	public VolumeController rightBar;
	private boolean updating;

	public Listener( int column_, int resourceId_ )
	{
		column = column_;
		resourceId = resourceId_;
		leftBar = new VolumeController();
		rightBar = new VolumeController();
	}

	public int getKind()
	{
		// A scene is not a pooled control, so it has no control kind.
		return -1;
	}

	public boolean isEnabled()
	{
		// The same test as isLoaded: the scene's node handle must be valid.
		return GameGlobals.isHandleValid( resource );
	}

	public final boolean hasFlag( int flag )
	{
		return ( flags & flag ) != 0;
	}

	public void setEntryMode( int mode )
	{
		entryMode = mode;
	}

	public void onLoad()
	{
		resource = RecordCache.getResources().resolveNode( resourceId, (short)11, 0 );
	}

	public boolean isLoaded()
	{
		return GameGlobals.isHandleValid( resource );
	}

	public boolean acceptsKey( int phase )
	{
		// 0 is asked before the scene is attached and 1 before it is disposed; the base never
		// holds either back.
		return true;
	}

	/**
	 * The root view is value 0 of the scene's node. Its soft keys are found in the tree as
	 * VolumeController drives them: a Cannon whose child 0 is its icon tile, in a bar whose
	 * children 0 and 1 are the key tiles; the key at x 0 is the left one.
	 */
	public void bindChildren()
	{
		root = (Sprite)resource.model.getValue( 0 );
		root.setParent( this );
		// Cleared first, so a tree without soft keys leaves no stale key.
		leftBar.player = null;
		rightBar.player = null;
		findSoftKeys( root );
	}

	private void findSoftKeys( Sprite sprite )
	{
		for( Widget child = sprite.firstChild; child != null; child = child.below )
		{
			if( child instanceof Cannon )
			{
				Cannon key = (Cannon)child;
				// The test is on the bar's child 0 (sprite), not on the key's siblings.
				if( key.firstChild instanceof AnimatedTile && sprite.firstChild instanceof AnimatedTile )
				{
					// Any key not at x 0 is the right one; when there are several, the last found
					// wins.
					if( key.left == 0 )
					{
						leftBar.player = key;
					}
					else
					{
						rightBar.player = key;
					}
				}
			}
			else if( child instanceof Sprite && !( child instanceof Channel ) )
			{
				findSoftKeys( (Sprite)child );
			}
		}
	}

	public final void enter( GameMain main )
	{
		setParent( main );
	}

	public void onAttach()
	{
	}

	public void onReset()
	{
	}

	public boolean isFocusable()
	{
		return true;
	}

	/**
	 * Called once the scene is shown: input focus moves to it.
	 */
	public void onSuspend()
	{
		moveToFront();
	}

	public boolean isClosable()
	{
		return true;
	}

	public void onDispose()
	{
		// Stopped before the tree is taken apart.
		stopUpdates();
		leftBar.player = null;
		rightBar.player = null;
		if( root != null )
		{
			root.setParent( null );
			root = null;
		}
		if( resource != null )
		{
			RecordCache.releaseHandle( resource );
			resource = null;
		}
	}

	public final void startUpdates()
	{
		updating = true;
		if( !isRegistered() )
		{
			register();
		}
	}

	public final void stopUpdates()
	{
		updating = false;
		if( isRegistered() )
		{
			unregister();
		}
	}

	/**
	 * The application is paused: ticking stops, but startUpdates stays in force for onShow.
	 */
	public void onUpdate()
	{
		// updating stays set, so onShow registers the scene again.
		if( updating && isRegistered() )
		{
			unregister();
		}
	}

	public void onShow()
	{
		if( updating && !isRegistered() )
		{
			register();
		}
	}

	public void onKeyReleased( int code )
	{
	}

	/**
	 * Actions no scene handles are InputController codes: screens to open, closing, quitting.
	 */
	public boolean isFeatureUnlocked( int action )
	{
		return ( (GameMain)GameGlobals.state.camera ).screenHolder.handleKey( action );
	}

	public boolean dispatchEvent2( Widget source, int code, int value )
	{
		return handlePress( source, code, value );
	}

	public boolean onTouch( MultiTapInput input )
	{
		return false;
	}

	/**
	 * Key codes -120 (down), -119 (held) and -121 (up) carry the action. A soft key bound to that
	 * action that shows its icon is pressed or released; other keys go to isBlocked (down) and
	 * isRepeatable (up), and a soft key whose icon is hidden (VolumeController.applyState -1)
	 * takes the press and release the screen leaves. A Cannon that sends -125 with 0 has been
	 * released after a press, so its power is run as an action.
	 */
	public boolean handleDefaultEvent( Widget source, int code, int value )
	{
		switch( code )
		{
			case -121:
			case -120:
			case -119:
				// First only soft keys that show their icon.
				if( pressSoftKey( leftBar.player, code, value, false ) || pressSoftKey( rightBar.player, code, value, false ) )
				{
					return true;
				}
				// Down goes to isBlocked and up to isRepeatable; a held key goes to neither.
				if( code == -120 ? isBlocked( value ) : code == -121 && isRepeatable( value ) )
				{
					return true;
				}
				// Hidden soft keys get only what the screen left, and never the held code.
				return code != -119 && ( pressSoftKey( leftBar.player, code, value, true ) || pressSoftKey( rightBar.player, code, value, true ) );
			case -125:
				if( value == 0 && source instanceof Cannon )
				{
					// The key's power is the action code for InputController.
					return isFeatureUnlocked( ( (Cannon)source ).power );
				}
				return false;
			case -118:
			case -117:
			case -116:
				return dispatchEvent2( source, code, value );
			default:
				return super.handleDefaultEvent( source, code, value );
		}
	}

	private boolean pressSoftKey( Cannon key, int code, int action, boolean iconHidden )
	{
		// The key must be bound to this action and its hidden state must match iconHidden.
		if( key != null && key.active && key.state == action && key.selectable == iconHidden )
		{
			// Down and held press the key, up releases it.
			key.setSelected( code != -121 );
			return true;
		}
		return false;
	}
}
