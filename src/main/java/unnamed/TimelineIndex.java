/*
 * Index of segments addressed by 16-bit codes, with a per-segment bit mask, time arrays and the
 * bounding box of all their points. build loads each code's header through an ItemLoader, adds
 * every waypoint to the box and records the head and tail points of the whole chain, picking which
 * end of a segment to use from its mask bit. The box is cleared at the start of each build.
 */
package unnamed;

public final class TimelineIndex {

    public short[] codes;
    protected byte[] mask;
    public SegmentRef[][] cells;
    public int[] startTimes;
    long[] durations;
    public int[] endTimes;

    private final BoundingBox buffer = new BoundingBox();
    private int mode;

    private final GeoCoordinate head = new GeoCoordinate();
    private final GeoCoordinate tail = new GeoCoordinate();

    /**
     * Bit k is bit k&7 of byte k>>>3, lowest bit first; e.g. k=10 tests bit 2 of mask[1].
     */
    public final boolean isFlagged(int k) {
        return (mask[k >>> 3] & (1 << (k & 7))) != 0;
    }

    /**
     * Start and end share one conversion: the stored int goes through FixedMath.toFixed and is
     * divided by 1000 as a long, truncating toward zero.
     */
    public long getStart(int k) {
        return (long) FixedMath.toFixed(startTimes[k]) / 1000L;
    }

    public long getEnd(int k) {
        return (long) FixedMath.toFixed(endTimes[k]) / 1000L;
    }

    /**
     * Indexes past the durations array give 0 instead of throwing.
     */
    public long getDurationAt(int i) {
        return i < durations.length ? durations[i] : 0;
    }


    /**
     * For the first segment a set bit makes its first waypoint the head and a clear bit its last;
     * for the last segment a clear bit makes its first waypoint the tail and a set bit its last.
     * With a single segment both are set, from opposite ends.
     */
    public void build(ItemLoader index) {
        buffer.clear();
        final GeoCoordinate local = new GeoCoordinate();
        final Cursor waypoints = new Cursor();
        ParsedHeader hdr = new ParsedHeader();
        int n = codes.length;
        for (int i = 0; i < n; i++) {
            index.loadItem(codes[i], hdr);
            hdr.fillBounds(waypoints);
            boolean start = i == 0;
            boolean end = i == n - 1;
            boolean mask = isFlagged(i);
            if (start && mask) {
                waypoints.next(head);
                buffer.includePoint(head);
            } else if (end && !mask) {
                waypoints.next(tail);
                buffer.includePoint(tail);
            }
            while (waypoints.hasNext()) {
                waypoints.next(local);
                buffer.includePoint(local);
            }
            if (start && !mask) {
                head.copyFrom(local);
            } else if (end && mask) {
                tail.copyFrom(local);
            }
        }
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public BoundingBox getBuffer() {
        return buffer;
    }
}
