/*
 * Simulated position source that jumps along a route one junction at a time instead of moving
 * continuously. For the junction at currentRouteSegmentTripIndex, updatePosition takes two end
 * points of the bound segment, chosen by travel direction. It precomputes three positions on a
 * line through the junction and stores their latitude and longitude in the Statistics fields
 * bytesOut and bytesIn. pullGpsData then hands out pairs of these positions every 250 ms. connect
 * starts at index 0, and nextJunction and previousJunction move the index, recompute, and set
 * switchedJunction so the next read reports the earlier pair once.
 */
package unnamed;

/** Switches virtual points from junction to junction. */
public class JunctionGpsSource extends RouteCursor {
    /** Index of current junction. */
    private int currentRouteSegmentTripIndex;

    /** Current GPS statistics for current junction. */
    private final Statistics currentGpsData = new Statistics();

    /** Previous GPS statistics for current junction. */
    private final Statistics previousGpsData = new Statistics();

    /** Before previous GPS statistics for current junction.  */
    private final Statistics beforePreviousGpsData = new Statistics();

    /** Current junction position. */
    private final GeoCoordinate currentCoordinate;

    /** Previous junction position. */
    private final GeoCoordinate previousCoordinate = new GeoCoordinate();

    /** Requires recomputing data from junction to another. */
    private boolean switchedJunction;

    public JunctionGpsSource(final RouteIndex routeIndex, final ItemLoader list) {
        super(routeIndex, list);
        currentCoordinate = new GeoCoordinate();
    }

    /** {@inheritDoc} */
    protected void connect() {
        // Segment 0 must be bound before updatePosition, which reads the points of the bound
        // segment.
        currentRouteSegmentTripIndex = 0;
        bind(currentRouteSegmentTripIndex);
        switchedJunction = true;
        updatePosition();
    }

    /** {@inheritDoc} */
    protected void disconnect() {
    }

    /** {@inheritDoc} */
    protected byte pullGpsData(
        final Statistics gpsData, final Statistics gpsData2)
        throws InterruptedException {
        // Each read is paced to 250 ms.
        Thread.sleep(250L);

        // The first read after a junction change returns the pair behind the junction
        // (beforePrevious, previous). Every later read returns (previous, current), so the
        // reported position steps across the junction and then holds there.
        if (switchedJunction) {
            switchedJunction = false;
            beforePreviousGpsData.copyTo(gpsData);
            previousGpsData.copyTo(gpsData2);
        } else {
            previousGpsData.copyTo(gpsData);
            currentGpsData.copyTo(gpsData2);
        }

        return 2;
    }

    private void updatePosition() {
        final GeoCoordinate tempCoordinate1 = new GeoCoordinate();
        final GeoCoordinate tempCoordinate2 = new GeoCoordinate();
        final GeoCoordinate tempCoordinate3 = new GeoCoordinate();
        final GeoCoordinate tempCoordinate4 = new GeoCoordinate();

        // The segment is walked twice: once for its first two points (1 and 2), and once to its
        // end. Because 4 copies 3 before each advance, 3 ends as the last point and 4 as the one
        // before it.
        routeSegment.fillBounds(iterator);
        iterator.next(tempCoordinate1);
        iterator.next(tempCoordinate2);
        routeSegment.fillBounds(iterator);

        while (iterator.hasNext()) {
            tempCoordinate4.copyFrom(tempCoordinate3);
            iterator.next(tempCoordinate3);
        }

        // Below getCount, the junction is where the segment begins in travel order. A forward
        // segment gives its first two points and a reversed one its last two, so previous is the
        // junction and current the next point along. At getCount, past the last segment, the last
        // bound segment is kept and the choice is mirrored, so previous is the route's end and
        // current the point before it.
        if (currentRouteSegmentTripIndex != getCount()) {
            if (getDirection(currentRouteSegmentTripIndex)) {
                previousCoordinate.copyFrom(tempCoordinate1);
                currentCoordinate.copyFrom(tempCoordinate2);
            } else {
                previousCoordinate.copyFrom(tempCoordinate3);
                currentCoordinate.copyFrom(tempCoordinate4);
            }
        } else {
            if (getDirection(currentRouteSegmentTripIndex - 1)) {
                previousCoordinate.copyFrom(tempCoordinate3);
                currentCoordinate.copyFrom(tempCoordinate4);
            } else {
                previousCoordinate.copyFrom(tempCoordinate1);
                currentCoordinate.copyFrom(tempCoordinate2);
            }
        }

        // All three readings share one timestamp.
        final long now = System.currentTimeMillis();

        beforePreviousGpsData.endTime = previousGpsData.endTime =
            currentGpsData.endTime = now;

        if (currentRouteSegmentTripIndex == getCount()) {
            // At the route end, the three positions approach the end point from behind: current is
            // the end itself, while previous is 1/16 and beforePrevious 1/8 of the last section
            // back. With an end latitude of 1600 and the point before it at 1440, delta is 160,
            // giving 1580, 1590 and 1600.
            currentGpsData.bytesOut = previousCoordinate.latitude;
            currentGpsData.bytesIn = previousCoordinate.longitude;

            final long deltaLatitude =
                previousCoordinate.latitude - currentCoordinate.latitude;
            final long deltaLongitude =
                previousCoordinate.longitude - currentCoordinate.longitude;

            previousGpsData.bytesOut = previousCoordinate.latitude - deltaLatitude / 16L;
            previousGpsData.bytesIn = previousCoordinate.longitude - deltaLongitude / 16L;

            beforePreviousGpsData.bytesOut = previousCoordinate.latitude - deltaLatitude / 8L;
            beforePreviousGpsData.bytesIn = previousCoordinate.longitude - deltaLongitude / 8L;
        } else {
            // Elsewhere, previous is the junction itself and the other two lie 1/16 of the next
            // section ahead of and behind it. For latitudes 1600 and 1760 the offset is 10, giving
            // 1590, 1600 and 1610.
            previousGpsData.bytesOut = previousCoordinate.latitude;
            previousGpsData.bytesIn = previousCoordinate.longitude;
            final long latOffset = (currentCoordinate.latitude - previousCoordinate.latitude) / 16L;
            final long lonOffset = (currentCoordinate.longitude - previousCoordinate.longitude) / 16L;
            currentGpsData.bytesOut = previousCoordinate.latitude + latOffset;
            currentGpsData.bytesIn = previousCoordinate.longitude + lonOffset;
            beforePreviousGpsData.bytesOut = previousCoordinate.latitude - latOffset;
            beforePreviousGpsData.bytesIn = previousCoordinate.longitude - lonOffset;
        }

        // errors becomes 4, 5 or 6, depending on the clock's millisecond value.
        beforePreviousGpsData.errors = previousGpsData.errors =
            currentGpsData.errors = (short)(4 + (now % 3));

        beforePreviousGpsData.connected = previousGpsData.connected =
            currentGpsData.connected = true;
    }

    /** Switch to next junction in list and recompute data. */
    public void nextJunction() {
        // The index may reach getCount, one past the last segment, which stands for the route end.
        // Nothing is bound then, and updatePosition keeps using the last bound segment.
        if (currentRouteSegmentTripIndex < getCount()) {
            ++currentRouteSegmentTripIndex;

            if (currentRouteSegmentTripIndex != getCount()) {
                bind(currentRouteSegmentTripIndex);
            }

            switchedJunction = true;
            updatePosition();
        }
    }

    /** Switch to previous junction in list and recompute data. */
    public void previousJunction() {
        // Moving back always rebinds, including from the route-end index.
        if (currentRouteSegmentTripIndex > 0) {
            --currentRouteSegmentTripIndex;
            bind(currentRouteSegmentTripIndex);
            switchedJunction = true;
            updatePosition();
        }
    }
}
