/**
 * Scrolls one target widget inside this sprite's bounds when the target overflows them, either as
 * an endless marquee or as a back-and-forth sweep. start records the target and scale and decides
 * whether scrolling is needed; onUpdate then picks a state and registers for ticks. onTick
 * alternates between a pause of speed units (state 1) and stepwise movement (state 2), with state
 * 0 meaning idle. paint draws the target shifted by the scroll offsets, twice in the marquee
 * modes, inside the clip intersected with this sprite's bounds.
 */
public final class ScrollingLayer extends Sprite
{
    /**
     * 0 is idle, 1 is pausing before the next move and 2 is moving; isRunning is true for any
     * nonzero value.
     */
    public int state;
    public boolean active;
    /**
     * Set until the first pause ends; that pause keeps the direction, and later pauses reverse it.
     */
    private boolean firstPass;
    private Widget target;
    private int scrollX;
    /**
     * Offset of the second copy drawn in modes 0 and 1, placed one target length plus a gap behind
     * the first copy.
     */
    private int scrollXAlt;
    private int scrollY;
    private int scrollYAlt;
    /**
     * Pause length in tick delta units, set to 1000 by start; it also scales the marquee gap.
     */
    private int speed;
    private int frameCounter;
    /**
     * Pixels moved per 1024 units of accumulated delta; it must be nonzero because start divides
     * by it.
     */
    private int scale;
    /**
     * Delta collected since the last move; a move happens once it reaches stepLimit.
     */
    private int stepCounter;
    private int stepLimit;
    private int mode; // 0, 2 - horizontal, 1, 3 - vertical
    private boolean forward;
    private short baseX;
    private short baseY;
    private boolean scrollFlag;


    public ScrollingLayer()
    {
        state = 0;
        mode = 0;
        forward = true;
        firstPass = true;
    }


    /**
     * Must follow start, which computes active; an active layer begins in state 1 on its first
     * pass and goes straight to state 2 otherwise.
     */
    public final void onUpdate()
    {
        if ( active )
        {
            if ( firstPass )
            {
                state = 1;
            }
            else
            {
                state = 2;
            }
            register();
        }
        else
        {
            state = 0;
        }
    }


    public final void onTick(final int time, final int delta)
    {
        if ( isRunning() && active )
        {
            if ( state == 2 )
            {
                // Movement is batched, so each move covers scale*stepCounter/1024 pixels; with
                // scale 64, stepLimit is 17, and a counter of 17 gives 1088/1024, which is a step
                // of 1.
                if ( stepCounter >= stepLimit )
                {
                    final int step = scale * stepCounter / 1024;
                    if ( mode == 0 )
                    {
                        scrollX += step;
                        scrollXAlt += step;
                        // With scale 64 and speed 1000 the gap is 64000/1024, which is 62, so a
                        // copy wraps to -width once it passes twice (target width + 62) minus the
                        // layer width.
                        final int checkpoint = target.width + ( scale * speed / 1024 );

                        if ( scrollX > 2 * checkpoint - width )
                        {
                            scrollX = -width;
                        }

                        // Each copy wraps on its own test, which keeps the two copies staggered.
                        if ( scrollXAlt > 2 * checkpoint - width )
                        {
                            scrollXAlt = -width;
                        }
                    }
                    else
                    {
                        if ( mode == 2 )
                        {
                            if ( forward )
                            {
                                scrollX += step;
                                // The sweep ends where the target's far edge meets this layer's
                                // far edge; reaching it clamps the offset and switches to the
                                // pause.
                                final int checkpoint = target.width - width;

                                if ( scrollX >= checkpoint )
                                {
                                    scrollX = checkpoint;
                                    state = 1;
                                }
                            }
                            else
                            {
                                scrollX -= step;

                                // The backward sweep stops at zero and pauses in the same way; the
                                // end of that pause turns the direction forward again.
                                if ( scrollX <= 0 )
                                {
                                    scrollX = 0;
                                    state = 1;
                                }
                            }
                        }
                        else
                        {
                            // Vertical form of mode 0, using heights and scrollY.
                            if ( mode == 1 )
                            {
                                scrollY += step;
                                scrollYAlt += step;
                                final int checkpoint = target.height + ( scale * speed / 1024 );

                                if ( scrollY > 2 * checkpoint - height )
                                {
                                    scrollY = -height;
                                }

                                if ( scrollYAlt > 2 * checkpoint - height )
                                {
                                    scrollYAlt = -height;
                                }
                            }
                            else
                            {
                                // Vertical form of mode 2.
                                if ( mode == 3 )
                                {
                                    if ( forward )
                                    {
                                        scrollY += step;
                                        int checkpoint = target.height - height;

                                        if ( scrollY >= checkpoint )
                                        {
                                            scrollY = checkpoint;
                                            state = 1;
                                        }
                                    }
                                    else
                                    {
                                        scrollY -= step;

                                        if ( scrollY <= 0 )
                                        {
                                            scrollY = 0;
                                            state = 1;
                                        }
                                    }
                                }

                            }
                        }

                    }

                    // The counter restarts only after a move, and invalidate asks for a repaint at
                    // the new offsets.
                    stepCounter = 0;
                    invalidate();
                }
                else
                {
                    stepCounter += delta;
                }
            }
            else
            {
                if ( state == 1 )
                {
                    // After speed units of delta the move resumes; each pause after the first
                    // reverses forward, which changes movement only in modes 2 and 3.
                    frameCounter += delta;
                    if ( frameCounter >= speed )
                    {
                        frameCounter = 0;
                        state = 2;
                        if ( firstPass )
                        {
                            firstPass = false;
                        }
                        else
                        {
                            forward = !forward;
                        }
                    }
                }
            }

        }
    }


    @Override
    public final void paint(final Sprite2 painter)
    {
        // Converts the clip origin into the painter's current offset space so it can be compared
        // with left and top.
        final short clipLeft = (short)( painter.clipX - painter.offsetX );
        final short clipTop = (short)( painter.clipY - painter.offsetY );
        final short clipWidth = painter.clipWidth;
        final short clipHeight = painter.clipHeight;
        short baseLeft = left;
        short baseTop = top;
        final short baseWidth = width;
        final int clipRight = clipLeft + clipWidth;
        int baseRight = baseLeft + baseWidth;
        final int clipBottom = clipTop + clipHeight;
        int baseBottom = baseTop + height;

        // intersect the painter's clip with this layer's bounds
        if ( clipLeft > baseLeft )
        {
            baseLeft = clipLeft;
        }
        if ( clipTop > baseTop )
        {
            baseTop = clipTop;
        }
        if ( clipRight < baseRight )
        {
            baseRight = clipRight;
        }
        if ( clipBottom < baseBottom )
        {
            baseBottom = clipBottom;
        }

        final short newClipWidth = (short)( baseRight - baseLeft );
        final short newClipHeight = (short)( baseBottom - baseTop );
        // When none of the layer lies inside the clip, nothing is drawn and the clip is left as it
        // was.
        if ( newClipWidth <= 0 || newClipHeight <= 0 )
        {
            return;
        }
        painter.setClipOffset( baseLeft, baseTop, newClipWidth, newClipHeight );
        if ( active )
        {
            // The offsets are shifted for the target's paint and then shifted back by the same
            // amounts, so the caller's offsets are the same afterward.
            painter.offsetX = (short)( painter.offsetX + ( left - scrollX ) );
            painter.offsetY = (short)( painter.offsetY + ( top - scrollY ) );
            target.paint(painter);
            painter.offsetX = (short)( painter.offsetX + ( -left + scrollX ) );
            painter.offsetY = (short)( painter.offsetY + ( -top + scrollY ) );

            // Marquee modes draw a second copy at the alternate offsets so that the area the first
            // copy leaves is filled.
            if ( ( mode == 0 ) || ( mode == 1 ) )
            {
                painter.offsetX = (short)( painter.offsetX + ( left - scrollXAlt ) );
                painter.offsetY = (short)( painter.offsetY + ( top - scrollYAlt ) );
                target.paint(painter);
                painter.offsetX = (short)( painter.offsetX + ( -left + scrollXAlt ) );
                painter.offsetY = (short)( painter.offsetY + ( -top + scrollYAlt ) );
            }
        }
        else
        {
            // An inactive layer draws the target without scrolling, at this sprite's origin.
            painter.offsetX = (short)( painter.offsetX + left );
            painter.offsetY = (short)( painter.offsetY + top );
            target.paint(painter);
            painter.offsetX = (short)( painter.offsetX + (short)-left );
            painter.offsetY = (short)( painter.offsetY + (short)-top );
        }
        // Restores the caller's clip after the setClipOffset call made before drawing.
        painter.setClipOffset(clipLeft, clipTop, clipWidth, clipHeight);
    }


    /**
     * Returns to the start of the first pass without changing state or active, so a running layer
     * carries on from offset zero; the alternate copy is placed as start places it.
     */
    public final void reset()
    {
        forward = true;
        firstPass = true;
        scrollX = 0;
        scrollY = 0;
        final int offset = scale * speed / 1024;

        if ( mode == 0 )
        {
            scrollXAlt = -( target.width + offset );
        }
        else if ( mode == 1 )
        {
            scrollYAlt = -( target.height + offset );
        }
        invalidate();
    }


    public final boolean isRunning()
    {
        return state != 0;
    }


    /**
     * Must run before onUpdate and onTick, which read target and active.
     */
    public final void start(final Widget w, final int scaleFactor, final int layoutMode)
    {
        final short widgetWidth = w.width;
        final short widgetHeight = w.height;
        baseX = w.left;
        baseY = w.top;
        mode = layoutMode;
        speed = 1000;
        scale = scaleFactor;
        // With scaleFactor 64 this is 1024/64 + 1, which is 17; starting stepCounter at the limit
        // makes the first tick in state 2 move at once.
        stepLimit = 1024 / scale + 1;
        stepCounter = stepLimit;
        clip = true;
        target = w;
        final short shellWidth = target.width;
        final short shellHeight = target.height;

        if ( mode != 0 && mode != 2 )
        {
            scrollFlag = false;
            // Scrolling is needed only when the target's far edge, in absolute coordinates, lies
            // past this layer's far edge.
            active = shellHeight + target.getAbsoluteTop() > height + getAbsoluteTop();
        }
        else
        {
            scrollFlag = false;
            active = shellWidth + target.getAbsoluteLeft() > width + getAbsoluteLeft();
        }

        final int offset = scale * speed / 1024;

        // The second marquee copy starts one widget length plus the gap before the origin.
        if ( layoutMode == 0 )
        {
            scrollXAlt = -( widgetWidth + offset );
        }
        else if ( layoutMode == 1 )
        {
            scrollYAlt = -( widgetHeight + offset );
        }

        if ( active )
        {
            if ( mode == 0 )
            {
                target.setPosition( target.left, target.top);
            }
            else if ( ( mode == 2 ) || ( mode == 3 ) )
            {
                // Sweep modes set the target's top to the top recorded at the start of this
                // method.
                target.setPosition(target.left, baseY);
            }
            else if ( mode == 1 )
            {
                target.setPosition(target.left, target.top);
            }

        }
        else
        {
            // A target that does not scroll is placed at the position recorded at the start of
            // this method.
            target.setPosition( baseX, baseY);
        }

    }
}
