public final class SettingsHandler extends ShapeBuffer
{
    /**
     * The option id is read from width. Option 15 takes modes 0 to 3, while 16 and 17 take 0 to 2.
     * Out-of-range values are ignored, but the screen is still refreshed.
     */
    @Override
    public final void markDirty(final int height)
    {
        final var optionCount = width;
        final var sink = ( (GameMain)GameGlobals.state.camera ).settingsState;

        if ( optionCount == 15 )
        {
            if ( ( height == 1 ) || ( height == 2 ) || ( height == 3 ) )
            {
                // setMode is called only for a real change. Mode 0 is assigned directly and never
                // goes through setMode.
                if ( sink.mode != height )
                {
                    sink.setMode(height);
                }
            }
            else if ( height == 0 )
            {
                sink.mode = height;
            }
        }
        else
        {
            if ( optionCount == 16 )
            {
                if ( ( height == 0 ) || ( height == 1 ) || ( height == 2 ) )
                {
                    sink.currentIndex = height;
                }
            }
            else if ( optionCount == 17 )
            {
                if ( ( height == 0 ) || ( height == 1 ) || ( height == 2 ) )
                {
                    sink.queued = height;
                }
            }
        }

        ( (GameMain)GameGlobals.state.camera ).screenHolder.handleKey(-84);
        return;
    }


    @Override
    public final void clearDirty()
    {
        // Intentional no-op
        return;
    }
}
