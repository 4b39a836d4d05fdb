/*
 * Steps through a fixed list of string-table ids, showing each as the task title, as the shared
 * worker player reports end of media or an error. isAvailable registers this object as the
 * player's listener, stores a set of colour keys in a LocationCache, then blocks on this object's
 * monitor. playerUpdate advances the index and notifies the waiter after the last entry, and
 * cancel stops playback and notifies it early. The finally block detaches the listener when
 * isAvailable returns.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class PlayerTask extends Task implements PlayerListener {
	/**
	 * Title ids shown in order: entry 0 is set by isAvailable and each later one by playerUpdate.
	 */
	private static final int[] sounds = new int[] { 476, 486, 487, 488, 489, 490, 491, 492, 493, 477, 478, 479, 480, 481, 482, 483, 484, 485 };
	private boolean playing;
	private int soundIndex;
	private volatile SoundPlayer player;
	private boolean started;

	/**
	 * END_OF_MEDIA and ERROR both advance the index, and both are matched by reference against the
	 * PlayerListener constants. Once the index passes the eighteenth entry, playing is cleared and
	 * the thread waiting in isAvailable is notified.
	 */
	public synchronized void playerUpdate(Player soundplayer, String event, Object someData) {
		if (PlayerListener.END_OF_MEDIA == event || PlayerListener.ERROR == event) {
			soundIndex++;
			if (soundIndex < sounds.length) {
				setTitle(StringTable.getString(sounds[soundIndex]));
			} else {
				playing = false;
				notify();
			}
		}
	}

	public synchronized boolean isAvailable() throws AppException2 {
		AppController context = AppController.getInstance();
		context.ensureWorker();
		// started is set before any player work, so isStarted reports true even if the rest of
		// this call throws.
		started = true;
		player = context.getWorker();
		try {
			player.setListener(this);
			LocationCache cache = new LocationCache();
			setTitle(StringTable.getString(sounds[0]));
			cache.storeWithType(new TimedRouteKey(new ColorRgb[] { new ColorRgb((byte) 10, (byte) 30, (byte) 120) }, -1), (byte) 1);
			cache.storeWithType(new TimedRouteKey(new ColorRgb[] { new ColorRgb((byte) 9, (byte) 0, (byte) 120) }, -1), (byte) 1);
			cache.storeWithType(new TimedRouteKey(new ColorRgb[] { new ColorRgb((byte) 8, (byte) 3, (byte) 120), new ColorRgb((byte) 10, (byte) 0, (byte) 120) }, -1), (byte) 1);
			cache.storeWithType(new TimedRouteKey(new ColorRgb[] { new ColorRgb((byte) 120, (byte) 20, (byte) 120) }, -1), (byte) 1);
			cache.storeWithType(new TimedRouteKey(new ColorRgb[] { new ColorRgb((byte) 24, (byte) 1, (byte) 120) }, -1), (byte) 1);
			cache.storeWithType(new TimedRouteKey(new ColorRgb[] { new ColorRgb((byte) 10, (byte) 3, (byte) 120) }, -1), (byte) 1);
			cache.storeWithType(new TimedRouteKey(new ColorRgb[] { new ColorRgb((byte) 11, (byte) 2, (byte) 12) }, -1), (byte) 1);
			cache.storeWithType(new TimedRouteKey(new ColorRgb[] { new ColorRgb((byte) 24, (byte) 31, (byte) 36) }, -1), (byte) 1);
			cache.storeWithType(new TimedRouteKey(new ColorRgb[] { new ColorRgb((byte) 120, (byte) 7, (byte) 13) }, -1), (byte) 1);
			cache.storeWithType(new TimedRouteKey(new ColorRgb[] { new ColorRgb((byte) 120, (byte) 4, (byte) 14) }, -1), (byte) 1);
			cache.storeWithType(new TimedRouteKey(new ColorRgb[] { new ColorRgb((byte) 120, (byte) 5, (byte) 15) }, -1), (byte) 1);
			cache.storeWithType(new TimedRouteKey(new ColorRgb[] { new ColorRgb((byte) 120, (byte) 1, (byte) 16) }, -1), (byte) 1);
			cache.storeWithType(new TimedRouteKey(new ColorRgb[] { new ColorRgb((byte) 120, (byte) 7, (byte) 17) }, -1), (byte) 1);
			cache.storeWithType(new TimedRouteKey(new ColorRgb[] { new ColorRgb((byte) 120, (byte) 1, (byte) 18) }, -1), (byte) 1);
			cache.storeWithType(new TimedRouteKey(new ColorRgb[] { new ColorRgb((byte) 8, (byte) 6, (byte) 120) }, -1), (byte) 1);
			cache.storeWithType(new TimedRouteKey(new ColorRgb[] { new ColorRgb((byte) 25, (byte) 21, (byte) 120) }, -1), (byte) 1);
			cache.storeWithType(new TimedRouteKey(new ColorRgb[] { new ColorRgb((byte) 8, (byte) 5, (byte) 23) }, -1), (byte) 1);
			cache.storeWithType(new TimedRouteKey(new ColorRgb[] { new ColorRgb((byte) 120, (byte) 21, (byte) 120) }, -1), (byte) 1);
			// playing must be set before the wait loop; the listener has been registered since the
			// start of the try block.
			playing = true;
			try {
				// The 120000 ms bound makes the loop recheck playing and stopped at least every
				// two minutes without a notify. The result is true only when the list finished
				// without the task being stopped.
				while (playing && !super.stopped)
					wait(120000);
				return !super.stopped;
			} catch (InterruptedException e) {
				return false;
			}
		} finally {
			player.setListener((PlayerListener) null);
		}
	}

	/**
	 * The player is detached before it is stopped, so playback ending here does not advance the
	 * title index. notify then wakes isAvailable so it rechecks the stopped flag.
	 */
	public synchronized void cancel() {
		super.cancel();
		SoundPlayer sp = player;
		if (null != sp) {
			sp.setListener((PlayerListener) null);
			sp.stopPlayback();
		}
		notify();
	}

	public boolean isStarted() {
		return started;
	}
}
