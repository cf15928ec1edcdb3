/**
 * Abstract strategy that maps sprite frames, a byte code and three flags to an int.
 */
public abstract class Resolver {
	public abstract int resolve(SpriteFrames frames, byte code, boolean flagA, boolean flagB, boolean flagC);
}
