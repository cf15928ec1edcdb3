/**
 * Holds two pools of ResourceSlot references, eight large and four small, all empty at
 * construction.
 */
public final class NodePools {
	public ResourceSlot[] largeNodes = null;
	public ResourceSlot[] smallNodes = null;
	
	public NodePools() {
		largeNodes = new ResourceSlot[8];
		smallNodes = new ResourceSlot[4];	
	}
}
