/*
 * Matches a position against segments of map tile geometry and reports the matched tile's street
 * label to a StatusListener. start resets the search, records a heading and the target, and passes
 * a request for tiles around the target to the provider's view, or to the provider itself; each
 * tile index delivered to onProgress is scored by evaluateCandidate, which keeps the lowest cost,
 * its matched point and its index. fillPosition and onPosition then read that stored best result.
 * The scratch GeoCoordinate fields are shared by every search, so only one search may run at a
 * time.
 */
package unnamed;

public class RouteNavigator implements unnamed.ProgressCallback {

    /**
     * A best cost above this marks the match as too far for fillPosition to use.
     */
    private static final long offsetLimit = FixedMath.toFixed(2500);
    /**
     * evaluateCandidate reports success only for a last candidate whose cost is at most this.
     */
    protected static final long nearThreshold = FixedMath.toFixed(400);
    private final AppContext provider;
    protected final ItemLoader tileLookup;
    protected final ParsedHeader tileCursor;
    protected final Cursor tileIterator;
    protected final GeoCoordinate pos;
    protected final GeoCoordinate candidate;
    protected final GeoCoordinate best;
    private final GeoCoordinate scratchA;
    private final GeoCoordinate scratchB;
    private final GeoCoordinate scratchC;
    private final GeoCoordinate scratchD;
    private volatile StatusListener listener;
    /**
     * Index whose label was last sent; lets fillPosition skip reloading and relabelling while the
     * best index stays the same, and -1 after a far result forces a refresh later.
     */
    protected int lastIndex = -1;
    protected int index;
    /**
     * Lowest cost seen since start; Long.MAX_VALUE means no tile produced a match.
     */
    protected long bestCost;
    protected GeoCoordinate target;
    /**
     * Heading passed to start, compared with each segment's direction through normalizeAngle.
     */
    private long time;

    public RouteNavigator(AppContext provider) {
        this.provider = provider;
        this.tileLookup = this.provider.getResources();
        this.tileCursor = new ParsedHeader();
        this.tileIterator = new Cursor();
        this.pos = new GeoCoordinate();
        this.candidate = new GeoCoordinate();
        this.best = new GeoCoordinate();
        this.scratchA = new GeoCoordinate();
        this.scratchB = new GeoCoordinate();
        this.scratchC = new GeoCoordinate();
        this.scratchD = new GeoCoordinate();
    }

    protected final void start(long time, GeoCoordinate target) {
        this.index = -1;
        this.bestCost = Long.MAX_VALUE;
        this.best.latitude = 0L;
        this.best.longitude = 0L;
        this.time = time;
        this.target = target;
        // Results arrive through onProgress; best and bestCost hold the defaults set above until
        // then.
        nextRequest();
    }

    protected void nextRequest() {
        unnamed.BoundingBox bounds = new unnamed.BoundingBox();
        bounds.expandBy(this.target, 131072L);
        unnamed.EventHandler scheduler = this.provider.getView();
        // Without a view the provider itself receives the request.
        if (scheduler != null) {
            scheduler.onEvent(bounds, this, 0);
        } else {
            this.provider.onEvent(this);
        }
    }

    public void onProgress(unnamed.Header header, int i) {
        evaluateCandidate(i, false);
    }

    /**
     * Loads the tile, finds its nearest point to target, adds a heading penalty, and keeps the
     * result if it is no worse than the best so far, so ties go to the later tile.
     */
    private boolean evaluateCandidate(int index, boolean last) {
        loadTile(index);
        long cost = searchBestCost(this.target, this.pos, this.candidate, null);
        if (cost == Long.MAX_VALUE) {
            return false;
        }
        // pos holds the winning segment's direction vector from searchBestCost; normalizeAngle
        // turns the difference between the stored heading and the value derived from it into a
        // signed deviation.
        long abs = Math.abs(normalizeAngle(Transform2D.dot(this.pos.longitude, this.pos.latitude)));
        if (abs != 0L) {
            // The deviation is folded at 1647099, so values near 3294198 score like values near
            // zero; e.g. 2000000 folds to 1294198. The folded value divided by 1647099, times 30
            // and squared, is added to the cost.
            cost += FixedMath.square(30L * FixedMath.divide(abs > 1647099L ? 3294198L - abs : abs, 1647099L));
        }
        if (cost <= bestCost) {
            bestCost = cost;
            best.copyFrom(candidate);
            this.index = index;
        }
        // Only a caller passing last=true can receive true; onProgress passes false.
        return last && cost <= nearThreshold;
    }

    protected final boolean fillPosition(GeoCoordinate from, GeoCoordinate to) {
        // Also true when nothing matched, because bestCost then remains Long.MAX_VALUE.
        boolean far = bestCost > offsetLimit;
        if (far) {
            this.lastIndex = -1;
        } else if (this.lastIndex != this.index) {
            this.lastIndex = this.index;
            this.tileLookup.loadItem(this.index, this.tileCursor);
            updateLabel();
        }
        // An unmatched or far result leaves the position as it was by copying from into to.
        if (this.index == -1 || far) {
            to.copyFrom(from);
        } else {
            to.copyFrom(best);
        }
        return far;
    }

    private void updateLabel() {
        int typeIndex = tileCursor.getOffset();
        int subIndex = tileCursor.getLength();
        String label;
        // -1 means the tile carries no type, so listeners receive null.
        if (typeIndex == -1) {
            label = null;
        } else {
            String s1 = provider.getSettings().findChild(typeIndex);
            String s2 = provider.getScheduler().findChild(subIndex);
            StringBuffer buffer = new StringBuffer(s1);
            // When the settings lookup gives an empty name, the label is built from s2: "A/B/C"
            // becomes "A (B - C)" and "A" stays "A".
            if (buffer.length() == 0) {
                String[] parts = TextUtil.split(s2, '/');
                int length = parts.length;
                if (length >= 1) {
                    buffer.append(parts[0]);
                }
                if (length > 1) {
                    buffer.append(' ').append('(');
                    for (int i = 1; i < length; i++) {
                        buffer.append(parts[i]);
                        if (i < length - 1) {
                            buffer.append(" - ");
                        }
                    }
                    buffer.append(')');
                }
            }
            label = buffer.toString();
        }
        // Reads the volatile listener once so a concurrent setListener cannot change it between
        // the null check and the call.
        StatusListener current = this.listener;
        if (current != null) {
            current.onMessage(label);
        }
    }

    public void update(GeoCoordinate from, GeoCoordinate to, long elapsed, GeoCoordinate out) {
        // Searches around from with the heading from from to to, then writes the matched or
        // original position into out; elapsed is not read.
        start(Transform2D.angleBetween(from, to), from);
        fillPosition(from, out);
    }

    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    public final StatusListener getListener() {
        return this.listener;
    }

    /**
     * Called back by the screen this navigator is handed to; the screen then receives the street
     * labels.
     */
    public void visit(StatusListener screen) {
        setListener(screen);
    }

    protected final void loadTile(int i) {
        this.tileLookup.loadItem(i, this.tileCursor);
        this.tileCursor.fillBounds(this.tileIterator);
    }

    /**
     * Converts each point of the loaded tile into scaled offsets from from, with longitude scaled
     * by a latitude-dependent factor, and for every pair of consecutive points takes the squared
     * length of the point PositionMover.moveToward gives on that segment relative to the origin.
     * With fewer than two points no pair is measured and Long.MAX_VALUE is returned.
     */
    protected final long searchBestCost(GeoCoordinate from, GeoCoordinate outDelta, GeoCoordinate outBest, GeoCoordinate outAlt) {
        long lon = from.longitude;
        long lat = from.latitude;
        long scaleX = 1000L * GeoMath.computeSeries(lat);
        long scaleY = 1000L * GeoMath.scaleFactor;
        long bestTotal = Long.MAX_VALUE;
        boolean first = true;
        while (this.tileIterator.hasNext()) {
            this.tileIterator.next(scratchB);
            long dLon = this.scratchB.longitude - lon;
            long dLat = this.scratchB.latitude - lat;
            // A first point whose squared unscaled offset exceeds 1048576 rejects the whole tile.
            if (first && 1048576L < FixedMath.multiply(dLon, dLon) + FixedMath.multiply(dLat, dLat)) {
                return Long.MAX_VALUE;
            }
            this.scratchB.longitude = FixedMath.multiply(this.scratchB.longitude - lon, scaleX);
            this.scratchB.latitude = FixedMath.multiply(this.scratchB.latitude - lat, scaleY);
            if (!first) {
                PositionMover.moveToward(scratchD, 0L, 0L, scratchA.longitude, scratchA.latitude, scratchB.longitude, scratchB.latitude);
                long cost = FixedMath.square(scratchD.longitude) + FixedMath.square(scratchD.latitude);
                // <= lets later segments win ties. outBest converts the found offset back to
                // coordinates, outAlt gets the segment endpoint nearer to from, and outDelta gets
                // the segment's scaled direction.
                if (cost <= bestTotal) {
                    bestTotal = cost;
                    if (outBest != null) {
                        outBest.longitude = lon + FixedMath.divide(scratchD.longitude, scaleX);
                        outBest.latitude = lat + FixedMath.divide(scratchD.latitude, scaleY);
                    }
                    if (outAlt != null) {
                        scratchC.copyFrom(FixedMath.square(scratchA.longitude) + FixedMath.square(scratchA.latitude) > FixedMath.square(scratchB.longitude) + FixedMath.square(scratchB.latitude) ? scratchB : scratchA);
                        outAlt.longitude = lon + FixedMath.divide(scratchC.longitude, scaleX);
                        outAlt.latitude = lat + FixedMath.divide(scratchC.latitude, scaleY);
                    }
                    if (outDelta != null) {
                        outDelta.longitude = scratchB.longitude - scratchA.longitude;
                        outDelta.latitude = scratchB.latitude - scratchA.latitude;
                    }
                }
            } else {
                first = false;
            }
            // The current point becomes the start of the next segment.
            this.scratchA.copyFrom(this.scratchB);
        }
        return bestTotal;
    }

    /**
     * Wraps time - angle into (-3294198, 3294198] by adding or subtracting 6588396; e.g. time 0
     * and angle 4000000 give -4000000, which wraps to 2588396.
     */
    protected final long normalizeAngle(long angle) {
        long diff = time - angle;
        if (diff > 3294198L) {
            return diff - 6588396L;
        } else if (diff <= -3294198L) {
            return diff + 6588396L;
        }
        return diff;
    }

    public void onPosition(GeoCoordinate from, GeoCoordinate to, long elapsed) {
        start(Transform2D.angleBetween(from, to), from);
        // bestCost drops below Long.MAX_VALUE only when index is set with it, so a cost under this
        // limit means index names a scored tile; otherwise the listener is sent an empty string.
        if (bestCost < 43980465111L) {
            this.tileLookup.loadItem(this.index, this.tileCursor);
            updateLabel();
        } else {
            StatusListener current = this.listener;
            if (current != null) {
                current.onMessage("");
            }
        }
    }
}
