/*
 * Wraps a MIDP media Player created from an in-memory byte array and a MIME type. Each method that
 * calls RecordCache.acquireLock decrements this thread's entry in GameGlobals.scores before
 * returning.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundClip {
	public Player player;
	
	public String mimeType = new String();
	public byte[] data = null;
	
	/**
	 * With no player this returns before taking the lock. Otherwise it unregisters the clip from
	 * the menu's levels, closes the player ignoring errors, and clears it.
	 */
	public final void release() {
		if(this.player == null)
			return;
		
		RecordCache.acquireLock();
		GameGlobals.getMenu().levels.remove(this);
		try {
			this.player.close();
		} catch (Exception ex) {
		}
		this.player = null;
		int[] counters = GameGlobals.scores;
		int idx = RecordCache.threadSlot(Thread.currentThread());
		counters[idx] = counters[idx] - 1;
	}
	
	/**
	 * Returns 0 when no player exists, otherwise the player's own state.
	 */
	public final int getState() {
		RecordCache.acquireLock();
		int state = 0;
		if (this.player != null) {
			state = this.player.getState();
		}
		int[] counters = GameGlobals.scores;
		int idx = RecordCache.threadSlot(Thread.currentThread());
		counters[idx] = counters[idx] - 1;
		return state;
	}
	
	/**
	 * Both creation and realize run inside the try block; any failure closes a partly built player
	 * and leaves it null, so the result reports whether a usable player exists.
	 */
	public final boolean create() {
		RecordCache.acquireLock();
		try {
			this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), this.mimeType);
			this.player.realize();
		} catch (Throwable ex) {
			if (this.player != null) {
				this.player.close();
			}

			this.player = null;
		}
		int[] counters = GameGlobals.scores;
		int idx = RecordCache.threadSlot(Thread.currentThread());
		counters[idx] = counters[idx] - 1;
		return this.player != null;
	}
}
