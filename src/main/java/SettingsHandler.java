/**
 * Applies a chosen value to the option whose id is held in width. Option 15 sets the sound mode,
 * 16 the current index and 17 the queued value, and each accepts only its listed values. After any
 * call, key -84 is sent to the screen holder. clearDirty does nothing.
 */
public final class SettingsHandler extends ShapeBuffer
{
    @Override
    public final void markDirty(final int value)
    {
        final var optionId = width;
        final var sound = ( (GameMain)GameGlobals.state.camera ).settingsState;

        if ( optionId == 15 )
        {
            if ( ( value == 1 ) || ( value == 2 ) || ( value == 3 ) )
            {
                // setMode runs only when the mode actually changes; a value of 0 is stored
                // directly without calling it.
                if ( sound.mode != value )
                {
                    sound.setMode(value);
                }
            }
            else if ( value == 0 )
            {
                sound.mode = value;
            }
        }
        else
        {
            if ( optionId == 16 )
            {
                if ( ( value == 0 ) || ( value == 1 ) || ( value == 2 ) )
                {
                    sound.currentIndex = value;
                }
            }
            else if ( optionId == 17 )
            {
                if ( ( value == 0 ) || ( value == 1 ) || ( value == 2 ) )
                {
                    sound.queued = value;
                }
            }
        }

        ( (GameMain)GameGlobals.state.camera ).screenHolder.handleKey(-84);
    }


    @Override
    public final void clearDirty()
    {
        // Intentional no-op
    }
}
