/**
 * Equipment subclass that adds no fields or behavior of its own.
 */
public final class NullPanel extends Equipment {
}
