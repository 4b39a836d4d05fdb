package unnamed;

/**
 * Simulated GPS source that moves a virtual position along the route at an adjustable speed.
 */
public class RouteSpeedGpsSource extends RouteCursor {
    /**
     * Speed is capped at 69 per second in fixed point, and each step is 3.
     */
    private static final long FP_SPEED_LIMIT = FixedMath.toFixed(69);

    private static final long FP_SPEED_CHANGE_STEP = FixedMath.toFixed(3);

    /** End points of the current section. */
    private final GeoCoordinate start = new GeoCoordinate(), end = new GeoCoordinate();

    /** Last used index to route list. */
    private int segmentIndex;

    /** Points of the current segment in travel order. */
    private GeoCoordinate[] points;

    /** Index to current processed points. */
    private int cursor;

    /** Time of last GPS data read-out. */
    private long lastReadTime;

    /** Speed per second in fixed point. */
    private long fpSpeed = FixedMath.toFixed(12);

    /** Length of current segment section in fixed point. */
    private long fpSectionLength;

    /** Current distance of virtual position from start point in fixed point. */
    private long fpDistanceFromStartPoint;

    public RouteSpeedGpsSource(final RouteIndex routeIndex, final ItemLoader itemLoader) {
        super(routeIndex, itemLoader);
        lastReadTime = System.currentTimeMillis();
    }

    /** Increase current speed by small constant. */
    public void speedUp() {
        fpSpeed = Math.min(fpSpeed + FP_SPEED_CHANGE_STEP, FP_SPEED_LIMIT);
    }

    /** Decrease current speed by small constant. */
    public void speedDown() {
        fpSpeed = Math.max(0L, fpSpeed - FP_SPEED_CHANGE_STEP);
    }

    /** {@inheritDoc} */
    protected void connect() {
        segmentIndex = 0;
        fpSectionLength = 0L;
        fpDistanceFromStartPoint = 0L;
    }

    /** {@inheritDoc} */
    protected void disconnect() {
        points = null;
    }

    private void initRouteSegment() {
        bind(segmentIndex);

        // Prepare source points order

        routeSegment.fillBounds(iterator);

        final int pointCount = routeSegment.getEndPos();
        final boolean direction = getDirection(segmentIndex);

        final boolean backwards = !direction;

        cursor = 0;

        points = new GeoCoordinate[pointCount];

        for (int a = 0; iterator.hasNext(); ++a) {
            final GeoCoordinate coordinate = new GeoCoordinate();

            iterator.next(coordinate);

            // Points of a segment driven against its direction are stored reversed, so index 0 is
            // always the entry point.
            points[backwards ? pointCount - 1 - a : a] = coordinate;
        }

        // Init current pair of points

        start.copyFrom(points[0]);
        // Assumes the segment has at least two points.
        end.copyFrom(points[1]);
    }

    /** {@inheritDoc} */
    protected byte pullGpsData(final Statistics gpsData, final Statistics gpsData2)
        throws InterruptedException {
        // Advance virtual position

        final long now = System.currentTimeMillis();
        final long milis = now - lastReadTime;

        lastReadTime = now;

        if (null == points) {
            initRouteSegment();
        }

        // For example, 12 per second over 500 ms gives a distance of 6.
        final long fpDistanceTravelled = fpSpeed * milis / 1000L;

        if (0 == fpDistanceTravelled || null == points) {
            Thread.sleep(750);
            return 1;
        }

        long fpDistanceLeft = fpDistanceTravelled;

        // The step passes the end of the current section, so the position advances through further
        // points, and through further segments, until the remaining distance fits.
        if (fpDistanceTravelled > fpSectionLength - fpDistanceFromStartPoint) {
            fpDistanceLeft -= fpSectionLength - fpDistanceFromStartPoint;

            fpDistanceFromStartPoint = fpSectionLength = 0L;

            while (fpDistanceLeft > fpSectionLength) {
                fpDistanceLeft -= fpSectionLength;
                start.copyFrom(end);

                if (++cursor < points.length) {
                    end.copyFrom(points[cursor]);
                } else {
                    // Wraps around to the first segment after the last one, and moves to the next
                    // waypoint on each wrap.
                    segmentIndex = ++segmentIndex % getCount();
                    initRouteSegment();

                    if (0 == segmentIndex) {
                        nextWaypoint();
                    }
                }

                fpSectionLength = (long)GeoMath.distanceBetween(start, end) * 1000L;
            }
        }

        fpDistanceFromStartPoint += fpDistanceLeft;

        // The fraction of the section already covered is used to interpolate latitude and
        // longitude linearly.
        final long fpPositionRatio = FixedMath.divide(fpDistanceFromStartPoint, fpSectionLength);

        gpsData2.copyTo(gpsData);

        gpsData2.endTime = now;
        gpsData2.bytesOut = start.latitude +
            FixedMath.multiply(fpPositionRatio, end.latitude - start.latitude);
        gpsData2.bytesIn = start.longitude +
            FixedMath.multiply(fpPositionRatio, end.longitude - start.longitude);

        // Speed times 3.6 converts per-second units to per-hour units.
        gpsData2.packetsOut = (fpSpeed * 36L) / 10L;
        gpsData2.errors = (short)(4 + (now % 3));
        gpsData2.connected = true;

        Thread.sleep(750);

        return 2;
    }
}
