/*
 * Stand-in for the app's navigation server, which can't be had, for running the app on this
 * machine. Not part of the MIDlet: a JDK program that the unchanged client talks to over loopback.
 *
 * This file: the encodings the client uses on the wire (big-endian java.io.Data* order), and the
 * place records (Record / GpsCoordinate / RouteEntry / ProfileData, version 3) that requests carry.
 */
package navserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class Wire {
    private Wire() {
    }

    /** 2^20: coordinates are degrees in 20.20 fixed point. */
    static final double FIX = 1 << 20;

    static long toFixed(double degrees) {
        return Math.round(degrees * FIX);
    }

    static double toDegrees(long fixed) {
        return fixed / FIX;
    }

    /** "str": short byte length, then UTF-8 (StreamUtil.writeString). */
    static void writeStr(DataOutputStream out, String s) throws IOException {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        out.writeShort(b.length);
        out.write(b);
    }

    static String readStr(DataInputStream in) throws IOException {
        int n = in.readShort();
        if (n < 0) {
            throw new IOException("bad string length " + n);
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** "strArr": short count, then count x str. */
    static void writeStrArr(DataOutputStream out, String[] a) throws IOException {
        out.writeShort(a.length);
        for (String s : a) {
            writeStr(out, s);
        }
    }

    static String[] readStrArr(DataInputStream in) throws IOException {
        int n = in.readShort();
        if (n < 0) {
            throw new IOException("bad array length " + n);
        }
        String[] a = new String[n];
        for (int i = 0; i < n; i++) {
            a[i] = readStr(in);
        }
        return a;
    }

    static void writeIntArr(DataOutputStream out, int[] a) throws IOException {
        out.writeInt(a.length);
        for (int v : a) {
            out.writeInt(v);
        }
    }

    static int[] readIntArr(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > 1000000) {
            throw new IOException("bad array length " + n);
        }
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readInt();
        }
        return a;
    }

    static long[] readLongArr(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > 1000000) {
            throw new IOException("bad array length " + n);
        }
        long[] a = new long[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readLong();
        }
        return a;
    }

    static void writeShortArr(DataOutputStream out, short[] a) throws IOException {
        out.writeInt(a.length);
        for (short v : a) {
            out.writeShort(v);
        }
    }

    /** "BA": int length, then the bytes. */
    static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > 16 * 1024 * 1024) {
            throw new IOException("bad byte array length " + n);
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    /** Builds a reply body with a DataOutputStream. */
    static final class Body {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        byte[] toArray() {
            return bytes.toByteArray();
        }
    }

    static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = off; i < off + len; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
        }
        return sb.toString();
    }

    /**
     * A place record as the client writes it with Record.writeTo(out, 3): byte type (1 coordinate,
     * 2 address entry, 3 place of interest, 4 "my position"), UTF name, byte flags, int value, bool
     * initialized, [8 shorts: lon d/m/s/hundredths, lat d/m/s/hundredths], then the type's fields.
     */
    static final class Place {
        byte type;
        String name = "";
        byte flags;
        int value;
        boolean initialized;
        short[] dms = new short[8];
        // RouteEntry (type 2)
        String title = "", subtitle = "", description = "", code = "";
        int number, sequence, weight, rating;
        // ProfileData (type 3)
        String name2 = "", author = "", genre = "", category = "", region = "", label = "", tag = "";
        int level, slot;

        double lon() {
            return dmsToDegrees(dms[0], dms[1], dms[2], dms[3]);
        }

        double lat() {
            return dmsToDegrees(dms[4], dms[5], dms[6], dms[7]);
        }

        void setPosition(double lon, double lat) {
            short[] a = degreesToDms(lon);
            short[] b = degreesToDms(lat);
            System.arraycopy(a, 0, dms, 0, 4);
            System.arraycopy(b, 0, dms, 4, 4);
            initialized = true;
        }

        static Place read(DataInputStream in) throws IOException {
            Place p = new Place();
            p.type = in.readByte();
            if (p.type < 1 || p.type > 4) {
                throw new IOException("unknown record type " + p.type);
            }
            p.name = in.readUTF();
            p.flags = in.readByte();
            p.value = in.readInt();
            p.initialized = in.readBoolean();
            if (p.initialized) {
                for (int i = 0; i < 8; i++) {
                    p.dms[i] = in.readShort();
                }
            }
            if (p.type == 2) {
                p.title = in.readUTF();
                p.subtitle = in.readUTF();
                p.description = in.readUTF();
                p.number = in.readInt();
                p.code = in.readUTF();
                p.sequence = in.readInt();
                p.weight = in.readInt();
                p.rating = in.readInt();
            } else if (p.type == 3) {
                p.name2 = in.readUTF();
                p.level = in.readInt();
                p.title = in.readUTF();
                p.slot = in.readInt();
                p.author = in.readUTF();
                p.genre = in.readUTF();
                p.category = in.readUTF();
                p.region = in.readUTF();
                p.label = in.readUTF();
                p.tag = in.readUTF();
            }
            return p;
        }

        void write(DataOutputStream out) throws IOException {
            out.writeByte(type);
            out.writeUTF(name);
            out.writeByte(flags);
            out.writeInt(value);
            out.writeBoolean(initialized);
            if (initialized) {
                for (int i = 0; i < 8; i++) {
                    out.writeShort(dms[i]);
                }
            }
            if (type == 2) {
                out.writeUTF(title);
                out.writeUTF(subtitle);
                out.writeUTF(description);
                out.writeInt(number);
                out.writeUTF(code);
                out.writeInt(sequence);
                out.writeInt(weight);
                out.writeInt(rating);
            } else if (type == 3) {
                out.writeUTF(name2);
                out.writeInt(level);
                out.writeUTF(title);
                out.writeInt(slot);
                out.writeUTF(author);
                out.writeUTF(genre);
                out.writeUTF(category);
                out.writeUTF(region);
                out.writeUTF(label);
                out.writeUTF(tag);
            }
        }

        /**
         * The client's hashCode of this record (Record, GpsCoordinate, RouteEntry, ProfileData):
         * the id it sends back for a place it changed or deleted.
         */
        int hash() {
            int h = 37 * 17 + name.hashCode();
            if (initialized) {
                for (short s : dms) {
                    h = 37 * h + s;
                }
            }
            int[] fields = {};
            if (type == 2) {
                fields = new int[] {subtitle.hashCode(), weight, title.hashCode(), sequence, description.hashCode(),
                        code.hashCode(), rating, number};
            } else if (type == 3) {
                // code and note are not sent, so they hash as empty
                fields = new int[] {name2.hashCode(), level, title.hashCode(), slot, author.hashCode(), genre.hashCode(),
                        category.hashCode(), region.hashCode(), label.hashCode(), tag.hashCode(), 0, 0};
            }
            for (int f : fields) {
                h = 37 * h + f;
            }
            return h;
        }

        /** The text a user typed into it, whichever field holds it (a route entry's city before its country). */
        String text() {
            String[] c = {name2, subtitle, title, name, author, region};
            for (String s : c) {
                if (s != null && s.trim().length() > 0) {
                    return s.trim();
                }
            }
            return "";
        }

        public String toString() {
            return "type " + type + " '" + text() + "'"
                    + (initialized ? String.format(" (%.5f, %.5f)", lat(), lon()) : " (no position)");
        }
    }

    static double dmsToDegrees(short d, short m, short s, short h) {
        // every part carries the sign
        return d + m / 60.0 + (s + h / 100.0) / 3600.0;
    }

    static short[] degreesToDms(double v) {
        int sign = v < 0 ? -1 : 1;
        long hundredths = Math.round(Math.abs(v) * 360000.0);
        short d = (short) (hundredths / 360000);
        hundredths -= d * 360000L;
        short m = (short) (hundredths / 6000);
        hundredths -= m * 6000L;
        short s = (short) (hundredths / 100);
        short h = (short) (hundredths - s * 100);
        return new short[] {(short) (sign * d), (short) (sign * m), (short) (sign * s), (short) (sign * h)};
    }
}
