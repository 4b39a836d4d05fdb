/*
 * Reacts to route events by updating an optional PlayerControls listener and storing points in the
 * router's bounds holder. The listener field is volatile, and each method copies it into a local
 * so one call uses a single listener even if setListener runs meanwhile. lastStop keeps setSource
 * from being sent again for the same segment. reset clears it.
 */
package unnamed;

import java.util.Vector;

public class PlaybackController implements RouteListener {

    private final MapController router;
    private volatile PlayerControls listener;
    private long lastTime;
    private static final long windowA;
    private static final long halfWindowB;
    private static final long halfWindowC;
    private SegmentRef lastStop;

    static {
        windowA = FixedMath.toFixed(3L);
        halfWindowB = FixedMath.toFixed(3L) / 2L;
        halfWindowC = FixedMath.toFixed(5L) / 2L;
    }

    public PlaybackController(MapController router) {
        this.router = router;
    }

    /**
     * durations must have at least one element, and an element for each route segment visited. Up
     * to three points are collected and stored together with type 1.
     */
    public void dispatch(SegmentRef route[], long durations[], long totalTime, long departureTime, boolean movingForward, boolean silent, boolean showStations) {
        lastTime = 0L;
        long firstDuration = durations[0];
        PlayerControls playerListener = listener;
        if(playerListener != null && !silent) {
            playerListener.update(movingForward, totalTime, departureTime, firstDuration);
            // If the first duration is below the constant and a second exists, the player seeks to
            // the second duration instead.
            if(firstDuration < 10485L && durations.length > 1)
                playerListener.seek(durations[1]);
            else
                playerListener.seek(firstDuration);
            playerListener.setZoom(halfWindowB);
        }
        Vector p = new Vector();
        int count = 0;
        for(int i = 0; i < route.length && count < 3; i++) {
            boolean first = count == 0;
            SegmentRef ref = route[i];
            int duration = TimeUtil.secondsToTicks(durations[i]);
            ColorRgb p1 = router.getBoundsHolder().lookup(ref, duration
                , totalTime, first);
            if(first && playerListener != null) {
                int ticks = 0;
                // A timed segment with a non-zero rate adds its duration-based ticks to its
                // offset. A missing segment uses the odometer's average speed instead.
                if(ref != null && ref.isTimed()) {
                    if(ref.getRate() != 0L)
                        ticks = (int)FixedMath.toInt(FixedMath.divide(1000L * firstDuration, ref.getRate()));
                    playerListener.setMode(ref.getOffset() + ticks);
                } else
                if(ref == null) {
                    playerListener.setMode((int)FixedMath.toInt(FixedMath.divide(3600L * firstDuration, AppController.getInstance().getOdometer().getAverageSpeed())));
                }
                if(lastStop == null || !lastStop.equals(ref))
                    if(playerListener != null && !silent)
                        playerListener.setSource(ref);
                lastStop = ref;
                // When the first lookup fails: without showStations nothing is stored. Otherwise a
                // placeholder point is added, and i-- retries the same segment as a non-first
                // entry.
                if(p1 == null) {
                    if(!showStations)
                        return;
                    // no message for the first segment: fall back to a placeholder segment
                    p1 = router.getBoundsHolder().lookup(SegmentRef.forId((short)0), 0,
                        departureTime, first);
                    p.addElement(p1);
                    count++;
                    i--;
                    continue;
                } else if(p1.maneuver == 22 && playerListener != null) {
                    playerListener.getDelay();
                }
            }
            if(p1 == null)
                break;
            p.addElement(p1);
            count++;
            // A long first segment, over 1500 ticks, stops collection after one point.
            if(first && duration > 1500)
                break;
        }

        if(!p.isEmpty()) {
            ColorRgb points[] = new ColorRgb[p.size()];
            p.copyInto(points);
            router.getBoundsHolder().storeMany(points, (byte)1);
        }
    }

    /**
     * Stores a point only when the listener is absent or reports the time in range, and only when
     * the application has a worker.
     */
    public void onSegment(long duration, long currentTime, SegmentRef ref) {
        PlayerControls playerListener = listener;
        if(playerListener == null || playerListener.isInRange(currentTime, duration)) {
            ColorRgb point = router.getBoundsHolder().lookup(ref, TimeUtil.secondsToTicks(duration),
                currentTime, true);
            if(point == null)
                return;
            if(AppController.getInstance().getWorker() != null) {
                router.getBoundsHolder().storeOne(point, (byte)2);
            }
        }
    }

    public void start() {
        PlayerControls playerListener = listener;
        if(playerListener != null)
            playerListener.pause();
    }

    /**
     * If the router accepts the start at this distance, a single-point TimedRouteKey is stored
     * with -1. Otherwise the default record is stored. lastTime keeps the distance.
     */
    public void onRoute(GeoCoordinate p1, GeoCoordinate p2, long p1x, long p1y, long p2y) {
        long distance = GeoMath.distanceBetween(p1, p2);
        long distanceInUnits = FixedMath.toInt(FixedMath.round(distance * 1000L));
        boolean shouldReset = router.tryStart(distanceInUnits, p1);
        if(shouldReset) {
            ColorRgb pt = new ColorRgb((byte)120, (byte)35,
                (byte)120);
            router.getBoundsHolder().store(new TimedRouteKey(new ColorRgb[] {
                pt
            }, -1L));
        }
        PlayerControls playerListener = listener;
        if(playerListener != null) {
            playerListener.setSpeed(distance);
            playerListener.setPosition(p2);
            playerListener.setZoom(windowA);
        }
        if(!shouldReset)
            router.getBoundsHolder().storeWithType(MediaFormats.defaultRecord, (byte)1);
        lastTime = distance;
    }

    /**
     * Clearing lastStop makes the next dispatch send setSource again, even for the same segment.
     */
    public void reset() {
        lastTime = -1L;
        lastStop = null;
        PlayerControls playerListener = listener;
        if(playerListener != null)
            playerListener.resume();
        router.getBoundsHolder().storeWithType(MediaFormats.defaultRecord, (byte)1);
    }

    public void stop() {
        PlayerControls playerListener = listener;
        if(playerListener != null)
            playerListener.stop();
        if(AppController.getInstance().getWorker() != null) {
            ColorRgb nt = new ColorRgb((byte)120, (byte)26,
                (byte)120);
            router.getBoundsHolder().storeOne(nt, (byte)0);
        }
    }

    public void setListener(PlayerControls l) {
        listener = l;
    }

    public void setProgress(int progress) {
        PlayerControls playerListener = listener;
        if(playerListener != null)
            playerListener.setMode(progress);
    }
}
