/**
 * Eased scroll animation of the owner channel and pointer routing to Cannon children.
 */
public final class WorldTrack extends EventHook
{
    public Channel owner;
    public int margin;
    public boolean itemsPressable;
    public int dragState;
    public int offset;
    public short lastY;
    public Widget activeTarget;
    public FadeEffect fade;
    private short startValue;
    private short endValue;
    private int elapsed;
    private static final int TRAVEL_MS = 600;


    public WorldTrack(final Channel owner, final int initialOffset)
    {
        // initialOffset is currently unused

        startValue = 0;
        endValue = 0;
        this.owner = owner;
        margin = 0;
        dragState = 0;
        lastY = -1;
        fade = new FadeEffect(this, owner, 0);

        // Presses are routed to the children only when the first child is a Cannon. In that case
        // the children start out selectable.
        itemsPressable = ( owner.count > 0 ) && owner.children[0] instanceof Cannon;
        owner.selectable = false;

        if ( itemsPressable )
        {
            setChildrenActive(true);
        }
    }


    public final void updateTarget()
    {
        final int viewOffset = owner.getScroll();
        // Largest allowed offset, which is the scroll limit minus the visible size, plus
        // margin.
        final short finalOffsetCandidate = (short)( owner.getContentSize() - ( owner.getViewSize() - margin ) );
        final short offsetFloor = 0;
        short resolvedEnd;

        // clamp the target offset between zero and the scroll limit
        if ( viewOffset < finalOffsetCandidate )
        {
            resolvedEnd = (short)viewOffset;
        }
        else
        {
            resolvedEnd = finalOffsetCandidate;
        }
        if ( resolvedEnd <= offsetFloor )
        {
            resolvedEnd = offsetFloor;
        }

        // endValue is max(min(viewOffset, candidate), 0). If that equals the current offset, the
        // done event fires at once and no animation is registered.
        endValue = resolvedEnd;
        if ( viewOffset == endValue )
        {
            owner.dispatchEvent(owner, -105, 1);
        }
        else
        {
            startValue = (short)viewOffset;
            elapsed = 0;
            register();
        }
    }


    @Override
    public final void onTick(final int elapsedMs, final int deltaMs)
    {
        short position;
        int progress;
        short step;

        elapsed += deltaMs;
        // Clamped so the final tick lands exactly on endValue.
        if ( elapsed >= TRAVEL_MS )
        {
            elapsed = TRAVEL_MS;
        }

        // progress runs from 100 down to 0. The cube divided by 1,000,000 gives a cubic
        // ease-out. For example, with start 0, end 200 and elapsed 300, p is 50, and
        // 200*125000/1000000 is 25, so the position is 175.
        progress = ( 0x64 - ( 0x64 * (short)elapsed ) / TRAVEL_MS );
        position = (short)( endValue - ( endValue - startValue ) * progress * progress * progress / 1000000 );
        // scrollBy takes a delta, so the current offset is subtracted to reach the absolute
        // target.
        step = (short)( ( position - owner.getScroll() ) );

        RecordCache.scrollBy(owner, step);
        // The done event -105 fires once, after unregistering.
        if ( ( elapsed >= TRAVEL_MS ) || ( position == endValue ) )
        {
            unregister();
            owner.dispatchEvent(owner, -105, 1);
        }
    }


    public final void setChildrenActive(final boolean value)
    {
        int index = 0;
        while ( index < owner.count )
        {
            owner.children[index].selectable = value;
            ++index;
        }
    }


    public final boolean activateTarget(final int eventType, final int payload)
    {
        // Children are unselectable while the hit lookup runs and are always re-enabled
        // afterwards.
        setChildrenActive(false);

        // The payload packs x in bits 18 to 31 and y in bits 4 to 17, each 14 bits wide.
        final short hitX = (short)( payload >> 18 & 0x3FFF );
        final short hitY = (short)( payload >> 4 & 0x3FFF );
        final Widget hitWidget = GameGlobals.state.camera.findAt(hitX, hitY);

        // A previous target is released when the pointer moves to a different widget or to none.
        if ( ( activeTarget != null ) && ( activeTarget != hitWidget ) )
        {
            releaseTarget();
        }

        boolean activated = false;
        if ( hitWidget != null && hitWidget instanceof Cannon)
        {
            hitWidget.dispatchEvent(null, eventType, payload);
            activeTarget = hitWidget;
            activated = true;
        }

        setChildrenActive(true);
        return activated;
    }


    public final void releaseTarget()
    {
        // This only acts when itemsPressable is set. The target is cleared after event -115 is sent.
        if ( itemsPressable && ( activeTarget != null ) )
        {
            if ( activeTarget instanceof Cannon )
            {
                final Cannon cannon = (Cannon)activeTarget;
                cannon.updateState(false,  false, true );
            }

            activeTarget.dispatchEvent(null, -115, 0);

            activeTarget = null;
        }
    }
}
