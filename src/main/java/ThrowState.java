public final class ThrowState extends EventHook{

	/**
	 * Does nothing outside a battle; otherwise restarts the blink effect from row 0, column 0,
	 * unhighlighted.
	 */
	public final void markDirty(int firstCardIndex) {
		PlayerState player;
		if ((player = App.getPlayerState()).currentBattle != null) {
			super.markDirty(firstCardIndex);
			BlinkEffect areaFlagBlocker = ((GameMain)GameGlobals.context.game).blinkEffect;
			areaFlagBlocker.enabled=true;
			areaFlagBlocker.highlighted = false;
			areaFlagBlocker.row = 0;
			areaFlagBlocker.column = 0;
			areaFlagBlocker.period = GameGlobals.duration((short)1);
			// With row and column just set to 0, this copies only the first initial cell into row
			// 0.
			if (areaFlagBlocker.row == 0) for (int j2=0; j2 <= areaFlagBlocker.column; j2++) {
				areaFlagBlocker.cells[0][j2] = areaFlagBlocker.initialCells[j2];
			}

			areaFlagBlocker.activate();
			// If the battle HUD is already open, the effect is switched to its highlighted look at
			// once.
			if (player.currentBattle.hud) {
				this.onRelease();
			}
		}
	}

	public final void clearDirty() {
		super.clearDirty();
		BlinkEffect areaFlagBlocker = ((GameMain) GameGlobals.context.game).blinkEffect;
		areaFlagBlocker.enabled = false;
		// Row -1 marks the effect as having no current cell.
		areaFlagBlocker.row = -1;
		areaFlagBlocker.deactivate();

	}


	public final void onRelease() {
		if (active) ((GameMain)GameGlobals.context.game).blinkEffect.highlighted=true;
	}

	public final void onReset() {
		if (active) ((GameMain)GameGlobals.context.game).blinkEffect.highlighted=false;
	}

}
