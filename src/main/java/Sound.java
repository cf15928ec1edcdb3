/**
 * Sound state that InputController creates on first use and GameState keeps.
 */
public final class Sound {
}
