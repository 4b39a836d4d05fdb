/*
 * A named record holding a longitude and a latitude, each as signed degree, minute, second and
 * hundredth-of-second shorts, plus an initialized flag that says whether those parts hold a value.
 * GeoCoordinate values are converted through toDms. Serialization, hashing, equality and the
 * hemisphere-letter formatting use the eight parts only when the flag is set. Every setter calls
 * notifyListener before writing, and setAll ends by marking the coordinate initialized. Two stream
 * formats exist, writeTo/readFrom and writeSimple/readName, and each appends the flag and then, if
 * set, the eight shorts after the superclass data.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GpsCoordinate extends Record {
    /**
     * Leaves every part at zero and sets the flag directly, without the listener call that
     * setInitialized would make.
     */
    public GpsCoordinate() {
        this.initialized = false;
    }
    
    public GpsCoordinate(GpsCoordinate coord) {
        super(coord);
        // copyFrom takes the eight parts only when coord is initialized. Otherwise this coordinate
        // is simply marked uninitialized.
        copyFrom(coord);
    }
    
    public GpsCoordinate(boolean initialized) {
        this.setInitialized(initialized);
    }
    
    public GpsCoordinate(String name) {
        super(name);
        this.setInitialized(false);
    }
    
    public GpsCoordinate(GeoCoordinate coord) {
        super("");
        // Starts with an empty name. setFromCoordinate fills all eight parts and marks the
        // coordinate initialized through setAll.
        setFromCoordinate(coord);
    }
    
    protected void clearName() {
        // Clears the parts by direct assignment, so none of the setters' listener calls happen
        // here.
        super.clearName();
        this.initialized = false;
        this.lonDegrees = 0;
        this.lonFraction = 0;
        this.lonMinutes = 0;
        this.lonSeconds = 0;
        this.latDegrees = 0;
        this.latFraction = 0;
        this.latMinutes = 0;
        this.latSeconds = 0;
    }
    
    public boolean isInitialized() {
        return this.initialized;
    }

    public DataOutputStream writeTo(DataOutputStream dos, short version) throws IOException {
        super.writeTo(dos, version);
        // The flag comes first so the reader knows whether eight shorts follow. An uninitialized
        // coordinate writes only the flag.
        dos.writeBoolean(this.initialized);
        if(this.initialized) {
            dos.writeShort(this.lonDegrees);
            dos.writeShort(this.lonMinutes);
            dos.writeShort(this.lonSeconds);
            dos.writeShort(this.lonFraction);
            dos.writeShort(this.latDegrees);
            dos.writeShort(this.latMinutes);
            dos.writeShort(this.latSeconds);
            dos.writeShort(this.latFraction);
        }

        return dos;
    }
    
    protected void readFrom(DataInputStream dis, short version) throws IOException {
        super.readFrom(dis, version);
        // Assigns fields directly, bypassing the setters, and must read the parts in exactly the
        // order writeTo writes them.
        this.initialized = dis.readBoolean();
        if(this.initialized) {
            this.lonDegrees = dis.readShort();
            this.lonMinutes = dis.readShort();
            this.lonSeconds = dis.readShort();
            this.lonFraction = dis.readShort();
            this.latDegrees = dis.readShort();
            this.latMinutes = dis.readShort();
            this.latSeconds = dis.readShort();
            this.latFraction = dis.readShort();
        }

    }
    
    public void setFromCoordinate(GeoCoordinate coord) {
        short[] lon = toDms(coord.longitude);
        short[] lat = toDms(coord.latitude);
        this.setAll(lon[0], lon[1], lon[2], lon[3], lat[0], lat[1], lat[2], lat[3]);
    }
    
    // Splits an angle into signed degrees, minutes, seconds and hundredths of a second.
    static short[] toDms(long angle) {
        // The work is done on the absolute value, so every intermediate part is non-negative. For
        // 10.5 degrees: degrees is 10, minutes is truncate(60 × 0.5) = 30, exactSeconds is 60 ×
        // (30 − 30) = 0, giving 10, 30, 0, 0.
        long abs = Math.abs(angle);
        long degrees = FixedMath.truncate(abs);
        long fraction = abs - degrees;
        long minutes = FixedMath.truncate(60L * (abs - degrees));
        long exactSeconds = 60L * (60L * fraction - minutes);
        long seconds = FixedMath.truncate(exactSeconds);
        long hundredths = FixedMath.round(100L * (exactSeconds - seconds));
        int sign = angle < 0L? -1: 1;
        int deg = (int) FixedMath.toInt(degrees);
        int min = (int) FixedMath.toInt(minutes);
        int sec = (int) FixedMath.toInt(seconds);
        int hund = (int) FixedMath.toInt(hundredths);
        // Rounding the hundredths can reach 100, which carries up through the larger parts.
        if(hund >= 100) {
            hund -= 100;
            sec++;
            if(sec >= 60) {
                sec -= 60;
                min++;
                if(min >= 60) {
                    min -= 60;
                    deg++;
                }
            }
        }
        // The sign goes on each of the four parts. So −0.5 degrees becomes 0, −30, 0, 0, and
        // isNegative finds the sign in the first non-zero part.
        return new short[] {(short)(sign * deg), (short)(sign * min), (short)(sign * sec), (short)(sign * hund)};
    }
    
    public String toString() {
        return super.toString();
    }
    
    public String formatCoordinates() {
        // Longitude comes before latitude, with a comma between them.
        StringBuffer buffer = new StringBuffer();
        this.appendLongitude(buffer);
        buffer.append(", ");
        this.appendLatitude(buffer);
        return buffer.toString();
    }
    
    private StringBuffer appendLatitude(StringBuffer sb) {
        // A zero latitude gets no hemisphere letter. The parts are printed as absolute values,
        // with degrees padded to width 1 and the other parts to width 2.
        if(isNegative(this.latDegrees, this.latMinutes, this.latSeconds, this.latFraction)) {
            sb.append('S');
        } else if(!isZero(this.latDegrees, this.latMinutes, this.latSeconds, this.latFraction)) {
            sb.append('N');
        }

        FormatUtil.appendPadded(sb, Math.abs(this.latDegrees), 1).append('\u00b0');
        FormatUtil.appendPadded(sb, Math.abs(this.latMinutes), 2).append('\'');
        FormatUtil.appendPadded(sb, Math.abs(this.latSeconds), 2).append('.');
        FormatUtil.appendPadded(sb, Math.abs(this.latFraction), 2).append('"');
        return sb;
    }
    
    private StringBuffer appendLongitude(StringBuffer sb) {
        if(isNegative(this.lonDegrees, this.lonMinutes, this.lonSeconds, this.lonFraction)) {
            sb.append('W');
        } else if(!isZero(this.lonDegrees, this.lonMinutes, this.lonSeconds, this.lonFraction)) {
            sb.append('E');
        }

        FormatUtil.appendPadded(sb, Math.abs(this.lonDegrees), 1).append('\u00b0');
        FormatUtil.appendPadded(sb, Math.abs(this.lonMinutes), 2).append('\'');
        FormatUtil.appendPadded(sb, Math.abs(this.lonSeconds), 2).append('.');
        FormatUtil.appendPadded(sb, Math.abs(this.lonFraction), 2).append('"');
        return sb;
    }
    
    public GpsCoordinate copyFrom(GpsCoordinate coord) {
        // A null source counts as uninitialized. In that case this object's parts keep their old
        // values, and only the flag changes.
        this.setInitialized(coord == null? false: coord.isInitialized());
        if(this.initialized) {
            this.setAll(coord.lonDegrees, coord.lonMinutes, coord.lonSeconds, coord.lonFraction, coord.latDegrees, coord.latMinutes, coord.latSeconds, coord.latFraction);
        }

        return this;
    }
    
    public void setInitialized(boolean initialized) {
        // The listener is notified before the field changes, as it is in every setter.
        this.notifyListener();
        this.initialized = initialized;
    }
    
    public byte getType() {
        return typeCode();
    }
    
    public static byte typeCode() {
        return (byte)1;
    }
    
    public int hashCode() {
        return this.hashFields(super.hashCode());
    }
    
    /**
     * The parts are mixed in only when initialized, which matches equals: two uninitialized
     * coordinates are treated as equal whatever their leftover parts hold.
     */
    private int hashFields(int hashCode) {
        if(this.initialized) {
            hashCode = 37 * (37 * (37 * (37 * (37 * (37 * (37 * (37 * hashCode + this.lonDegrees) + this.lonMinutes) + this.lonSeconds) + this.lonFraction) + this.latDegrees) + this.latMinutes) + this.latSeconds) + this.latFraction;
        }

        return hashCode;
    }
    
    /**
     * The superclass must agree first. After that, an initialized coordinate equals only another
     * initialized one with all eight parts the same, and an uninitialized coordinate equals any
     * other uninitialized one.
     */
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(!super.equals(obj)) {
            return false;
        } else if(!(obj instanceof GpsCoordinate)) {
            return false;
        } else {
            GpsCoordinate other = (GpsCoordinate)obj;
            return this.initialized? other.initialized && this.lonDegrees == other.lonDegrees && this.lonMinutes == other.lonMinutes && this.lonSeconds == other.lonSeconds && this.lonFraction == other.lonFraction && this.latDegrees == other.latDegrees && this.latMinutes == other.latMinutes && this.latSeconds == other.latSeconds && this.latFraction == other.latFraction: !other.initialized;
        }
    }
    
    public void setLonDegrees(short degrees) {
        this.notifyListener();
        this.lonDegrees = degrees;
    }
    
    public short getLonDegrees() {
        return this.lonDegrees;
    }
    
    public void setLonMinutes(short minutes) {
        this.notifyListener();
        this.lonMinutes = minutes;
    }
    
    public short getLonMinutes() {
        return this.lonMinutes;
    }
    
    public void setLonSeconds(short seconds) {
        this.notifyListener();
        this.lonSeconds = seconds;
    }
    
    public short getLonSeconds() {
        return this.lonSeconds;
    }
    
    public void setLonFraction(short fraction) {
        this.notifyListener();
        this.lonFraction = fraction;
    }
    
    public short getLonFraction() {
        return this.lonFraction;
    }
    
    public void setLatDegrees(short degrees) {
        this.notifyListener();
        this.latDegrees = degrees;
    }
    
    public short getLatDegrees() {
        return this.latDegrees;
    }
    
    public void setLatMinutes(short minutes) {
        this.notifyListener();
        this.latMinutes = minutes;
    }
    
    public short getLatMinutes() {
        return this.latMinutes;
    }
    
    public void setLatSeconds(short seconds) {
        this.notifyListener();
        this.latSeconds = seconds;
    }
    
    public short getLatSeconds() {
        return this.latSeconds;
    }
    
    public void setLatFraction(short fraction) {
        this.notifyListener();
        this.latFraction = fraction;
    }
    
    public short getLatFraction() {
        return this.latFraction;
    }
    
    protected void setAll(short lonDeg, short lonMin, short lonSec, short lonFrac, short latDeg, short latMin, short latSec, short latFrac) {
        // Each setter notifies the listener, so one setAll produces nine notifications, with
        // setInitialized(true) coming last.
        this.setLonDegrees(lonDeg);
        this.setLonMinutes(lonMin);
        this.setLonSeconds(lonSec);
        this.setLonFraction(lonFrac);
        this.setLatDegrees(latDeg);
        this.setLatMinutes(latMin);
        this.setLatSeconds(latSec);
        this.setLatFraction(latFrac);
        this.setInitialized(true);
    }
    
    protected String getDefaultName() {
        // The result looks like (E…; N…): longitude first, separated by a semicolon, inside
        // parentheses.
        StringBuffer buffer = new StringBuffer().append('(');
        this.appendLongitude(buffer).append(';').append(' ');
        this.appendLatitude(buffer).append(')');
        return buffer.toString();
    }
    
    public DataOutputStream writeSimple(DataOutputStream dos) throws IOException {
        super.writeSimple(dos);
        // The same flag-then-eight-shorts layout as writeTo, but placed after the superclass's
        // simple form. readName must mirror it.
        dos.writeBoolean(this.initialized);
        if(this.initialized) {
            dos.writeShort(this.lonDegrees);
            dos.writeShort(this.lonMinutes);
            dos.writeShort(this.lonSeconds);
            dos.writeShort(this.lonFraction);
            dos.writeShort(this.latDegrees);
            dos.writeShort(this.latMinutes);
            dos.writeShort(this.latSeconds);
            dos.writeShort(this.latFraction);
        }

        return dos;
    }
    
    public void readName(DataInputStream dis) throws IOException {
        super.readName(dis);
        this.initialized = dis.readBoolean();
        if(this.initialized) {
            this.lonDegrees = dis.readShort();
            this.lonMinutes = dis.readShort();
            this.lonSeconds = dis.readShort();
            this.lonFraction = dis.readShort();
            this.latDegrees = dis.readShort();
            this.latMinutes = dis.readShort();
            this.latSeconds = dis.readShort();
            this.latFraction = dis.readShort();
        }

    }
    
    public static boolean isZero(int deg, int min, int sec, int frac) {
        // The bitwise OR of the four parts is zero only when every part is zero.
        return (deg | min | sec | frac) == 0;
    }
    
    // The sign is carried by the first non-zero component.
    public static boolean isNegative(int deg, int min, int sec, int frac) {
        // Example: (0, −30, 0, 0) is negative because minutes is the first non-zero part. (0, 0,
        // 0, 0) is not negative.
        return deg != 0?deg < 0:(min != 0?min < 0:(sec != 0?sec < 0:(frac != 0?frac < 0:false)));
    }
    
    /**
     * Signed parts of the longitude and latitude. They are written, hashed and compared only while
     * initialized is true.
     */
    private short lonDegrees;
    private short lonMinutes;
    private short lonSeconds;
    private short lonFraction;
    private short latDegrees;
    private short latMinutes;
    private short latSeconds;
    private short latFraction;
    private boolean initialized;
}
