/**
 * Holds the SoundClip that the canvas paints and invalidates through GameGlobals.state.camera.
 */
public final class Session {
    public SoundClip store = new SoundClip();
}
