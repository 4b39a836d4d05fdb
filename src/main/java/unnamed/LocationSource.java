package unnamed;

/**
 * A source of GPS fixes. Its worker thread connects, pulls one record after another from the
 * subclass and turns them into events, which its GpsNotifier hands to the GpsListeners.
 *
 * Records are Statistics used as fix records: bytesOut is the latitude, bytesIn the longitude,
 * packetsOut the speed (km/h, fixed point, -1 unknown), startTime the course, elapsed the GPS
 * UTC time (ms, 0 unknown), endTime the local receive time, errors the satellite count and
 * connected whether the fix is valid.
 */
public abstract class LocationSource extends WorkerThread {
    /** A new fix at another position; args {position, heading point or null, Integer}. */
    static final int EVENT_FIX_MOVED = 0x20000001;
    /** Connecting failed; args {message}. */
    static final int EVENT_ERROR = 0x20000002;
    /** The connection was lost; the source reconnects. */
    static final int EVENT_LOST = 0x20000003;
    /** Connected, waiting for a fix. */
    static final int EVENT_CONNECTED = 0x20000004;
    /** A new fix at the same position; args as for EVENT_FIX_MOVED. */
    static final int EVENT_FIX_SAME = 0x20000005;
    /** The fix became invalid. */
    static final int EVENT_FIX_LOST = 0x20000006;
    /** No data for 10 seconds. */
    static final int EVENT_TIMEOUT = 0x80000001;
    /** A proprietary sentence; args[0] is its identifier. */
    static final int EVENT_SENTENCE = 0x80000004;

    /** States returned by getCurrentCoordinate. */
    static final int STATE_NO_DEVICE = 0;
    static final int STATE_FIX = 1;
    static final int STATE_NO_FIX = 2;
    static final int STATE_CONNECTING = 3;
    static final int STATE_STOPPED = 4;

    private final GpsNotifier notifier;
    private final Statistics previous = new Statistics();
    private final Statistics current = new Statistics();
    private final Object dataLock = new Object();

    private final GeoCoordinate position = new GeoCoordinate();
    private final GeoCoordinate heading = new GeoCoordinate();
    private boolean headingKnown;
    private long speed = -1L;
    private long distance;
    private Object[] lastArgs;

    private volatile int state = STATE_STOPPED;
    private volatile boolean connected;
    private boolean started;

    protected LocationSource() {
        super("GPS", AppController.getInstance().getMainContext());
        this.notifier = new GpsNotifier(this, AppController.getInstance().getMainContext());
    }

    /**
     * Opens the receiver. Failures are thrown unchecked and reported as EVENT_ERROR.
     */
    protected abstract void connect();

    /**
     * Closes the receiver; may be called from another thread to break a blocked read.
     */
    protected abstract void disconnect();

    /**
     * Reads the next record. Returns 2 when prev holds the previous record and cur a new one, 1
     * when data came but no new record, and 0 when the stream is lost.
     */
    protected abstract byte pullGpsData(Statistics prev, Statistics cur) throws InterruptedException;

    /**
     * Called when the source is paused, after disconnect, to forget what belongs to the old
     * connection.
     */
    protected abstract void onReset();

    /**
     * Whether a receiver is configured. Sources that need none are always ready.
     */
    protected boolean hasDevice() {
        return true;
    }

    /** One reader step: connect, or pull one record and report it. */
    public boolean performTask() {
        if(!this.connected) {
            this.state = STATE_CONNECTING;
            try {
                connect();
            } catch (Throwable t) {
                if(isFinished()) {
                    return false;
                }

                this.state = STATE_STOPPED;
                String message = t.getMessage();
                this.notifier.enqueue(EVENT_ERROR, new Object[] {message != null? message: t.toString()}, true, System.currentTimeMillis());
                this.notifier.resume();
                // The next step tries again: a waiting CoordinateWaiter counts each failure.
                return waitBeforeReconnect();
            }

            if(isPaused()) {
                // Paused while connecting: the connection is not kept.
                disconnect();
                return true;
            }

            this.connected = true;
            this.state = STATE_NO_FIX;
            this.notifier.enqueue(EVENT_CONNECTED, null, true, System.currentTimeMillis());
            // Arms the timeout: no data for 10 seconds calls notifyTimeout.
            this.notifier.suspend();
            return true;
        }

        byte result;
        try {
            result = pullGpsData(this.previous, this.current);
        } catch (InterruptedException e) {
            return false;
        } catch (Throwable t) {
            result = 0;
        }

        if(isPaused() || isFinished()) {
            // The stream was closed by pause or dispose; nothing to report.
            return !isFinished();
        }

        if(result == 0) {
            disconnect();
            this.connected = false;
            this.state = STATE_CONNECTING;
            this.notifier.enqueue(EVENT_LOST, null, true, System.currentTimeMillis());
            return waitBeforeReconnect();
        }

        // A fix postpones the timeout; sentences without one let it come.
        if(this.current.connected) {
            this.notifier.suspend();
        }
        if(result == 2) {
            long now = System.currentTimeMillis();
            if(this.current.connected) {
                reportFix(now);
            } else if(this.state == STATE_FIX) {
                synchronized(this.dataLock) {
                    this.state = STATE_NO_FIX;
                    this.speed = -1L;
                    this.distance = 0L;
                    this.lastArgs = null;
                }
                this.notifier.enqueue(EVENT_FIX_LOST, null, true, now);
            }
        }

        return true;
    }

    /**
     * Some time before reconnecting, so a receiver that fails or ends at once does not spin.
     */
    private static boolean waitBeforeReconnect() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    /**
     * Builds the fix from the current record. The heading point continues the move from the
     * previous record: position + (position - previous).
     */
    private void reportFix(long now) {
        Object[] args;
        boolean moved;
        synchronized(this.dataLock) {
            GeoCoordinate pos = new GeoCoordinate(this.current.bytesIn, this.current.bytesOut);
            moved = this.state != STATE_FIX || !pos.isSameAs(this.position);
            this.distance = 0L;
            if(this.previous.connected && (this.previous.bytesIn != pos.longitude || this.previous.bytesOut != pos.latitude)) {
                GeoCoordinate prevPos = new GeoCoordinate(this.previous.bytesIn, this.previous.bytesOut);
                this.heading.longitude = pos.longitude + (pos.longitude - prevPos.longitude);
                this.heading.latitude = pos.latitude + (pos.latitude - prevPos.latitude);
                this.headingKnown = true;
                if(moved) {
                    // A repeated record at the same position adds no distance.
                    this.distance = GeoMath.distanceBetween(prevPos, pos) * 1000L;
                }
            } else if(moved) {
                // The position jumped without a usable previous record.
                this.headingKnown = false;
            }

            this.position.copyFrom(pos);
            this.speed = this.current.packetsOut;
            this.state = STATE_FIX;
            args = new Object[] {pos, this.headingKnown? new GeoCoordinate(this.heading): null, new Integer((int)FixedMath.toInt(this.distance))};
            this.lastArgs = args;
        }

        this.notifier.enqueue(moved? EVENT_FIX_MOVED: EVENT_FIX_SAME, args, false, now);
    }

    /**
     * For subclasses: passes a proprietary sentence on to the listeners.
     */
    protected void publishSentence(String id, Object[] fields) {
        Object[] args = new Object[1 + (fields != null? fields.length: 0)];
        args[0] = id;
        if(fields != null) {
            System.arraycopy(fields, 0, args, 1, fields.length);
        }

        this.notifier.enqueue(EVENT_SENTENCE, args, true, System.currentTimeMillis());
    }

    public void addListener(GpsListener listener) {
        synchronized(this.notifier) {
            this.notifier.removeSubscriber(listener);
            this.notifier.addSubscriber(listener);
        }
    }

    public void removeListener(GpsListener listener) {
        synchronized(this.notifier) {
            this.notifier.removeSubscriber(listener);
        }
    }

    /**
     * Starts the reader on first use and resumes it when paused.
     */
    public void ensureRunning() throws AppException2 {
        if(!hasDevice()) {
            throw new AppException2(421);
        }

        synchronized(this.notifier) {
            // A source paused before its first start (e.g. while a receiver is chosen) must be
            // resumed as well.
            if(isPaused()) {
                if(!this.connected) {
                    this.state = STATE_CONNECTING;
                }
                resumeWorker();
            }

            if(!this.started) {
                this.started = true;
                this.state = STATE_CONNECTING;
                this.notifier.start();
                start();
            }
        }
    }

    /** Like ensureRunning, but shows the failure to the user. */
    public void ensureRunningUI() {
        try {
            ensureRunning();
        } catch (AppException2 e) {
            e.display();
        }
    }

    /**
     * Stops reading until ensureRunning is called again, e.g. before another receiver is
     * chosen.
     */
    public void pause() {
        pauseWorker();
        this.notifier.resume();
        disconnect();
        this.connected = false;
        onReset();
        synchronized(this.dataLock) {
            this.state = STATE_STOPPED;
            this.speed = -1L;
            this.distance = 0L;
            this.lastArgs = null;
        }
    }

    /** Stops the reader and its notifier for good. */
    public void dispose() {
        pause();
        killWorker();
        this.notifier.killWorker();
    }

    /**
     * Copies the last known position into out and returns the state: 1 fix, 2 connected
     * without fix, 3 connecting, 4 stopped or failed, 0 no receiver configured.
     */
    public int getCurrentCoordinate(GeoCoordinate out) {
        out.copyFrom(getLastPosition());
        return hasDevice()? this.state: STATE_NO_DEVICE;
    }

    /** Returns 1 and fills out with the heading point when one is known, else 0. */
    public int getDirection(GeoCoordinate out) {
        synchronized(this.dataLock) {
            if(this.state == STATE_FIX && this.headingKnown) {
                out.copyFrom(this.heading);
                return 1;
            }
        }

        return 0;
    }

    /** Speed in km/h (fixed point); -1 when unknown. */
    public long getCurrentSpeed() {
        synchronized(this.dataLock) {
            return this.state == STATE_FIX? this.speed: -1L;
        }
    }

    /** Distance in metres (fixed point) between the last two fixes. */
    public long getCurrentDistance() {
        synchronized(this.dataLock) {
            return this.distance;
        }
    }

    public Statistics getCurrentGpsData() {
        return this.current;
    }

    /** The arguments of the last fix event, or null without a current fix. */
    public Object[] getGpsData() {
        synchronized(this.dataLock) {
            return this.state == STATE_FIX? this.lastArgs: null;
        }
    }

    /**
     * The last fix of this run, else the last position stored by PositionTracker.
     */
    public GeoCoordinate getLastPosition() {
        synchronized(this.dataLock) {
            if(this.position.longitude != 0L || this.position.latitude != 0L) {
                return new GeoCoordinate(this.position);
            }
        }

        PreferenceRegistry prefs = AppController.getInstance().getProfileStore().getSettings();
        return new GeoCoordinate(prefs.getLong("gps.LastKnownLon", 0L), prefs.getLong("gps.LastKnownLat", 0L));
    }

    public boolean isLastPositionKnown() {
        GeoCoordinate last = getLastPosition();
        return last.longitude != 0L || last.latitude != 0L;
    }

    public boolean isPositionFixed() {
        return this.state == STATE_FIX;
    }

    public short getVisibleSatellitesNr() {
        return this.current.errors;
    }

    /**
     * True when a receiver is configured; otherwise lets the user choose one.
     */
    public boolean isGPSReady() {
        return hasDevice() || CoordinateWaiter.startRecording(this);
    }

    /**
     * Called by the notifier when no event came for 10 seconds while connected: reports it and,
     * when no record came either, closes the stream, so a blocked read fails and the reader
     * reconnects. A receiver still sending records without a fix stays connected.
     */
    void notifyTimeout() {
        this.notifier.enqueue(EVENT_TIMEOUT, null, true, System.currentTimeMillis());
        if(System.currentTimeMillis() - this.current.endTime > 10000L) {
            this.state = STATE_CONNECTING;
            disconnect();
        }
    }
}
