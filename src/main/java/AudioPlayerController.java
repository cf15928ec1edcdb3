import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the SoundClip of the current Session through its javax.microedition.media Player.
 * RecordCache.switchDisplay hands it a new session; the volume (0..255) follows
 * GameGlobals.getMenu().level. Each method takes the shared lock and gives it back through the
 * thread's counter in GameGlobals.scores, as SoundClip does.
 */
public final class AudioPlayerController {
	public SoundClip mediaHandle;
	public Session player;
	public boolean looping;
	public boolean stopped;
	public int retryCount;
	public short volume = 255;

	/**
	 * True while the player is running.
	 */
	public final boolean isStarted() {
		RecordCache.acquireLock();
		boolean started = false;
		// A null clip or a player in any other state counts as not started.
		if (this.mediaHandle != null && this.mediaHandle.getState() == Player.STARTED) {
			started = true;
		}
		// Gives back the lock taken on entry; every path through the method reaches this.
		int[] counters = GameGlobals.scores;
		int idx = RecordCache.threadSlot(Thread.currentThread());
		counters[idx] = counters[idx] - 1;
		return started;
	}

	/**
	 * Starts the clip from the beginning. A player that fails to start is counted in retryCount;
	 * after three failures the session is no longer tried.
	 */
	public final void start() {
		RecordCache.acquireLock();
		if (this.mediaHandle != null && this.mediaHandle.player != null && this.retryCount < 3) {
			Player p = this.mediaHandle.player;
			try {
				if (p.getState() == Player.STARTED) {
					p.stop();
				}
				// Rewinds even if the stop above threw, so each start plays from the beginning.
				p.setMediaTime(0);
			} catch (Exception ex) {
			}
			// The player is stopped here, so setLooping can set the loop count, which it skips on
			// a running player.
			this.setLooping(this.looping);
			this.applyVolume();
			try {
				p.start();
				this.stopped = false;
			} catch (Exception ex) {
				// Nothing shown here lowers retryCount; the third failure ends the attempts for
				// this session.
				this.retryCount++;
			}
		}
		int[] counters = GameGlobals.scores;
		int idx = RecordCache.threadSlot(Thread.currentThread());
		counters[idx] = counters[idx] - 1;
	}

	/**
	 * Stops a running player and marks it stopped.
	 */
	public final void stop() {
		RecordCache.acquireLock();
		if (this.mediaHandle != null && this.mediaHandle.player != null) {
			Player p = this.mediaHandle.player;
			try {
				if (p.getState() == Player.STARTED) {
					p.stop();
				}
			} catch (Exception ex) {
			}
			// Marked stopped even when stop threw.
			this.stopped = true;
		}
		int[] counters = GameGlobals.scores;
		int idx = RecordCache.threadSlot(Thread.currentThread());
		counters[idx] = counters[idx] - 1;
	}

	/**
	 * A looping clip plays until stopped (loop count -1), any other plays once. The loop count
	 * can only be set while the player is not running.
	 */
	public final void setLooping(boolean loop) {
		RecordCache.acquireLock();
		this.looping = loop;
		if (this.mediaHandle != null && this.mediaHandle.player != null) {
			Player p = this.mediaHandle.player;
			try {
				// A running Player rejects setLoopCount, so the new mode waits for the next start.
				if (p.getState() != Player.STARTED) {
					p.setLoopCount(loop ? -1 : 1);
				}
			} catch (Exception ex) {
			}
		}
		int[] counters = GameGlobals.scores;
		int idx = RecordCache.threadSlot(Thread.currentThread());
		counters[idx] = counters[idx] - 1;
	}

	/**
	 * Takes the volume level (0..255) and sets the player's VolumeControl (0..100) to it.
	 */
	public final void applyVolume() {
		RecordCache.acquireLock();
		this.volume = GameGlobals.getMenu().level;
		if (this.mediaHandle != null && this.mediaHandle.player != null) {
			try {
				VolumeControl control = (VolumeControl) this.mediaHandle.player.getControl("VolumeControl");
				if (control != null) {
					// Integer scaling: 255 gives 100, 128 gives 12800 / 255 = 50, 0 gives 0.
					control.setLevel(this.volume * 100 / 255);
				}
			} catch (Exception ex) {
			}
		}
		int[] counters = GameGlobals.scores;
		int idx = RecordCache.threadSlot(Thread.currentThread());
		counters[idx] = counters[idx] - 1;
	}
}
