/*
 * Sends route keys to the app's SoundPlayer and turns status readings into ColorRgb values through
 * StatusCodes. store and storeWithType share isStale and remember: a key equal to the last one of
 * the same kind, special or not, is skipped for a minute. flush resends the most recent key of
 * either kind. lookup tracks the last type it returned, kept separately for linked and unlinked
 * routes.
 */
package unnamed;

public class LocationCache {

    /**
     * The empty starting keys never equal a real key, and flush skips them until remember replaces
     * cachedC.
     */
    private TimedRouteKey cachedA = new TimedRouteKey(new ColorRgb[0], 0);
    private TimedRouteKey cachedB = new TimedRouteKey(new ColorRgb[0], 0);
    private TimedRouteKey cachedC = new TimedRouteKey(new ColorRgb[0], 0);
    /**
     * There is one timestamp for both kinds, so storing either kind restarts the minute for both.
     */
    private long lastUpdate;	// time of the last stored key

    private byte flagA;		// last type sent, per kind of route
    private byte flagB;

    public boolean store(TimedRouteKey track) {
        SoundPlayer handsFree = AppController.getInstance().getWorker();
        if (handsFree == null) return false;	// no worker available

        if (isStale(track)) {
        	handsFree.playUrgent(track);	// replaces everything in queue
            remember(track);
            return true;
        }
        return false;
    }

    /** Remembers the key that was just sent. */
    private void remember(TimedRouteKey timedKey) {
        lastUpdate = System.currentTimeMillis();
        cachedC = timedKey;
        // The key must have at least one segment, since segments[0] picks which cached slot to
        // fill.
        if (timedKey.segments[0].isSpecial()) {
        	cachedB = timedKey;
        } else {
        	cachedA = timedKey;
        }
    }

    public boolean storeWithType(TimedRouteKey track, byte type) {
    	SoundPlayer handsFree = AppController.getInstance().getWorker();
        if (handsFree == null) return false;	// no worker available

        if (isStale(track)) {
        	handsFree.enqueue(track, type);
            remember(track);
            return true;
        }
        return false;
    }

    /**
     * Example: normal key K sent at 0 s, a special key at 30 s, then K again at 50 s. K equals
     * cachedA and only 20 s have passed since lastUpdate, so it is not stale and is dropped.
     */
    private boolean isStale(TimedRouteKey track) {
        if (track.segments[0].isSpecial()) {
            if (cachedB.equals(track) && !isExpired()) return false;
        } else {
            if (cachedA.equals(track) && !isExpired()) return false;
        }
    	return true;
    }

    private boolean isExpired() {
    	// the same key is ignored within a minute
        return System.currentTimeMillis() - lastUpdate > 60000;
    }

    public boolean storeOne(ColorRgb loc, byte type) {
        return storeMany(new ColorRgb[]{loc}, type);
    }

    public boolean storeMany(ColorRgb[] locs, byte type) {
        return storeWithType(new TimedRouteKey(locs), type);
    }

    /** Sends the last stored key again. */
    public void flush() {
    	SoundPlayer handsFree = AppController.getInstance().getWorker();
        if (handsFree == null) return;	// no worker available

        if (cachedC.segments.length > 0) handsFree.enqueue(cachedC, (byte) 1);
    }

    public ColorRgb lookup(SegmentRef route, int status, long dt, boolean adv) {
        int[] delta = StatusCodes.splitPair(dt);
        int delay = StatusCodes.chooseDelay(route, adv);
        if (StatusCodes.isOutOfRange(status, delta, delay)) return null;

        byte rc = (adv? StatusCodes.classifyReading(status, delta): StatusCodes.classifyValue((long) status));
        ColorRgb loc = StatusCodes.makeSpecial(adv, rc, route);
        // A special value from StatusCodes is returned at once and leaves flagA and flagB
        // unchanged.
        if (loc != null) return loc;

    	boolean flag;
        byte lastType;
        if (route != null && route.isLinked()) {
        	flag = true;
        	lastType = flagB;
        } else {
        	flag = false;
        	lastType = flagA;
        }

        // The result is null when classification returns -1 or when sound for that type is
        // disabled in the profile's result store.
        if (rc == -1 || isBlocked(rc, flag, lastType)) {
            return null;
        } else {
        	byte[] cs = StatusCodes.encodeState(route);
            // A first state byte of -1 means no value. The type is recorded as the last one for
            // this route kind only when a ColorRgb is returned.
            if (cs[0] == -1) return null;
            if (flag) {
            	flagB = rc;
            } else {
            	flagA = rc;
            }
            return new ColorRgb(rc, cs[0], cs[1]);
        }
    }

    private static boolean isBlocked(byte type, boolean isB, byte lastType) {
        return !AppController.getInstance().getProfileStore().getResultStore().isSoundEnabled(type);
    }


}
