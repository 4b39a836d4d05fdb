package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads NMEA sentences from the receiver stored in DeviceStore (Bluetooth or serial) and turns
 * $GPRMC into fix records; $GPGGA adds the satellite count and altitude, $PNOK... sentences are
 * passed on to the listeners.
 */
class DefaultLocationSource extends LocationSource {
    /** Knots to km/h, fixed point: 1.852. */
    private static final long KNOTS_TO_KMH = FixedMath.toFixed(1852L) / 1000L;
    /** Longest sentence kept; NMEA allows 82 characters. */
    private static final int MAX_LINE = 120;

    private static final int[] RMC_FIELDS = {1, 2, 3, 4, 5, 6, 7, 8, 9};
    private static final int[] GGA_FIELDS = {6, 7, 9};

    private final NmeaParser parser = new NmeaParser();
    private final StringBuffer line = new StringBuffer(MAX_LINE);
    private final StringBuffer[] fields = new StringBuffer[RMC_FIELDS.length];
    private volatile NamedEntry device;
    private volatile Reader reader;
    /** The reader last opened; disconnect drops reader, but only the reading thread closes it. */
    private Reader opened;

    public DefaultLocationSource() {
        for(int i = 0; i < this.fields.length; ++i) {
            this.fields[i] = new StringBuffer();
        }
    }

    private static NamedEntry getStoredDevice() {
        return AppController.getInstance().getProfileStore().getGameState().getDevice();
    }

    protected boolean hasDevice() {
        return getStoredDevice() != null;
    }

    protected void connect() {
        NamedEntry dev = getStoredDevice();
        if(dev == null) {
            throw sneakyThrow(new AppException2(421));
        }

        Reader old = this.opened;
        this.opened = null;
        if(old != null) {
            // A connection stays open while its stream is, and reset closes only the connection;
            // closed here, where no read on it can be in progress.
            try {
                old.close();
            } catch (IOException e) {
            }
        }

        this.line.setLength(0);
        this.device = dev;
        this.reader = dev.openReader();
        this.opened = this.reader;
    }

    protected void disconnect() {
        NamedEntry dev = this.device;
        this.device = null;
        this.reader = null;
        if(dev != null) {
            dev.reset();
        }
    }

    protected void onReset() {
        this.line.setLength(0);
    }

    protected byte pullGpsData(Statistics prev, Statistics cur) throws InterruptedException {
        Reader in = this.reader;
        if(in == null) {
            return 0;
        }

        try {
            while(true) {
                if(!readLine(in)) {
                    return 0;
                }

                if(!NmeaParser.validateSentence(this.line)) {
                    continue;
                }

                String sentence = this.line.toString();
                int comma = sentence.indexOf(',');
                String id = comma < 0? sentence: sentence.substring(0, comma);
                if("GPRMC".equals(id)) {
                    if(parseRmc(sentence, prev, cur)) {
                        return 2;
                    }
                } else if("GPGGA".equals(id)) {
                    if(parseGga(sentence, cur)) {
                        return 1;
                    }
                } else if(id.startsWith("PNOK")) {
                    publishSentence(id, splitFields(sentence, comma));
                    return 1;
                }
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Reads up to the next line feed into line, without the line end. False at the end of the
     * stream.
     */
    private boolean readLine(Reader in) throws IOException {
        this.line.setLength(0);
        while(true) {
            int c = in.read();
            if(c < 0) {
                return false;
            }

            if(c == '\n') {
                return true;
            }

            if(c != '\r' && this.line.length() < MAX_LINE) {
                this.line.append((char)c);
            }
        }
    }

    /**
     * $GPRMC: 1 time, 2 status, 3 latitude, 4 N/S, 5 longitude, 6 E/W, 7 speed in knots,
     * 8 course, 9 date. The previous record is kept in prev.
     */
    private boolean parseRmc(String sentence, Statistics prev, Statistics cur) {
        StringBuffer[] f = this.fields;
        if(!this.parser.parseFields(sentence, RMC_FIELDS, f)) {
            return false;
        }

        boolean valid = f[1].length() == 1 && f[1].charAt(0) == 'A';
        long latitude = 0L;
        long longitude = 0L;
        long speed = -1L;
        long course = 0L;
        long time = 0L;
        try {
            if(valid) {
                if(f[2].length() == 0 || f[3].length() != 1 || f[4].length() == 0 || f[5].length() != 1) {
                    return false;
                }

                latitude = NmeaParser.parseCoordinate(f[2], f[3].charAt(0));
                longitude = NmeaParser.parseCoordinate(f[4], f[5].charAt(0));
                if(f[6].length() > 0) {
                    speed = FixedMath.multiply(NmeaParser.parseDecimal(f[6]), KNOTS_TO_KMH);
                }

                if(f[7].length() > 0) {
                    course = NmeaParser.parseDecimal(f[7]);
                }
            }

            if(f[0].length() >= 6 && f[8].length() >= 6) {
                time = NmeaParser.parseDateTime(f[0], f[8]);
            }
        } catch (Throwable t) {
            // A malformed sentence is skipped.
            return false;
        }

        cur.copyTo(prev);
        cur.connected = valid;
        if(valid) {
            cur.bytesOut = latitude;
            cur.bytesIn = longitude;
            cur.packetsOut = speed;
            cur.startTime = course;
        } else {
            cur.packetsOut = -1L;
        }

        cur.elapsed = time;
        cur.endTime = System.currentTimeMillis();
        return true;
    }

    /**
     * $GPGGA: 6 fix quality, 7 satellites in use, 9 altitude.
     */
    private boolean parseGga(String sentence, Statistics cur) {
        StringBuffer[] f = this.fields;
        if(!this.parser.parseFields(sentence, GGA_FIELDS, f)) {
            return false;
        }

        try {
            if(f[1].length() > 0) {
                cur.errors = (short)NmeaParser.parseInt(f[1], 0, f[1].length(), 10);
            }

            if(f[0].length() > 0 && f[0].charAt(0) != '0' && f[2].length() > 0) {
                cur.packetsIn = NmeaParser.parseDecimal(f[2]);
            }
        } catch (Throwable t) {
            return false;
        }

        return true;
    }

    /** The fields after the identifier, as strings. */
    private static Object[] splitFields(String sentence, int comma) {
        if(comma < 0) {
            return null;
        }

        String[] parts = TextUtil.split(sentence.substring(comma + 1), ',');
        if(parts == null) {
            return null;
        }

        Object[] result = new Object[parts.length];
        System.arraycopy(parts, 0, result, 0, parts.length);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
