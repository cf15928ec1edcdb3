/**
 * Final TextHolder subclass that adds nothing of its own.
 */
public final class StubPanel extends TextHolder {
}
