/**
 * A list screen of kind 16 with fixed metrics (bottom 171, margins 8) that owns a WrappedText
 * panel. layoutAll places the panel at (0, 8) and hides it, beginSwipe shows it, and
 * arrangeContents hides it again before the base arrangement runs. In state2 2, onTick counts
 * scrollOffset down by each tick's elapsed time; once the offset drops below zero, it arranges the
 * contents and moves to state 3.
 */
public final class ListPanel extends GameScreen {
    public int scrollOffset;
    public WrappedText panel;

    public ListPanel( int index )
    {
        super( index );

        startTimer( index, 0, 0 );
    }

    public final int getKind()
    {
        return 16;
    }

    public final SpriteFrames getHeaderItem()
    {
        return (SpriteFrames) handle2.model.getValue( 8 );
    }

    public final short getBottomY()
    {
        return 171;
    }

    public final short getTopMargin()
    {
        return 8;
    }

    public final short getLeftMargin()
    {
        return 8;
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
        // panel must be set before layout; its height is read before it is moved, so updateHeight
        // gets the old value.
        short oldHeight = this.panel.height;
        this.panel.setPosition( (short) 0, (short) 8 );
        this.panel.setVisible( false );
        updateHeight( oldHeight );
    }

    public final void beginSwipe()
    {
        super.beginSwipe();
        this.panel.setVisible( true );
    }

    public final void onTick( int currTime, int deltaTime )
    {
        super.onTick( currTime, deltaTime );
        if ( this.state2 == 2 )
        {
            this.scrollOffset -= deltaTime;
            if ( this.scrollOffset < 0 )
            {
                this.arrangeContents();
                this.state2 = 3;
            }
        }
    }

    public final void arrangeContents()
    {
        this.panel.setVisible( false );
        super.arrangeContents();
    }
}
