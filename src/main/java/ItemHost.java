/**
 * Option menu that starts its timer with code 458766 and reports kind 20 and minimum height -74.
 */
public final class ItemHost extends AbstractOptionMenu {
	public ItemHost() {
		super(458766);
		startTimer(458766, 0, 0);
	}
	
	public final int getKind() {
		return 20;
	}
	
	@Override
	public final int getMinHeight() {
		return -74;
	}
}
