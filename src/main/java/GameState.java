/*
 * Holds the shared game objects and a seed, plus a Vector of deferred nodes whose capacity grows
 * in steps of 32; NodeCache.resolveNode queues models on it.
 */
import java.util.Vector;

public final class GameState {
	public Hotbar camera;

	public EventRegistrar map;

	public Placeholder dialog;

	public int seed;

	public VolumeControl2 inventory;

	public Notifier hud;

	public Sound sound;

	public Vector deferredNodes = new Vector(0, 32);
}
