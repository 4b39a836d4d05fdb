package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A mutable point on the earth: longitude and latitude in 20.20 fixed-point degrees (see
 * FixedMath; 1 << 20 is one degree). East and north are positive. (0, 0) stands for "no
 * position" in the callers.
 */
public class GeoCoordinate {
    public long latitude;
    public long longitude;

    public GeoCoordinate() {
    }

    /** Note the order: longitude first, then latitude. */
    public GeoCoordinate(long longitude, long latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public GeoCoordinate(GeoCoordinate other) {
        copyFrom(other);
    }

    /**
     * Converts the degree, minute, second and hundredth parts of a stored coordinate into fixed
     * degrees; the sign is carried by the first non-zero part.
     */
    public GeoCoordinate(GpsCoordinate coord) {
        this.longitude = fromDms(coord.getLonDegrees(), coord.getLonMinutes(), coord.getLonSeconds(), coord.getLonFraction());
        this.latitude = fromDms(coord.getLatDegrees(), coord.getLatMinutes(), coord.getLatSeconds(), coord.getLatFraction());
    }

    private static long fromDms(int deg, int min, int sec, int frac) {
        long value = FixedMath.toFixed(Math.abs(deg)) + FixedMath.toFixed(Math.abs(min)) / 60L
                + FixedMath.toFixed(Math.abs(sec)) / 3600L + FixedMath.toFixed(Math.abs(frac)) / 360000L;
        return GpsCoordinate.isNegative(deg, min, sec, frac)? -value: value;
    }

    public void copyFrom(GeoCoordinate other) {
        this.latitude = other.latitude;
        this.longitude = other.longitude;
    }

    /** Reads longitude then latitude, each a long in fixed degrees (as RouteRequest writes). */
    public void readFromStream(DataInputStream in) throws IOException {
        this.longitude = in.readLong();
        this.latitude = in.readLong();
    }

    public boolean isSameAs(GeoCoordinate other) {
        return other != null && this.latitude == other.latitude && this.longitude == other.longitude;
    }

    public boolean equals(Object obj) {
        return obj instanceof GeoCoordinate && isSameAs((GeoCoordinate) obj);
    }

    public int hashCode() {
        return 37 * (37 * 17 + (int) (this.longitude ^ (this.longitude >>> 32))) + (int) (this.latitude ^ (this.latitude >>> 32));
    }

    /** Appends a latitude as N/S followed by d°mm'ss.hh", in the style of GpsCoordinate. */
    public static void appendLatitude(StringBuffer sb, long latitude) {
        appendAngle(sb, latitude, 'N', 'S');
    }

    /** Appends a longitude as E/W followed by d°mm'ss.hh", in the style of GpsCoordinate. */
    public static void appendLongitude(StringBuffer sb, long longitude) {
        appendAngle(sb, longitude, 'E', 'W');
    }

    private static void appendAngle(StringBuffer sb, long angle, char positive, char negative) {
        short[] dms = GpsCoordinate.toDms(angle);
        if(GpsCoordinate.isNegative(dms[0], dms[1], dms[2], dms[3])) {
            sb.append(negative);
        } else if(!GpsCoordinate.isZero(dms[0], dms[1], dms[2], dms[3])) {
            sb.append(positive);
        }

        FormatUtil.appendPadded(sb, Math.abs(dms[0]), 1).append('\u00b0');
        FormatUtil.appendPadded(sb, Math.abs(dms[1]), 2).append('\'');
        FormatUtil.appendPadded(sb, Math.abs(dms[2]), 2).append('.');
        FormatUtil.appendPadded(sb, Math.abs(dms[3]), 2).append('"');
    }
}
