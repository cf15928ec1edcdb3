public final class ResultView extends Sprite {

    private SpanList background;
    private ShapeAnimator sceneGraph;
    private BorderedSprite layout;
    private WrappedText content;

    private short[] cells;

    private short kind;

    public ResultView( TextLayout font, NullTermString pb, short arg )
    {
        this.kind = arg;
        this.background = new SpanList();

        this.sceneGraph = new ShapeAnimator();

        this.sceneGraph.attach( this, sceneGraph.slot );

        this.cells = RecordCache.newSectionIndex( (short) 4 );
        // Index 5 is written into a table created with argument 4, so newShortTable must return at
        // least six entries.
        this.cells[ 5 ] = 1;

        this.sceneGraph.samples = cells;

        this.sceneGraph.attach( this.sceneGraph.owner, 1 );

        this.layout = new BorderedSprite();

        ImageResource image = null;
        SerialObject images = RecordCache.getRootView().session.transition.model;

        switch(this.kind) {
            case 3: image = (ImageResource)images.getValue(10); break;
            case 0: image = (ImageResource)images.getValue(12); break;
            case 2: image = (ImageResource)images.getValue(9); break;
            case 1: image = (ImageResource)images.getValue(11); break;
            default: break;
        }

        // Only kinds 0 to 3 choose an image; any other kind leaves image null and throws here.
        this.layout.setSize( image.width, image.height );

        this.layout.setTarget( image );
        this.layout.setParent( this );

        this.content = new WrappedText();
        this.content.setFont(font);
        this.content.setText( pb, true );
        if ( this.content.align != 1 )
        {
            this.content.align = 1;
            this.content.invalidate();
        }
        this.content.setParent(this);

        // Byte 1 of the font data is used as the line height.
        byte lineHeight = ((TileLookup)font.font).data[1];
        int width = font.measure( pb );
        short k = this.layout.width;
        short height = this.layout.height;
        int offsetY = 0;
        int offsetX = 0;
        int boundsWidth;

        if ( width >= k )
        {
            boundsWidth = width;
            // The wider of text and image sets the bounds, and the narrower one is centred; text
            // 100 and image 60 place the image at 20.
            offsetX = ( width - k ) / 2;
        }
        else
        {
            boundsWidth = k;
        }

        short boundsHeight;
        if ( lineHeight >= height )
        {
            boundsHeight = lineHeight;
        }
        else
        {
            boundsHeight = height;
            offsetY = ( height - lineHeight ) / 2;
        }

        this.setBounds((short) 0, (short) 0, (short) boundsWidth, boundsHeight);

        this.layout.setPosition( (short) offsetX, (short) 0 );
        // The text spans the full bound width with align 1, so it is centred horizontally.
        this.content.setSize( this.width, (short) lineHeight );
        this.content.setPosition( (short) 0, (short) offsetY );
    }

    public final void release()
    {
        if ( this.background != null )
        {
            this.background.removeAll();

            if ( this.cells != null )
            {
                this.cells = null;
            }

            if ( this.sceneGraph != null )
            {
                this.sceneGraph = null;
            }

            this.background.unregister(); this.background = null;
        }

        this.setParent(null);
    }

    /**
     * Animates the sprite from its current position to the given point.
     */
    public final void renderPath(short tx, short ty)
    {
      short targetY = ty;
      short targetX = tx;
      // Keyframes go to half the distance at 250, three quarters at 500, and the target at 1000; a
      // 40-pixel move gives 20 and then 30.
      short stepX = this.left > targetX ? (short) -1 : 1;
      short stepY = this.top > targetY ? (short) -1 : 1;
      int dx = this.left - targetX;
      int dy = this.top - targetY;
      int absDx = dx;
      int distY;
      int distX;

      if (dx < 0)
          absDx = -dx;
      distX = absDx;

      dx = dy;
      if (dy < 0) {
        distY = -dy;
      } else {
        distY = dx;
      }
      int[] pts = new int[2];

      pts[0] = this.left;
      pts[1] = this.top;
      GameGlobals.packCodeBits(0, 0, pts, this.cells);

      pts[0] = this.left + (distX / 2) * stepX;
      pts[1] = this.top + (distY / 2) * stepY;
      GameGlobals.packCodeBits(1, 250, pts, this.cells);

      // The third point adds a quarter of the distance to the midpoint, not to the start.
      pts[0] = pts[0] + (distX / 2 / 2) * stepX;
      pts[1] = pts[1] + (distY / 2 / 2) * stepY;
      GameGlobals.packCodeBits(2, 500, pts, this.cells);

      pts[0] = targetX;
      pts[1] = targetY;
      GameGlobals.packCodeBits(3, 1000, pts, this.cells);

      this.background.removeAll();
      this.background.addItem( this.sceneGraph, 1000 );
      this.background.register();
    }
}
