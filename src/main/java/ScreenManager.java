/**
 * Switches between screens over several ticks, moving an outgoing screen and an incoming screen
 * through numbered states while registered for ticks. switchScreens makes its first argument the
 * incoming screen (pendingScreen) and its second the outgoing one (currentScreen), clears
 * activeScreen and registers. Each onTick first closes the outgoing screen (states 5, 6, 2, then 0
 * once disposed) and only then loads and opens the incoming one (0 → 1 → 2 → 3 → 4 → 5). The
 * incoming screen becomes activeScreen at state 5. A request made during a switch is held in
 * queuedScreen and started later, and the manager unregisters as soon as no switch is under way.
 */
public final class ScreenManager extends EventHook
{
	private Listener pendingScreen;
	private Listener currentScreen;
	public Listener activeScreen;
	private Listener queuedScreen;
	private NodePools textureCache;

	public ScreenManager()
	{
		textureCache = new NodePools();
	}

	public final void queueScreen( Listener screen )
	{
		// Without a switch running, the request starts at once with the active screen as the
		// outgoing one; otherwise it overwrites any earlier queued request, so only the latest is
		// kept.
		if( !isSwitching() )
		{
			switchScreens( screen, activeScreen );
			return;
		}
		queuedScreen = screen;
	}

	public final void onTick( int ticks, int delta )
	{
		GameMain main = (GameMain)GameGlobals.state.camera;
		DialogToggler toggler = RecordCache.getPanel();
		Listener current = null;

		// Close the outgoing screen
		if( currentScreen != null )
		{
			if( ( current = currentScreen ).state == 5 )
			{
				current.onResume();
				current.state = 6;
			}

			// State 6 and state 2 are exclusive here, so the outgoing screen needs at least two
			// ticks to go from 6 to disposed.
			if( current.state == 6 && current.isClosable() )
			{
				toggler.setEnabled( true );
				current.state = 2;
			}
			else if( current.state == 2 && current.acceptsKey( 1 ) )
			{
				current.setParent( null );
				current.onDispose();
				current.state = 0;
				currentScreen = null;
				current = null;
			}

			// A queued request is promoted only on the tick that disposes the outgoing screen.
			if( current == null )
			{
				if( queuedScreen != null )
				{
					pendingScreen = queuedScreen;
					queuedScreen = null;
				}
			}
		}

		// Load and open the incoming screen once the outgoing one is gone
		if( pendingScreen != null )
		{
			if( currentScreen == null )
			{
				Listener pending = pendingScreen;
				if( pending.state == 0 )
				{
					NodeCache resources = RecordCache.getResources();
					// deferFree is forced on while resources are resolved for the new screen and
					// restored to its saved value at the end of the load step.
					boolean wasDeferred = resources.deferFree;
					resources.deferFree = true;
					ResourceSlot[] largeNodes = textureCache.largeNodes;
					// The large nodes are resolved once, the first time any screen loads, and kept
					// for later switches.
					if( largeNodes[0] == null )
					{
						largeNodes[0] = RecordCache.getResources().resolveNode( 983070, (short)11, 0 );
						largeNodes[1] = RecordCache.getResources().resolveNode( 1081377, (short)11, 0 );
						ResourceSlot slot = RecordCache.getResources().resolveNode( 98307, (short)11, 0 );
						GameGlobals.getStage().keyMap.first = slot;
						largeNodes[2] = slot;
					}

					// Screens with flag 4 clear the display and release the four small nodes;
					// other screens resolve the small nodes if they are not already held.
					if( pending.hasFlag( 4 ) )
					{
						NodePools pools = textureCache;
						ChannelController channel = GameGlobals.getStage();
						channel.refresh();
						channel.clearDisplay();
						channel.keyMap.second = null;
						ResourceSlot[] smallNodes = pools.smallNodes;
						for( int i = 0; i < 4; i++ )
						{
							if( smallNodes[i] != null )
							{
								RecordCache.releaseHandle( smallNodes[i] );
								smallNodes[i] = null;
							}
						}
					}
					else
					{
						ResourceSlot[] smallNodes = textureCache.smallNodes;
						if( smallNodes[0] == null )
						{
							smallNodes[0] = RecordCache.getResources().resolveNode( 32769, (short)11, 0 );
							smallNodes[1] = RecordCache.getResources().resolveNode( 1015839, (short)11, 0 );
							ResourceSlot slot = RecordCache.getResources().resolveNode( 131076, (short)11, 0 );
							GameGlobals.getStage().keyMap.second = slot;
							smallNodes[2] = slot;
						}
					}

					pending.setEntryMode( 0 );
					TransitionState transition = ( (GameMain)GameGlobals.state.camera ).soundPlayer;
					if( pending.hasFlag( 4 ) )
					{
						transition.setTransition( 1 );
					}
					else if( pending.hasFlag( 1 ) )
					{
						transition.setTransition( 5 );
					}
					else
					{
						transition.setTransition( 4 );
					}
					pending.onLoad();
					pending.state = 1;
					resources.deferFree = wasDeferred;
				}

				// These checks fall through, so a screen that loads and accepts key 0 at once can
				// reach state 2 and then 3 in the same tick, while state 3 and 4 are handled on
				// later ticks.
				if( pending.state == 1 && pending.isLoaded() )
				{
					pending.state = 2;
				}
				if( pending.state == 2 && pending.acceptsKey( 0 ) )
				{
					pending.state = 3;
				}
				else if( pending.state == 3 )
				{
					pending.setBounds( main.left, main.top, main.width, main.height );
					pending.bindChildren();
					pending.enter( (GameMain)GameGlobals.state.camera );
					pending.onAttach();
					toggler.setEnabled( false );
					pending.state = 4;
					pending.onReset();
				}
				else if( pending.state == 4 && pending.isFocusable() )
				{
					main.clearSlots();
					activeScreen = pending;
					pendingScreen = null;
					pending.state = 5;

					if( queuedScreen != null )
					{
						// The screen that just became active is passed as the outgoing screen, so
						// the queued one replaces it straight away.
						switchScreens( queuedScreen, pending );
						queuedScreen = null;
					}
					else
					{
						pending.onSuspend();
					}
				}
			}
		}

		// Registration ends once there is an active screen, or when nothing is pending or closing.
		if( !isSwitching() )
		{
			unregister();
		}
	}

	private boolean isSwitching()
	{
		return activeScreen == null && ( pendingScreen != null || currentScreen != null );
	}

	private void switchScreens( Listener oldScreen, Listener newScreen )
	{
		( (GameMain)GameGlobals.state.camera ).moveToFront();
		pendingScreen = oldScreen;
		currentScreen = newScreen;
		activeScreen = null;
		register();
		// The outgoing screen gets entry mode 1 only while the root view's script exists and is
		// not empty.
		if( newScreen != null && RecordCache.getRootView().script != null && RecordCache.getRootView().script.count() != 0 )
		{
			newScreen.setEntryMode( 1 );
		}
		// The pointer target is let go on every switch.
		GameGlobals.state.hud.clear();
	}
}
