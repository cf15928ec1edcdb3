/**
 * Holds the SoundClip that the canvas paints and invalidates through GameGlobals.state.store.
 */
public final class Session {
    public SoundClip store = new SoundClip();
}
