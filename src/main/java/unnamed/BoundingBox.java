/*
 * Axis-aligned box over FixedMath coordinates, with x as longitude and y as latitude. It
 * accumulates points and boxes, tests points, overlaps and segments, converts extents to meters
 * through GeoMath, and packs itself into 12 bytes. Emptiness is marked by maxX < minX, which clear
 * sets up. includeCoords and includeBox replace an empty box and otherwise only widen it, while
 * setBounds and expandBy overwrite it. encode writes the centre and half extents as four 24-bit
 * fields, and decodeFrom maps them back.
 */
package unnamed;

public class BoundingBox {
    /**
     * FixedMath forms of the spans and offsets used by the 24-bit codec: decodeFrom maps
     * 0..0xffffff onto a span and subtracts an offset, and encode adds the same offset and divides
     * by the plain integer span.
     */
    private static final long LAT_STEP_COARSE = FixedMath.toFixed(45);
    private static final long LAT_STEP_MEDIUM = FixedMath.toFixed(90);
    private static final long LAT_STEP_FINE = FixedMath.toFixed(91);
    private static final long LON_STEP_COARSE = FixedMath.toFixed(180);
    private static final long LON_STEP_MEDIUM = FixedMath.toFixed(181);
    private static final long LON_STEP_FINE = FixedMath.toFixed(361);
    /**
     * Bounds are inclusive; minX greater than maxX marks the box empty, and only the x pair is
     * tested for that.
     */
    private long minX;
    private long maxX;
    private long minY;
    private long maxY;

    public BoundingBox() {
        this.reset();
    }

    public BoundingBox(final long minX, final long maxX, final long minY, final long maxY) {
        setBounds(minX, maxX, minY, maxY);
    }

    public void reset() {
        clear();
    }

    /**
     * Orders each pair, so setBounds(5, 2, 9, 1) stores x 2..5 and y 1..9; equal values give a
     * zero-size box that still counts as non-empty.
     */
    public void setBounds(final long minX, final long maxX, final long minY, final long maxY) {
        if (minX < maxX) {
            this.minX = minX;
            this.maxX = maxX;
        } else {
            this.minX = maxX;
            this.maxX = minX;
        }
        if (minY < maxY) {
            this.minY = minY;
            this.maxY = maxY;
        } else {
            this.minY = maxY;
            this.maxY = minY;
        }
    }

    public void copyFrom(final BoundingBox from) {
        this.minX = from.minX;
        this.maxX = from.maxX;
        this.minY = from.minY;
        this.maxY = from.maxY;
    }

    public void clear() {
        this.minX = 0;
        // 0xfff00000 is a negative int literal widened to long, so maxX < minX and isEmpty holds
        // after clearing.
        this.maxX = 0xfff00000;
        this.minY = 0;
        this.maxY = 0xfff00000;
    }

    public boolean isEmpty() {
        return this.maxX < this.minX;
    }

    public long getWidth() {
        if (isEmpty()) {
            return 0;
        }
        return this.maxX - this.minX;
    }

    public long getHeight() {
        if (isEmpty()) {
            return 0;
        }
        return this.maxY - this.minY;
    }

    public long getHeightMeters() {
        return FixedMath.multiply(GeoMath.scaleFactor, getHeight());
    }

    /**
     * The east-west factor comes from GeoMath.computeSeries at the top edge maxY, while height
     * uses the constant GeoMath.scaleFactor.
     */
    public long getWidthMeters() {
        return FixedMath.multiply(GeoMath.computeSeries(maxY), getWidth());
    }

    public long getMinX() {
        return this.minX;
    }

    public long getMaxX() {
        return this.maxX;
    }

    public long getMinY() {
        return this.minY;
    }

    public long getMaxY() {
        return this.maxY;
    }

    public void includePoint(final GeoCoordinate point) {
        includeCoords(point.longitude, point.latitude);
    }

    /**
     * The first point added to an empty box collapses it to that point; later points only widen
     * it, so adding (3,7) then (1,9) yields x 1..3 and y 7..9.
     */
    public void includeCoords(final long x, final long y) {
        if (isEmpty()) {
            this.minX = x;
            this.maxX = x;
            this.minY = y;
            this.maxY = y;

        } else {
            if (x < this.minX) {
                this.minX = x;
            }
            if (x > this.maxX) {
                this.maxX = x;
            }
            if (y < this.minY) {
                this.minY = y;
            }
            if (y > this.maxY) {
                this.maxY = y;
            }
        }
    }

    public void includeBox(final BoundingBox other) {
        // An empty other box adds nothing, and an empty receiver copies the other box as is.
        if (other.isEmpty()) {
            return;
        }
        if (isEmpty()) {
            this.minX = other.getMinX();
            this.maxX = other.getMaxX();
            this.minY = other.getMinY();
            this.maxY = other.getMaxY();

        } else {
            if (other.minX < this.minX) {
                this.minX = other.minX;
            }
            if (other.maxX > this.maxX) {
                this.maxX = other.maxX;
            }
            if (other.minY < this.minY) {
                this.minY = other.minY;
            }
            if (other.maxY > this.maxY) {
                this.maxY = other.maxY;
            }
        }
    }

    public boolean containsPoint(final GeoCoordinate point) {
        return containsCoords(point.longitude, point.latitude);
    }

    /**
     * Edges count as inside; an empty box contains nothing, since no x can be at least minX and at
     * most maxX when maxX < minX.
     */
    public boolean containsCoords(final long x, final long y) {
        return x >= this.minX && x <= this.maxX && y >= this.minY && y <= this.maxY;
    }

    /**
     * Returns true whenever the two boxes overlap or touch on both axes, not only when other lies
     * wholly inside; either box empty gives false.
     */
    public boolean containsBox(final BoundingBox other) {
        if (isEmpty() || other.isEmpty()) {
            return false;
        }
        return other.getMinX() <= this.maxX &&
                other.getMaxX() >= this.minX &&
                other.getMinY() <= this.maxY &&
                other.getMaxY() >= this.minY;
    }

    public boolean intersectsSegment(final GeoCoordinate start, final GeoCoordinate end) {
        return intersectsSegmentCoords(
                start.longitude, start.latitude,
                end.longitude, end.latitude);
    }

    /**
     * A hit is an endpoint inside the box, or a strict crossing of the left, right or bottom edge
     * within that edge's open range; a crossing exactly through a corner fails the edge tests.
     */
    public boolean intersectsSegmentCoords(final long x1, final long y1, final long x2, final long y2) {
        if (containsCoords(x1, y1)) {
            return true;
        }
        if (containsCoords(x2, y2)) {
            return true;
        }
        // Requiring minX strictly between x1 and x2 also means x1 != x2, so interpolateY never
        // divides by zero; the later tests give the same guarantee for their interpolation.
        if (this.minX > x1 && this.minX < x2 || this.minX < x1 && this.minX > x2) {
            final long yAtMinX = interpolateY(x1, y1, x2, y2, this.minX);
            if (this.minY < yAtMinX && this.maxY > yAtMinX) {
                return true;
            }
        }
        if (this.maxX > x1 && this.maxX < x2 || this.maxX < x1 && this.maxX > x2) {
            final long yAtMaxX = interpolateY(x1, y1, x2, y2, this.maxX);
            if (this.minY < yAtMaxX && this.maxY > yAtMaxX) {
                return true;
            }
        }
        if (this.minY > y1 && this.minY < y2 || this.minY < y1 && this.minY > y2) {
            final long xAtMinY = interpolateX(x1, y1, x2, y2, this.minY);
            if (this.minX < xAtMinY && this.maxX > xAtMinY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Slope (y2 - y1) / (x2 - x1) in FixedMath, times the distance from x1, plus y1.
     */
    private long interpolateY(final long x1, final long y1, final long x2, final long y2, final long x) {
        return FixedMath.multiply(x - x1, FixedMath.divide(y2 - y1, x2 - x1)) + y1;
    }

    private long interpolateX(final long x1, final long y1, final long x2, final long y2, final long y) {
        return FixedMath.multiply(y - y1, FixedMath.divide(x2 - x1, y2 - y1)) + x1;
    }

    /**
     * Replaces the previous bounds with a box around center; meters are divided by the same
     * factors that getWidthMeters and getHeightMeters multiply by, the longitude factor taken at
     * the centre's latitude.
     */
    public void expandBy(final GeoCoordinate center, final long meters) {
        final long lonSpread = FixedMath.divide(meters, GeoMath.computeSeries(center.latitude));
        final long latSpread = FixedMath.divide(meters, GeoMath.scaleFactor);
        setBounds(
                center.longitude - lonSpread,
                center.longitude + lonSpread,
                center.latitude - latSpread,
                center.latitude + latSpread);
    }

    public void centerInto(final GeoCoordinate point) {
        // Integer division truncates toward zero, so bounds 1 and 4 give centre 2 and bounds -4
        // and -1 give -2.
        point.longitude = (getMaxX() + getMinX()) / 2;
        point.latitude = (getMaxY() + getMinY()) / 2;
    }

    public boolean equals(final Object other) {
        if (!(other instanceof BoundingBox)) {
            return false;
        }
        final BoundingBox otherBox = (BoundingBox) other;

        // All empty boxes equal each other whatever bounds they store.
        if (isEmpty()) {
            return otherBox.isEmpty();
        }
        return this.maxX == otherBox.getMaxX() &&
                this.maxY == otherBox.getMaxY() &&
                this.minX == otherBox.getMinX() &&
                this.minY == otherBox.getMinY();
    }

    public String toString() {
        return super.toString();
    }

    public int hashCode() {
        return 37 * (37 * (37 * (37 * 17 + (int) this.minX) + (int) this.maxX) + (int) this.minY) + (int) this.maxY;
    }

    public int decodeFrom(final byte[] buffer, final int offset0) {
        int offset = offset0;
        // Each 24-bit value v becomes v * span / 0xffffff - offset in long arithmetic; for midX, v
        // = 0 gives -toFixed(180) and v = 0xffffff gives toFixed(181).
        final long midX = readMedium(buffer, offset + 0) * LON_STEP_FINE / 0x00ffffff - LON_STEP_COARSE;
        final long midY = readMedium(buffer, offset + 3) * LON_STEP_MEDIUM / 0x00ffffff - LAT_STEP_MEDIUM;
        final long halfWidth = readMedium(buffer, offset + 6) * LON_STEP_MEDIUM / 0x00ffffff - LAT_STEP_MEDIUM;
        final long halfHeight = readMedium(buffer, offset + 9) * LAT_STEP_FINE / 0x00ffffff - LAT_STEP_COARSE;
        this.minX = midX - halfWidth;
        this.maxX = midX + halfWidth;
        this.minY = midY - halfHeight;
        this.maxY = midY + halfHeight;
        return offset + 12;
    }

    /**
     * Writes the four 24-bit fields decodeFrom reads, in the same order, and returns the offset
     * just past them; x1, x2 and y1, y2 are the low and high bound of each axis.
     */
    public static int encode(final byte[] buffer, final int offset, final long x1, final long x2, final long y1, final long y2) {
        // + binds tighter than >>, so this is (x1 + x2) >> 1, an arithmetic shift that rounds
        // down, then shifted by the offset and scaled by 0xffffff before FixedMath.toInt.
        final long midX = FixedMath.toInt(((x1 + x2 >> 1) + LON_STEP_COARSE) * 0x00ffffff);
        final long halfWidth = FixedMath.toInt(((x2 - x1 >> 1) + LAT_STEP_MEDIUM) * 0x00ffffff);
        final long midY = FixedMath.toInt(((y1 + y2 >> 1) + LAT_STEP_MEDIUM) * 0x00ffffff);
        final long halfHeight = FixedMath.toInt(((y2 - y1 >> 1) + LAT_STEP_COARSE) * 0x00ffffff);
        int at = offset;
        at = writeMedium(buffer, at, divideFloor(midX, 361));
        at = writeMedium(buffer, at, divideFloor(midY, 181));
        // Centres are truncated while half extents are rounded up, so a decoded half width or
        // height is not smaller than the encoded one.
        at = writeMedium(buffer, at, divideCeil(halfWidth, 181));
        at = writeMedium(buffer, at, divideCeil(halfHeight, 91));
        return at;
    }

    private static int divideFloor(final long value, final int step) {
        return (int) (value / step);
    }

    /**
     * Rounds a non-negative value up: 10 / 3 gives 3, and the remainder 1 adds 1, giving 4.
     */
    private static int divideCeil(final long value, final int step) {
        return (int) (value / step + (value % step != 0L ? 1 : 0));
    }

    /**
     * Stores the low 24 bits big-endian in three bytes and returns the next offset; higher bits
     * are dropped.
     */
    private static int writeMedium(final byte[] buffer, int offset, final int value) {
        buffer[offset++] = (byte) (value >> 16 & 0xFF);
        buffer[offset++] = (byte) (value >> 8 & 0xFF);
        buffer[offset++] = (byte) (value >> 0 & 0xFF);
        return offset;
    }

    /**
     * Masking each byte with 0xFF prevents sign extension, so the result lies in 0..0xffffff.
     */
    private static int readMedium(final byte[] buffer, int offset) {
        int value = 0;
        value = value << 8 | buffer[offset++] & 0xFF;
        value = value << 8 | buffer[offset++] & 0xFF;
        value = value << 8 | buffer[offset++] & 0xFF;
        return value;
    }
}
