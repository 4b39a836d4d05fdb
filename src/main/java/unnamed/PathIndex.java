package unnamed;

/**
 * Packed route records of five shorts each, with a precomputed
 * bounding box per record.
 */
public class PathIndex implements ItemLoader {

    /** records info */
    private final short[] records;

    /** encoded bounding boxes, 12 bytes per record */
    private final byte[] boundsData;

    /** binary data storage */
    private final byte[] payload;

    /**
     * builds the index and computes the record bounds.
     * @param data the packed records
     * @param payload binary data
     */
    public PathIndex(short[] data, byte[] payload) {
        super();
        this.records = data;
        this.payload = payload;

        int l = this.size();
        ParsedHeader n = new ParsedHeader();
        Cursor geo = new Cursor();

        GeoCoordinate p = new GeoCoordinate();
        // Twelve bytes of encoded bounds per record, so loadItem reads record i at offset i * 12
        // and the two must stay in step.
        byte[] b = new byte[l * 12];
        long a, la, c, ln;
        int off = 0;

        // decode all bounding boxes
        for (int i = 0; i < l; i++) {
            this.decodeTile(i, n);
            n.fillBounds(geo);
            // now calculate the bounds from geo
            la = ln = Long.MAX_VALUE;
            a = c = Long.MIN_VALUE;

            // Each record's bounds start from the extreme long values; a record whose geometry has
            // no points keeps them and encodes an inverted box.
            while (geo.hasNext()) {
                geo.next(p);

                if (la > p.longitude) {
                    la = p.longitude;
                }

                if (a < p.longitude) {
                    a = p.longitude;
                }

                // update the latitude bounds
                if (ln > p.latitude) {
                    ln = p.latitude;
                }

                if (c < p.latitude) {
                    c = p.latitude;
                }
            }

            // The order passed is min longitude, max longitude, min latitude, max latitude; encode
            // returns the next write offset.
            off = BoundingBox.encode(b,
                    off,
                    la,
                    a,
                    ln,
                    c);
        }

        this.boundsData = b;
    }
  @Override

    public int size() {
        // Five shorts per record; trailing shorts that do not fill a whole record are not counted.
        return this.records.length / 5;
    }

    /**
     * sets the content flag for the given zone index.
     * @param idx the zone index
     * @param v the element to set or remove the flag
     */
    public void setFlag(int idx, boolean v) {
        // Bit 0x400 of the first word is the one decodeTile reads back as hasValue.
        idx *= 5;
        // set if flagged to true
        if (v) {
            this.records[idx] |= 0x400;
        }
        else {

            this.records[idx] &= ~0x400;
        }
    }

    public void put(int idx, Object item) {
        loadItem(idx, (ParsedHeader) item);
    }

    @Override
    public void loadItem(int idx, ParsedHeader c) {
        // fill the boundaries first
        c.position.decodeFrom(this.boundsData,
                idx * 12);
        this.decodeTile(idx, c);
    }

    /**
     * Decodes the route data into the parsed header fields.
     * @param idx The index of the route data
     * @param c The parsed header to store the decoded values
     */
    private void decodeTile(int idx, ParsedHeader c) {
        idx *= 5;

        short w0 = this.records[idx],
                w1 = this.records[idx + 1],
                w2 = this.records[idx + 2],
                w3 = this.records[idx + 3],
                w4 = this.records[idx + 4];

        // Two low bits give the status: 0 and 1 stay as they are, 2 becomes -2 and 3 becomes -1.
        // The default branch cannot be reached because the mask only yields 0 to 3.
        switch (w0 & 3) {
            case 0:
                c.status = 0;
                break;
            case 1:
                c.status = 1;
                break;
            case 2:
                c.status = -2;
                break;
            case 3:
                c.status = -1;
                break;
            default:
                throw new RuntimeException("bind:D");
        }

        // retrieve the info type
        switch ((w0 >> 2) & 7) {
            case 0:
                c.type = 0;
                break;
            case 1:
                c.type = 1;
                break;
            case 2:
                c.type = 2;
                break;
            case 7:
                c.type = -1;
                break;
            default:
                throw new RuntimeException("bind:L");
        }

        c.flagBits = (short) ((w0 >> 5) & 3);
        c.flagged = (w0 & 0x100) != 0;
        c.hasValue = (w0 & 0x400) != 0;
        c.subtype = (short) ((w0 >> 11) & 0x1f);

        // retrieve the offsets
        c.offset = (w1 == -1) ? -1 : w1 & 0xffff;

        // retrieve the original end entry index
        c.endPos = (w2 >> 4) & 0x0fff;

        // 20 bits: low 4 bits of w2 and all of w3
        c.index = (w2 & 0x0f) << 16 | (w3 & 0xffff);

        // The length stays signed, so a stored value of 0x8000 or above comes out negative.
        c.length = w4;
        c.payload = this.payload;

        c.loaded = true;
    }
}
