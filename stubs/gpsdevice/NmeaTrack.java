/*
 * Stand-in for a GPS receiver's output (host-side code, not part of the handset program). No
 * receiver is attached to this machine, so the NMEA 0183 sentences a receiver would send are
 * computed here: the track starts at a given position and runs straight on at a given course and
 * speed; every second a $GPRMC and a $GPGGA sentence (with their "*XX" checksums) describe the
 * position reached at that moment of UTC time. Used by GpsDevice (Bluetooth serial port) and by
 * the "comm:" handler org.microemu.cldc.comm.Connection.
 *
 * Settings, as system properties or as "key=value" program arguments (GpsDevice):
 *   gpsdevice.lat, gpsdevice.lon   start position in decimal degrees (default 52.2297, 21.0122)
 *   gpsdevice.course               course over ground in degrees from north (default 90)
 *   gpsdevice.speed                speed in km/h (default 50)
 *   gpsdevice.fix                  false sends sentences without a fix (status V, quality 0)
 *   gpsdevice.interval             milliseconds between fixes (default 1000)
 */
package gpsdevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class NmeaTrack {
    private static final double EARTH_RADIUS_M = 6371000.0;

    private final double lat;
    private final double lon;
    private final double course;
    private final double speedKmh;
    private final boolean fix;
    private final long interval;
    private final long start;

    public NmeaTrack(double lat, double lon, double course, double speedKmh, boolean fix, long interval,
            long start) {
        this.lat = lat;
        this.lon = lon;
        this.course = course;
        this.speedKmh = speedKmh;
        this.fix = fix;
        this.interval = interval;
        this.start = start;
    }

    /** A track from the gpsdevice.* system properties, starting now. */
    public static NmeaTrack fromSystemProperties() {
        return new NmeaTrack(number("gpsdevice.lat", 52.2297), number("gpsdevice.lon", 21.0122),
                number("gpsdevice.course", 90), number("gpsdevice.speed", 50),
                !"false".equals(System.getProperty("gpsdevice.fix")),
                (long) number("gpsdevice.interval", 1000), System.currentTimeMillis());
    }

    private static double number(String key, double def) {
        String v = System.getProperty(key);
        return v == null || v.length() == 0 ? def : Double.parseDouble(v);
    }

    /** {latitude, longitude} in degrees at time t (ms): the start moved along the great circle. */
    public double[] positionAt(long t) {
        double d = speedKmh / 3.6 * ((t - start) / 1000.0) / EARTH_RADIUS_M;
        double p1 = Math.toRadians(lat);
        double c = Math.toRadians(course);
        double p2 = Math.asin(Math.sin(p1) * Math.cos(d) + Math.cos(p1) * Math.sin(d) * Math.cos(c));
        double l2 = Math.toRadians(lon)
                + Math.atan2(Math.sin(c) * Math.sin(d) * Math.cos(p1), Math.cos(d) - Math.sin(p1) * Math.sin(p2));
        double lonDeg = (Math.toDegrees(l2) + 540.0) % 360.0 - 180.0;
        return new double[] {Math.toDegrees(p2), lonDeg};
    }

    /** The $GPRMC and $GPGGA sentences for time t (ms, UTC), each ending in CR LF. */
    public String sentencesAt(long t) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        cal.setTimeInMillis(t);
        String time = two(cal.get(Calendar.HOUR_OF_DAY)) + two(cal.get(Calendar.MINUTE))
                + two(cal.get(Calendar.SECOND)) + ".00";
        String date = two(cal.get(Calendar.DAY_OF_MONTH)) + two(cal.get(Calendar.MONTH) + 1)
                + two(cal.get(Calendar.YEAR) % 100);
        String rmc;
        String gga;
        if (fix) {
            double[] p = positionAt(t);
            String pos = angle(p[0], 2) + (p[0] < 0 ? ",S," : ",N,") + angle(p[1], 3) + (p[1] < 0 ? ",W" : ",E");
            rmc = "GPRMC," + time + ",A," + pos + "," + fixed(speedKmh / 1.852, 2) + "," + fixed(course, 1)
                    + "," + date + ",,,A";
            gga = "GPGGA," + time + "," + pos + ",1,08,0.9,100.0,M,0.0,M,,";
        } else {
            rmc = "GPRMC," + time + ",V,,,,,,," + date + ",,,N";
            gga = "GPGGA," + time + ",,,,,0,00,,,M,,M,,";
        }
        return sentence(rmc) + sentence(gga);
    }

    /** "$" + body + "*" + checksum (XOR of the body's characters, two hex digits) + CR LF. */
    public static String sentence(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        String hex = Integer.toHexString(sum).toUpperCase(Locale.ROOT);
        return "$" + body + "*" + (hex.length() < 2 ? "0" : "") + hex + "\r\n";
    }

    /** Degrees as NMEA (d)ddmm.mmmm without sign, degrees padded to the given width. */
    private static String angle(double deg, int width) {
        deg = Math.abs(deg);
        long tenThousandths = Math.round(deg * 600000.0);
        long d = tenThousandths / 600000;
        long m = tenThousandths % 600000;
        String ds = Long.toString(d);
        while (ds.length() < width) {
            ds = "0" + ds;
        }
        String ms = Long.toString(m);
        while (ms.length() < 6) {
            ms = "0" + ms;
        }
        return ds + ms.substring(0, 2) + "." + ms.substring(2);
    }

    private static String fixed(double v, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", v);
    }

    private static String two(int v) {
        return v < 10 ? "0" + v : Integer.toString(v);
    }

    /**
     * The receiver's byte stream: the sentences for one moment every interval, read as they
     * come; read blocks until the next fix is due. After close, read returns -1.
     */
    public InputStream openStream() {
        return new InputStream() {
            private byte[] buf = new byte[0];
            private int pos;
            private long next = System.currentTimeMillis();
            private volatile boolean closed;

            public int read() throws IOException {
                while (pos >= buf.length) {
                    if (closed) {
                        return -1;
                    }
                    long wait = next - System.currentTimeMillis();
                    if (wait > 0) {
                        try {
                            Thread.sleep(Math.min(wait, 100));
                        } catch (InterruptedException e) {
                            throw new IOException("interrupted");
                        }
                        continue;
                    }
                    buf = sentencesAt(System.currentTimeMillis()).getBytes("US-ASCII");
                    pos = 0;
                    next += interval;
                }
                return closed ? -1 : buf[pos++] & 0xFF;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                int c = read();
                if (c < 0) {
                    return -1;
                }
                b[off] = (byte) c;
                int n = 1;
                // the rest of what is already due, without waiting for the next fix
                while (n < len && pos < buf.length) {
                    b[off + n++] = buf[pos++];
                }
                return n;
            }

            public int available() {
                return buf.length - pos;
            }

            public void close() {
                closed = true;
            }
        };
    }
}
