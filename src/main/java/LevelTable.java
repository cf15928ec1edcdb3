import java.util.Hashtable;

/**
 * Registry of the sound clips that are loaded; a clip removes itself when it is released.
 */
public final class LevelTable extends Hashtable {
}
