public final class ThrowState extends ShapeBuffer{

	/**
	 * Does nothing outside a battle; otherwise restarts the blink effect from row 0, column 0,
	 * unhighlighted.
	 */
	public final void markDirty(int firstCardIndex) {
		PlayerState player;
		if ((player = RecordCache.getRootView()).view != null) {
			super.markDirty(firstCardIndex);
			BlinkEffect areaFlagBlocker = ((GameMain)GameGlobals.state.camera).levelLoader;
			areaFlagBlocker.active=true;
			areaFlagBlocker.paused = false;
			areaFlagBlocker.index = 0;
			areaFlagBlocker.step = 0;
			areaFlagBlocker.timer = GameGlobals.randomBelowShort((short)1);
			// With row and column just set to 0, this copies only the first initial cell into row
			// 0.
			if (areaFlagBlocker.index == 0) for (int j2=0; j2 <= areaFlagBlocker.step; j2++) {
				areaFlagBlocker.pattern[0][j2] = areaFlagBlocker.durations[j2];
			}

			areaFlagBlocker.register();
			// If the battle HUD is already open, the effect is switched to its highlighted look at
			// once.
			if (player.view.hud) {
				this.onRelease();
			}
		}
	}

	public final void clearDirty() {
		super.clearDirty();
		BlinkEffect areaFlagBlocker = ((GameMain) GameGlobals.state.camera).levelLoader;
		areaFlagBlocker.active = false;
		// Row -1 marks the effect as having no current cell.
		areaFlagBlocker.index = -1;
		areaFlagBlocker.unregister();

	}


	public final void onRelease() {
		if (dirty) ((GameMain)GameGlobals.state.camera).levelLoader.paused=true;
	}

	public final void onReset() {
		if (dirty) ((GameMain)GameGlobals.state.camera).levelLoader.paused=false;
	}

}
