/**
 * Scrolls a channel with a slowing speed on each tick. deltaMs becomes a 16.16 fraction of a
 * second, so 500 ms gives 32768. The level drops by that fraction times rate, and the level times
 * that fraction feeds an accumulator whose whole units scroll the channel against direction. The
 * effect unregisters and updates its target once the level is at most 2.0 (131072), the scroll is
 * negative, or RecordCache.hasSpace reports room.
 */
public final class FadeEffect extends EventHook {
	private WorldTrack target;
	private Channel channel;
	private int margin;
	public int direction;
	private int accumulator;
	public int level;
	public int rate;

	public FadeEffect(WorldTrack target, Channel channel, int margin) {
		this.target = target;
		this.channel = channel;
		this.margin = margin;
		this.accumulator = 0;
		this.level = 0;
		this.rate = 65536000;
	}

	public final void onTick(int elapsedMs, int deltaMs) {
		int step = (deltaMs << 16) / 1000;
		int decay = (int) ((long) step * rate >> 16);
		level = GameGlobals.passThrough(level - decay);
		accumulator = GameGlobals.passThrough((int) ((long) step * level >> 16) + accumulator);
		if (level > 131072 && channel.getScroll() >= 0 && !RecordCache.hasSpace(channel, margin)) {
			// scroll by whole units only, keeping the fraction for the next tick
			if (accumulator > 65536) {
				int whole = accumulator >> 16;
				accumulator = GameGlobals.passThrough(accumulator - (whole << 16));
				RecordCache.scrollBy(channel, (short) (whole * -direction));
			}
			return;
		}
		unregister();

		target.updateTarget();
	}

	public FadeEffect() {
		this.accumulator = 0;
		this.level = 0;
		this.rate = 0;
	}
}
