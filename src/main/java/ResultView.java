/**
 * A sprite that shows one of four images with a centred one-line text label over it, sized to
 * whichever of the two is wider and taller, and that can move to a point. The constructor ties a
 * ShapeAnimator to this sprite through a section-index table, then picks the image by kind from
 * the battle session's transition model. renderPath writes four points into that table and
 * restarts the SpanList track with the animator for 1000. release empties and unregisters the
 * track and detaches the sprite.
 */
public final class ResultView extends Sprite {

    private SpanList track;
    private ShapeAnimator animator;
    private BorderedSprite picture;
    private WrappedText label;

    private short[] samples;

    private short kind;

    public ResultView( TextLayout font, NullTermString text, short kind )
    {
        this.kind = kind;
        this.track = new SpanList();

        this.animator = new ShapeAnimator();

        this.animator.attach( this, animator.slot );

        this.samples = RecordCache.newSectionIndex( (short) 4 );
        // Index 5 is written into a table created with argument 4, so newSectionIndex must return at
        // least six entries.
        this.samples[ 5 ] = 1;

        this.animator.samples = samples;

        this.animator.attach( this.animator.owner, 1 );

        this.picture = new BorderedSprite();

        ImageResource image = null;
        SerialObject images = RecordCache.getRootView().session.transition.model;

        // Kinds 0 to 3 select entries 12, 11, 9 and 10; the size read just below needs one of
        // them.
        switch(this.kind) {
            case 3: image = (ImageResource)images.getValue(10); break;
            case 0: image = (ImageResource)images.getValue(12); break;
            case 2: image = (ImageResource)images.getValue(9); break;
            case 1: image = (ImageResource)images.getValue(11); break;
            default: break;
        }

        this.picture.setSize( image.width, image.height );

        this.picture.setTarget( image );
        this.picture.setParent( this );

        this.label = new WrappedText();
        this.label.setFont(font);
        this.label.setText( text, true );
        if ( this.label.align != 1 )
        {
            this.label.align = 1;
            this.label.invalidate();
        }
        this.label.setParent(this);

        // The line height comes from byte 1 of the font's tile data, and the label is given
        // exactly this height.
        byte lineHeight = ((TileLookup)font.font).data[1];
        int width = font.measure( text );
        short imageWidth = this.picture.width;
        short imageHeight = this.picture.height;
        int offsetY = 0;
        int offsetX = 0;
        int boundsWidth;

        // Example: text 80 wide and an image 40 wide give a bounds width of 80, with the image
        // shifted right by 20 to centre it.
        if ( width >= imageWidth )
        {
            boundsWidth = width;
            offsetX = ( width - imageWidth ) / 2;
        }
        else
        {
            boundsWidth = imageWidth;
        }

        short boundsHeight;
        if ( lineHeight >= imageHeight )
        {
            boundsHeight = lineHeight;
        }
        else
        {
            boundsHeight = imageHeight;
            offsetY = ( imageHeight - lineHeight ) / 2;
        }

        this.setBounds((short) 0, (short) 0, (short) boundsWidth, boundsHeight);

        this.picture.setPosition( (short) offsetX, (short) 0 );
        this.label.setSize( this.width, (short) lineHeight );
        this.label.setPosition( (short) 0, (short) offsetY );
    }

    public final void release()
    {
        // A null track means release has already run, so a second call only detaches the sprite
        // again.
        if ( this.track != null )
        {
            this.track.removeAll();

            if ( this.samples != null )
            {
                this.samples = null;
            }

            if ( this.animator != null )
            {
                this.animator = null;
            }

            this.track.unregister(); this.track = null;
        }

        this.setParent(null);
    }

    /**
     * Animates the sprite from its current position to the given point.
     */
    public final void renderPath(short targetX, short targetY)
    {
      short stepX = this.left > targetX ? (short) -1 : 1;
      short stepY = this.top > targetY ? (short) -1 : 1;
      int dx = this.left - targetX;
      int dy = this.top - targetY;
      int distX = dx < 0 ? -dx : dx;
      int distY = dy < 0 ? -dy : dy;
      int[] pts = new int[2];

      pts[0] = this.left;
      pts[1] = this.top;
      GameGlobals.packCodeBits(0, 0, pts, this.samples);

      // Point 1 is halfway and point 2 a further quarter: from left 0 to target 100 the points are
      // 0, 50, 75 and 100, and integer division on a distance of 7 gives 0, 3, 4 and 7.
      pts[0] = this.left + (distX / 2) * stepX;
      pts[1] = this.top + (distY / 2) * stepY;
      GameGlobals.packCodeBits(1, 250, pts, this.samples);

      pts[0] = pts[0] + (distX / 2 / 2) * stepX;
      pts[1] = pts[1] + (distY / 2 / 2) * stepY;
      GameGlobals.packCodeBits(2, 500, pts, this.samples);

      pts[0] = targetX;
      pts[1] = targetY;
      GameGlobals.packCodeBits(3, 1000, pts, this.samples);

      // Clearing the track first leaves the animator as its only item before the track is
      // registered.
      this.track.removeAll();
      this.track.addItem( this.animator, 1000 );
      this.track.register();
    }
}
