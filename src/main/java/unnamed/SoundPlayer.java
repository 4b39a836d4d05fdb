/*
 * Worker that turns queued route messages into encoded audio and plays them one at a time through
 * MMAPI players. enqueue appends a TimedRouteKey to one of three Vectors, while playUrgent drops
 * turn-related entries and pushes its message to the front of queue 0. performTask drains the
 * queues lowest index first, builds a byte sequence through the ResultHandler and opens it as a
 * stream from the ResourceLoader2. The idle flag, guarded by idleLock, holds back the next clip
 * until playerUpdate sees the player closed or stopPlayer finds it in state 0, and either then
 * calls clearBusy. open must have set ready before any message is accepted or played.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer extends Worker implements PlayerListener, MediaFormats {
	/**
	 * Start time of the current player in ms, or 0 when none is playing; queueMessage uses it to
	 * stop playback that has run over 10 s.
	 */
	protected long startTime;
    protected Player player;
    protected PlayerListener listener;
    /**
     * Guards player and startTime.
     */
    protected final Object playerLock = new Object();
    protected int volume = 100;
    protected boolean detached;
	/**
	 * ready is set by open once the data source has loaded, and again whenever a player ends; both
	 * queueing and playing require it.
	 */
	private boolean ready, handsFree, frequencyEnabled;
	private boolean queueEnabled = true;
	private Player currentPlayer;
    /**
     * Three message queues. performTask takes from the lowest-indexed non-empty one, so index 0
     * comes first; access is guarded by synchronizing on the array.
     */
    private final Vector[] queues;
    private final String mediaType;
    private volatile boolean active = true;
    private final Object idleLock = new Object();

    private final ResourceLoader2 dataSource;
	private final ResultHandler frameEncoder;
    /**
     * True while a clip is playing; performTask waits on idleLock until clearBusy resets it.
     */
    private volatile boolean idle;

    public static volatile boolean muted;

    /**
     * Being static, it is shared by every instance. stopPlayback sets it, and the constructor and
     * each accepted message clear it.
     */
    private static boolean stopped;

    /** Constructs the sound player and starts its worker. */
    public SoundPlayer(final ResourceLoader2 source,
                       final ResultHandler encoderHandler,
                       final ThreadPool pool) {
        super("SoundPlayer", pool);
		pauseWorker();
		setPriority(10);

		final PreferenceRegistry registry = AppController.getInstance().getProfileStore().getPreferences();
		// Stored values of 1 or more switch these on; frequency defaults to on and hands-free to
		// off.
		frequencyEnabled = 1 <= registry.getLong("user.sound_frequency", 1);
		handsFree = 1 <= registry.getLong("user.hands-free", 0);
		frameEncoder = encoderHandler;
        dataSource = source;
		stopped = false;

		final int a = 3;
        queues = new Vector[a];

        for (int b = 0; b < a; ++b) {
            queues[b] = new Vector(3);
        }

        mediaType = dataSource.findSupportedProtocol();

        // If open throws, start is never reached.
        open();
        start();
    }

    public final void open() {
		try {
			// Without a supported media type, or when loading fails, ready stays false and the
			// error leaves unchecked through sneakyThrow, so open declares no exception.
			if (null == mediaType) {
				ready = false;
				throw new MediaException(StringTable.getString(230));
			}

			try {
				dataSource.loadAll();
				ready = true;
			} catch (final IOException e) {
				ready = false;
				throw e;
			}

			// The volume comes from the saved preference, or 100 when unset.
			volume = (int)AppController.getInstance().getProfileStore().getPreferences().getLong(
				"sound.volume", 100);
		} catch (final Throwable t) {
			throw sneakyThrow(t);
		}
    }

    public final void setListener(final PlayerListener l) {
        listener = l;
    }

    public final void stopPlayback() {
		// Setting stopped makes performTask return at its next check, and skip a clip it is
		// waiting to start.
		stopped = true;

        synchronized (queues) {
            for (int a = 0; a < queues.length; ++a) {
                queues[a].removeAllElements();
            }
        }

        stopPlayer();
    }

    protected boolean exceptionHandler(final Throwable t) {
        return true;
    }

    public boolean performTask() {
		byte[] binary = null;

        // Each pass handles at most one message. The method returns true once stopped is set or
        // every queue is empty, notifying idleLock in the empty case.
        while (true) {
			if (stopped) {
				return true;
			}

            TimedRouteKey element = null;

            synchronized (queues) {
                for (int a = 0; a < queues.length; ++a) {
                    if (!queues[a].isEmpty()) {
                        element = (TimedRouteKey)(queues[a].elementAt(0));
                        queues[a].removeElementAt(0);
                        break;
                    }
                }

                if (null == element) {
                    synchronized (idleLock) {
                        idleLock.notify();
                    }

                    return true;
                }
            }

            final Vector buffer = new Vector();

			if (handsFree) {
				// Hands-free mode starts the sequence with a pre-pause code.
				buffer.addElement(new Byte((byte)frameEncoder.getPrePauseCode()));
			}

            for(int index = 0; index < element.segments.length; ++index) {
                final ColorRgb segment = element.segments[index];

				// The encoder appends each segment's codes to buffer, with the flag true only for
				// the first segment; a pause code follows each segment when the data source
				// supports seeking.
				frameEncoder.handleResult(buffer, segment, 0 == index);

                if (dataSource.supportsSeeking()) {
					buffer.addElement(new Byte((byte)frameEncoder.getPauseCode()));
                }
            }
            
            // The boxed Bytes are unpacked into the array handed to openStream.
            binary = new byte[buffer.size()];
            int a = 0;
            final Enumeration toEncode = buffer.elements();

            while (toEncode.hasMoreElements()) {
                binary[a] = ((Byte)(toEncode.nextElement())).byteValue();
                ++a;
            }

            // A message that names no clip, like the key queued when a reroute starts, would give
            // a stream with no audio in it, which no player can open: nothing is played for it.
            if (0 == binary.length) {
                continue;
            }

            final InputStream stream = dataSource.openStream(binary);
			
			try {
                synchronized (idleLock) {
                    // Waits until the previous clip has been released. Each wait lasts at most 120
                    // s and is then rechecked, so the loop ends only once idle is false.
                    while (idle) {
                        idleLock.wait(120000);
                    }

					// A message whose expiryTime is not -1 and has passed while waiting is
					// dropped, as is any message once stopped is set.
					if (element.expiryTime != -1 && element.expiryTime < System.currentTimeMillis()) {
						continue;
					}

					if (stopped) {
						continue;
					}

                    idle = true;
                }

				if (ready) {
					playStream(stream);
				}
			} catch (final MediaException mediaError) {
				// On a media error, the busy state is cleared, and any player left by playStream
				// is stopped and released before the error is rethrown unchecked.
				idle = false;

				if (null != currentPlayer) {
					try {
						currentPlayer.stop();
					} catch (final MediaException e) {}

					currentPlayer.deallocate();
					currentPlayer.close();
					currentPlayer = null;
				}

				throw new RuntimeException(mediaError.getMessage());
			} catch (final Exception e) {
				idle = false;
				throw new RuntimeException(e.getMessage());
			}
        }
    }

	protected void playStream(final InputStream stream) throws IOException, MediaException {
		currentPlayer = Manager.createPlayer(stream, mediaType);
		// The player must be realized before its VolumeControl can be fetched.
		currentPlayer.realize();

		final VolumeControl volumeControl = (VolumeControl)currentPlayer.getControl(
			"VolumeControl");

		if (null != volumeControl) {
			volumeControl.setLevel(volume);
		}

		currentPlayer.prefetch();
		// After shutdown sets detached, new players are not given this object as listener.
		currentPlayer.addPlayerListener(detached ? null : this);

		// player and startTime are set together under playerLock, so stopPlayer and queueMessage
		// see a consistent pair.
		synchronized (playerLock) {
			player = currentPlayer;

			if (!active) {
			}

			currentPlayer.start();
			startTime = System.currentTimeMillis();
		}
	}

    /** Drops queued messages of the listed kinds and plays the given one next. */
    void playUrgent(final TimedRouteKey code) {
        // Holding the queue lock while stopping the player and inserting the message keeps
        // performTask from taking another queued message in between.
        synchronized (queues) {
            for (int a = 0; a < queues.length; ++a) {
				final Vector queue = queues[a];

                for (int b = 0; b < queue.size(); ++b) {
					final TimedRouteKey entry = (TimedRouteKey)queue.elementAt(b);

                    // Queued turns (maneuvers 0 to 7), "then" instructions and deviation notices
                    // are dropped. Index b is stepped back after each removal so the next entry is
                    // not skipped.
                    if (0 <= entry.segments[0].maneuver &&
						entry.segments[0].maneuver <= 7 ||
						23 == entry.segments[0].distance ||
						20 == entry.segments[0].maneuver) {
                        queue.removeElementAt(b--);
                    }
                }
            }

			stopPlayer();
			// The urgent message goes to the front of queue 0, so it is the next one taken.
			queueMessage(code, false, (byte) 0);
        }
    }

	final void enqueue(final TimedRouteKey code, final byte priority) {
		queueMessage(code, true, priority);
	}
	
	private final void queueMessage(final TimedRouteKey code, final boolean last, final byte priority) {
		// Messages are dropped silently unless the player is ready, not globally muted, active,
		// and has queueing enabled.
		if (!ready || muted || !active || !queueEnabled) {
			return;
		}

		synchronized (queues) {
			if (last) {
				queues[priority].addElement(code);
			} else {
				queues[priority].insertElementAt(code, 0);
			}
		}

		// stopped is cleared first, so performTask does not return at once.
		stopped = false;
		runOnce();

		synchronized (playerLock) {
			// A player that has been running for too long is stopped.
			if (0 < startTime && 10000 <
				(System.currentTimeMillis() - startTime)) {
				stopPlayer();
			}	
		}
	}

    /** Forwards player events and releases the player once playback ends. */
    public void playerUpdate(final Player player, final String event, final Object eventData) {
        try {
            // listener is read once into a local, so a concurrent shutdown that clears it cannot
            // null it mid-call.
            final PlayerListener dest = listener;

            if (null != dest) {
                dest.playerUpdate(player, event, eventData);
            }

            // Any of these events releases the player, and a level changed on the player's
            // VolumeControl during playback is adopted and saved.
            if ("endOfMedia".equals(event) || "error".equals(event) ||
				"stopped".equals(event) || "deviceAvailable".equals(event)) {
				final VolumeControl volumeControl =
					(VolumeControl)player.getControl("VolumeControl");

                if (null != volumeControl && volume != volumeControl.getLevel()) {
                    volume = volumeControl.getLevel();
					saveVolume();
                }

				ready = true;
				
				try {
					Thread.sleep(100);
				} catch (final InterruptedException e) {}

                // State 0 is UNREALIZED and has nothing left to deallocate. No closed event follows
                // then, so stopPlayer clears the busy state as it does for any player in state 0.
                if (0 != player.getState()) {
                    player.deallocate();
                    player.close();
                } else {
                    stopPlayer();
                }
            }

            // closed follows close(); it resets the player fields and clears the busy state so
            // performTask can play the next clip.
            if ("closed".equals(event)) {
                synchronized (playerLock) {
					startTime = 0;
					this.player = null;
				}

				clearBusy();
            }
        } catch (final Exception e) {
        }
    }

    public void shutdown() {
        // Clearing ready stops new messages from being queued, and detached keeps later players
        // from reporting here; the queues are then emptied and the current player stopped.
        ready = false;

        listener = null;
		detached = true;

        stopPlayback();
        AppController.getInstance().stopWorker();
    }

    /**
     * Permutes the values 0 to 7, so that 3 gives 0 and 0 gives 7, for example; any other value
     * gives 0.
     */
    public static final byte toPriority(final short realPriority) {
		switch (realPriority) {
			case 1: return 1;
			case 2: return 4;
			case 3: return 0;
			case 5: return 2;
			case 4: return 3;
			case 0: return 7;
			case 6: return 5;
			case 7: return 6;
		}

		return 0;
    }

    protected void stopPlayer() {
        synchronized (playerLock) {
			final Player player = this.player;

			if (null != player) {
				try {
					final int state = player.getState();

					// 400 is Player.STARTED. A running player is only stopped here, and its
					// stopped event makes playerUpdate deallocate and close it; other nonzero
					// states are released directly, and their closed event clears the busy state.
					if (400 == state) {
						player.stop();
					} else if (0 != state) {
						player.deallocate();
						player.close();
					} else {
						startTime = 0;
						this.player = null;
						clearBusy();
					}
				} catch (final MediaException e) { 
                } catch (final IllegalStateException e) {
                }
            }
        }
    }

	/**
	 * Marks the player as free and wakes a performTask that is waiting on idleLock.
	 */
	protected final void clearBusy() {
		synchronized (idleLock) {
			idle = false;
			idleLock.notify();
		}
	}

    public void setVolume(final int volume) {
        // The value is neither clamped nor saved, and takes effect when the next player starts.
        this.volume = volume;
    }

    public int getVolume() {
        return volume;
    }

	public boolean getHandsFree() {
		return handsFree;
	}

	public void setHandsFree(final boolean enabled) {
		handsFree = enabled;
	}

	public void setQueueEnabled(final boolean enabled) {
		queueEnabled = enabled;
	}

	public void volumeUp() {
		// Volume changes in steps of 10 only while the result stays within 0 to 100, so from 95
		// volumeUp does nothing; each change is saved to preferences.
		if (90 >= volume) {
			volume += 10;
			saveVolume();
		}
	}

	public void volumeDown() {
		if (10 <= volume) {
			volume -= 10;
			saveVolume();
		}
	}

	private void saveVolume() {
		AppController.getInstance().getProfileStore().getPreferences().putLong(
			"sound.volume", volume);
	}

	/** Rethrows a checked exception without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The unchecked cast lets a checked Throwable pass through callers that do not declare it.
		// The RuntimeException return is never reached, so callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
