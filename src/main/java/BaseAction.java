/**
 * Abstract updatable action that stores its priority and a lifetime, and creates a new ByteReader
 * timer; each subclass defines readiness and reset.
 */
public abstract class BaseAction extends UpdatableComponent {
	public int priority;
	public int lifetime;
	public ByteReader timer;
	
	public BaseAction(int priority, ResourceSource src) {
		super(priority, src);
		this.priority = priority;
		timer = new ByteReader();
	}
	
	public abstract boolean isReady();
	public abstract void reset();
}
