/**
 * Per-game registrar that GameState keeps in map; the Hotbar constructor creates it once.
 */
public final class EventRegistrar {
}
