/**
 * Ties the level loader's blink effect to dirty marking. markDirty, which only acts while the root
 * view has a view, starts the blink from index 0 and step 0 and registers it. clearDirty stops and
 * unregisters it. onRelease and onReset pause and resume the blink, but only while the buffer is
 * dirty.
 */
public final class ThrowState extends ShapeBuffer{

	public final void markDirty(int mask) {
		PlayerState player;
		if ((player = RecordCache.getRootView()).view != null) {
			super.markDirty(mask);
			BlinkEffect blink = ((GameMain)GameGlobals.state.camera).levelLoader;
			blink.active=true;
			blink.paused = false;
			blink.index = 0;
			blink.step = 0;
			blink.timer = GameGlobals.randomBelowShort((short)1);
			// Copies the durations up to the current step into the first pattern row before the
			// blink registers.
			if (blink.index == 0) for (int j=0; j <= blink.step; j++) {
				blink.pattern[0][j] = blink.durations[j];
			}

			blink.register();
			// If the menu is already open, the blink is paused as soon as it starts.
			if (player.view.hud) {
				this.onRelease();
			}
		}
	}

	public final void clearDirty() {
		super.clearDirty();
		BlinkEffect blink = ((GameMain) GameGlobals.state.camera).levelLoader;
		blink.active = false;
		blink.index = -1;
		blink.unregister();

	}


	public final void onRelease() {
		if (dirty) ((GameMain)GameGlobals.state.camera).levelLoader.paused=true;
	}

	public final void onReset() {
		if (dirty) ((GameMain)GameGlobals.state.camera).levelLoader.paused=false;
	}

}
