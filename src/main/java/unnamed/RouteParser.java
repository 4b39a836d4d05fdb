/*
 * Reads a tagged binary route stream through ChunkedInputStream into a GameState and hands that
 * state to an ActionListener. parse checks the leading tag and a minimum format version, reads the
 * header, then reads count initial records and, when present, a timeline index from which it
 * derives selected indices, interpolated points, a flat segment list and the current record. After
 * handler.onEvent it keeps reading further records until the end tag. cancel sets a volatile flag
 * that parse and readPath check between steps, so a running parse ends through handler.onClose or
 * with the pending track dropped.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class RouteParser {

    /**
     * 0 disables the deadline check in parse; otherwise the parsed state must satisfy isBefore
     * with this value.
     */
    private final long requiredFilter;
    private String name;
    /**
     * Handed back with the result to handler.onEvent; when the stream has an index section it must
     * be a RouteCursor2, or the cast throws ClassCastException.
     */
    private final Object source;
    /**
     * Written by cancel while parse runs; volatile so each check in parse sees the latest write.
     */
    private volatile boolean enabled;

    public RouteParser() {
        this.source = null;
        this.requiredFilter = 0L;
    }

    public RouteParser(Object holder) {
        this.source = holder;
        this.requiredFilter = 0L;
    }

    public RouteParser(Object holder, long slot) {
        this.source = holder;
        this.requiredFilter = slot;
    }

    public void parse(ProgressInputStream source, ActionListener handler) throws IOException, unnamed.AppException4, unnamed.CodecException {
        // Clearing the flag here means a cancel issued before parse starts has no effect.
        enabled = false;
        ChunkedInputStream in = new ChunkedInputStream(source);

        if (in.readTag() != 0x4D415030)
            throw new IOException();

        // Streams whose version short is below 261 are rejected as a codec error.
        if (in.readShort() < 261)
            throw new unnamed.CodecException();

        // Masked to 0..255 so a high byte does not become a negative count.
        int count = in.readByte() & 0xFF;
        GameState result = new GameState();
        name = in.readUTF();
        result.setLabel(name);
        result.setDone(in.readBoolean());
        result.setActive(in.readBoolean());
        if (result.isActive()) {
            GeoCoordinate origin = new GeoCoordinate();
            origin.readFromStream(in);
            result.setOrigin(origin);
        }

        result.setPaused(in.readBoolean());
        result.setDeadline(in.readLong());

        if (requiredFilter != 0 && !result.isBefore(requiredFilter))
            throw new AppException4();

        int total = in.readInt();
        // The parameter source shadows the field: the total goes to the input stream, while
        // this.source is the holder given to the handler.
        source.setTotal(total);

        // Without a handler the rest of the stream is only drained tag by tag up to the end tag,
        // stopping early on cancel.
        if (handler == null) {
            while (in.readTag() != 0x454F4621) {
                if (enabled)
                    return;
            }
            return;
        }

        if (enabled) {
            handler.onClose();
            return;
        }

        handler.onIndexSelected(total);

        for (int i = 0; i < count; i++) {
            // Each initial record is located by skipping to the record tag, past anything that
            // lies between.
            in.skipToTag(0x4C415952);
            readRecord(in, result);
            if (enabled) {
                handler.onClose();
                return;
            }
        }

        // The index section uses the map view set by the first track record; its resources resolve
        // index codes into tile geometry.
        if (in.peekTag() == 0x54524950) {
            ItemLoader resources = result.getMapView().getResources();
            in.readTag();
            TimelineIndex index = readIndex(in);
            index.build(resources);
            in.skipToTag(0x54525654);
            index.setMode(in.readInt());
            result.selectIndices(index.codes);
            result.setStops(computeTimes(index, resources));
            result.setTrips(collectSegments(index));
            result.setCurrentRecord(new RouteIndex((RouteCursor2)this.source, index));
        }

        handler.onEvent(result, this.source);

        // Later records are read as they arrive: each calls onShow, unknown tags are consumed and
        // skipped, the end tag leads to onHide, and a cancel leaves the loop to onClose.
        while (!enabled) {
            switch (in.peekTag()) {
                case 0x454F4621:
                    handler.onHide();
                    return;
                case 0x4C415952:
                    in.readTag();
                    readRecord(in, result);
                    handler.onShow();
                    break;
                default:
                    in.readTag();
                    break;
            }
        }
        handler.onClose();
    }

    /**
     * Type 1 adds stops, 0 adds a track whose first instance also becomes the map view, and 2 adds
     * transfers; other types add nothing. A null from a reader, as readPath returns on cancel, is
     * skipped.
     */
    private void readRecord(ChunkedInputStream in, GameState result) throws IOException, unnamed.CodecException {
        short type = in.readShort();
        switch (type) {
            case 1: {
                LabeledPointList points = readPointList(in);
                if (points != null)
                    result.addStop(points);
                break;
            }
            case 0: {
                DataBinding path = readPath(in);
                if (path != null) {
                    result.addTrack((AppContext) path);
                    if (result.getMapView() == null)
                        result.setMapView(path);
                }
                break;
            }
            case 2: {
                ResultListener series = readSeries(in);
                if (series != null)
                    result.addTransfer(series);
                break;
            }
        }
    }

    private ResultListener readSeries(ChunkedInputStream in) throws IOException {
        short ver = StreamUtil.readShort(in);
        int count = in.readInt();
        // A negative count is treated as corrupt input.
        if (count < 0)
            throw new IOException();
        SeriesData record = new SeriesData(count, ver);

        // Each versioned record fills slot i of the parallel arrays in SeriesData.
        for (int i = 0; i < count; i++) {
            ProfileData coord = (ProfileData) Record.readVersioned(in, ver);
            record.names[i] = coord.getName2();
            if (ver >= 0x0002)
                coord.getLevel();
            record.titles[i] = coord.getTitle();
            if (ver >= 0x0002)
                coord.getSlot();
            record.authors[i] = coord.getAuthor();
            coord.getGenre();
            coord.getCategory();
            coord.getRegion();
            coord.getLabel();
            coord.getTag();
            record.altNames[i] = coord.getCode();
            record.notes[i] = coord.getNote();
            record.cacheKeys[i] = coord.getCache();
            record.entries[i] = new GpsCoordinate(coord);
        }

        return new ItemListWrapper(record);
    }

    private TimelineIndex readIndex(ChunkedInputStream in) throws IOException {
        TimelineIndex index = new TimelineIndex();
        index.codes = StreamUtil.readShortArray(in);
        index.mask = StreamUtil.readByteArray(in);
        short len = in.readShort();

        // -1 means the index has no rows, which leaves cells and the time arrays null; any smaller
        // value is corrupt.
        if (len < -1)
            throw new IOException();

        if (len != -1) {
            index.cells = new SegmentRef[len][];

            for (int i = 0; i < len; i++) {
                short len2 = in.readShort();
                if (len2 < -1)
                    throw new IOException();
                // A row length of -1 stores a null row, which collectSegments and computeTimes
                // skip.
                if (len2 != -1) {
                    SegmentRef[] idx = new SegmentRef[len2];
                    for (int j = 0; j < len2; j++)
                        idx[j] = SegmentRef.read(in);
                    index.cells[i] = idx;
                } else {
                    index.cells[i] = null;
                }
            }

            index.startTimes = new int[len];
            for (int i = 0; i < len; i++)
                index.startTimes[i] = in.readInt();

            // Computed from the back: the last entry uses its own start time, and each earlier
            // entry adds a running total t that grows by startTimes[i+1] whenever row i has a
            // displayed segment. E.g. start times 1000, 2000, 3000 with rows 0 and 1 displayed
            // give t = 3000 at i = 1 and 5000 at i = 0, so durations[1] comes from 5000 and
            // durations[0] from 6000, each converted to fixed point and divided by 1000.
            index.durations = new long[len];
            if (len > 0)
                index.durations[len - 1] = FixedMath.toFixed(index.startTimes[len - 1]) / 1000L;

            long t = 0;

            for (int i = len - 2; i >= 0; i--) {
                SegmentRef[] idx = index.cells[i];
                if (idx != null)
                    for (int j = 0; j < idx.length; j++)
                        if (idx[j].isDisplayed()) {
                            t += index.startTimes[i + 1];
                            break;
                        }
                index.durations[i] = FixedMath.toFixed(t + index.startTimes[i]) / 1000L;
            }

            // End times follow in the stream, one per row.
            index.endTimes = new int[len];
            for (int i = 0; i < len; i++)
                index.endTimes[i] = in.readInt();
        }

        return index;
    }

    private LabeledPointList readPointList(ChunkedInputStream in) throws IOException {
        int total = in.readInt();
        if (total < 0)
            throw new IOException();
        Vector v = new Vector();

        for (int i = 0; i < total; i++) {
            GeoCoordinate position = new GeoCoordinate();
            position.readFromStream(in);
            v.addElement(position);
        }

        GeoCoordinate[] points = new GeoCoordinate[v.size()];
        v.copyInto(points);

        String[] names = StreamUtil.readStringArray(in);

        return new LabeledPointList(points, names);
    }

    private DataBinding readPath(ChunkedInputStream source) throws IOException, unnamed.CodecException {
        // Each section is preceded by a cancel check that returns null, so readRecord adds no
        // track.
        if (enabled)
            return null;

        source.skipToTag(0x524F4144);
        // Counts are read as unsigned shorts, 0 to 65535.
        String[] strings = new String[source.readShort() & 0xFFFF];
        for (int i = 0; i < strings.length; i++)
            strings[i] = source.readUTF();
        IndexedStringArray stringTable = new IndexedStringArray(strings);

        if (enabled)
            return null;

        source.skipToTag(0x524E554D);
        String[] names = new String[source.readShort() & 0xFFFF];
        for (int i = 0; i < names.length; i++)
            names[i] = source.readUTF();
        IndexedStringArray namesTable = new IndexedStringArray(names);

        if (enabled)
            return null;

        source.skipToTag(0x434F4F31);
        int[] loc = StreamUtil.readIntArray(source);
        byte[] data = StreamUtil.readByteArray(source);
        PathIndex table;

        if (enabled)
            return null;

        source.skipToTag(0x52545347);
        short[] indices = StreamUtil.readShortArray(source);
        table = new PathIndex(indices, data);
        // The first four location ints form the bounding box, so loc must hold at least four
        // values.
        BoundingBox box = new BoundingBox(loc[0], loc[1], loc[2], loc[3]);
        DataBinding holder = new DataBinding(stringTable, namesTable, table, box);

        if (enabled)
            return null;

        // An optional trailing section adds a TreeWalker over the same PathIndex.
        if (source.peekTag() == 0x49583031) {
            short[] ids = StreamUtil.readShortArray(source);
            TreeWalker linkres = new TreeWalker(ids, table);
            holder.setHandler(linkres);
        }

        return holder;
    }

    /**
     * Flattens the valid, non-null segment references of every row, in row order; returns null
     * when the index has no rows.
     */
    private static SegmentRef[] collectSegments(TimelineIndex index) {
        if (index.cells == null)
            return null;

        Vector v = new Vector();

        for (int i = 0; i < index.cells.length; i++) {
            SegmentRef[] route = index.cells[i];
            if (route != null && route.length != 0) {
                for (int j = 0; j < route.length; j++)
                    if (route[j] != null && route[j].isValid())
                        v.addElement(route[j]);
            }
        }

        SegmentRef[] segments = new SegmentRef[v.size()];
        v.copyInto(segments);
        return segments;
    }

    /**
     * For each row with segments, walks the tile geometry loaded for that row's code and adds one
     * interpolated point for each valid segment whose position along the geometry is reached;
     * returns null when the index has no rows.
     */
    private static GeoCoordinate[] computeTimes(TimelineIndex index, ItemLoader resources) {
        if (index.cells == null)
            return null;

        Vector v = new Vector();

        ParsedHeader tile = new ParsedHeader();
        Cursor cursor = new Cursor();
        GeoCoordinate p1 = new GeoCoordinate();
        GeoCoordinate p2 = new GeoCoordinate();

        for (int i = 0; i < index.cells.length; i++) {
            SegmentRef[] segments = index.cells[i];
            if (segments == null || segments.length == 0) continue;

            resources.loadItem(index.codes[i], tile);
            boolean firstStation = true;

            long limit = 0;
            boolean flag = true;

            long limit2 = 0;
            int p = 0;

            // The loop update copies p2 into p1, so p1 is always the previous point; the walk
            // stops once the row's segments run out.
            for (tile.fillBounds(cursor); cursor.hasNext() && flag; p1.copyFrom(p2)) {
                cursor.next(p2);

                if (firstStation) {
                    firstStation = false;
                    while (flag && !segments[p].isValid())
                        flag = ++p < segments.length;
                    if (flag)
                        limit = index.getEnd(i) + segments[p].getLength();
                } else {
                    long distance = GeoMath.distanceBetween(p1, p2);
                    while (true) {
                        // limit2 is the distance already walked, so the point for segment p lies
                        // at limit minus its length along the geometry. E.g. getEnd 100 and length
                        // 30 give limit 130; after an edge of 60, an edge of 50 has remaining 40,
                        // so a point 40/50 = 80% along it is added.
                        long remaining = limit - segments[p].getLength() - limit2;
                        if (distance >= remaining) {
                            long ratio = FixedMath.divide(remaining, distance);

                            v.addElement(new GeoCoordinate(
                                p1.longitude + FixedMath.multiply(p2.longitude - p1.longitude, ratio),
                                p1.latitude + FixedMath.multiply(p2.latitude - p1.latitude, ratio)
                            ));

                            // Skips invalid segments; continue tests the same edge against the
                            // next segment, so one edge can yield several points.
                            flag = ++p < segments.length;
                            while (flag && !segments[p].isValid())
                                flag = ++p < segments.length;

                            if (flag)
                                continue;
                        }
                        // No further segment point falls within this edge, so its length is added
                        // before moving to the next point.
                        limit2 += distance;
                        break;
                    }
                }
            }
        }

        GeoCoordinate[] trips = new GeoCoordinate[v.size()];
        v.copyInto(trips);
        return trips;
    }

    public final void cancel() {
        // Affects only a parse already running, since parse clears the flag when it starts.
        enabled = true;
    }

    /**
     * Label from the most recent header read; null before any parse.
     */
    public String getName() {
        return name;
    }
}
