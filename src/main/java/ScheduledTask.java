/**
 * Control that carries a public duration set at construction and reports itself enabled.
 */
public abstract class ScheduledTask extends Control {
	public int duration;
	
	public ScheduledTask(int duration) {
		this.duration = duration;
	}
	
	public boolean isEnabled() {
		return true;
	}
}
