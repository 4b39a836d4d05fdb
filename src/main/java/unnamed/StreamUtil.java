/*
 * Static helpers for a big-endian binary format over plain streams: fixed-width integers,
 * booleans, length-prefixed primitive and string arrays, and UTF-8 strings with a 16-bit
 * byte-length prefix. Array readers take a four-byte count and reject negative counts before
 * allocating, while string arrays use a two-byte count. Readers throw EOFException when the stream
 * ends mid-value, and each write method has a matching reader for the same layout. Quiet closing,
 * stream copying, full reads and full skips complete the set.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {
    private StreamUtil() {
    }

    /**
     * Layout is a four-byte count then that many eight-byte values; e.g. a one-element array takes
     * 12 bytes.
     */
    public static long[] readLongArray(InputStream in) throws IOException {
        int n = readLength(in);
        long[] res = new long[n];
        for (int i = 0; i < n; i++) {
            res[i] = readLong(in);
        }
        return res;
    }

    public static void writeLongArray(long[] array, OutputStream out)
            throws IOException {
        writeInt(out, array.length);
        for (int i = 0; i < array.length; i++) {
            writeLong(out, array[i]);
        }
    }

    public static int[] readIntArray(InputStream in) throws IOException {
        int n = readLength(in);
        int[] res = new int[n];
        for (int i = 0; i < n; i++) {
            res[i] = readInt(in);
        }
        return res;
    }

    public static void writeIntArray(int[] array, OutputStream out)
            throws IOException {
        writeInt(out, array.length);
        for (int i = 0; i < array.length; i++) {
            writeInt(out, array[i]);
        }
    }

    public static void writeShortArray(short[] array, OutputStream out)
            throws IOException {
        writeInt(out, array.length);
        for (int i = 0; i < array.length; i++) {
            writeShort(out, array[i]);
        }
    }

    public static short[] readShortArray(InputStream in) throws IOException {
        int n = readLength(in);
        short[] res = new short[n];
        for (int i = 0; i < n; i++) {
            res[i] = readShort(in);
        }
        return res;
    }

    /**
     * Unlike the other writers this declares no IOException; a write failure is rethrown unchecked
     * through sneakyThrow, so callers still receive the original IOException.
     */
    public static void writeByteArray(byte[] array, OutputStream output) {
        try {
            writeInt(output, array.length);
            // An empty array writes only the four-byte count.
            if (array.length > 0) {
                output.write(array);
            }
        } catch (IOException ex) {
            throw StreamUtil.<RuntimeException>sneakyThrow(ex);
        }
    }

    public static byte[] readByteArray(InputStream in) throws IOException {
        int n = readLength(in);
        byte[] res = new byte[n];
        if (n > 0) {
            readFully(in, res, n);
        }
        return res;
    }

    public static void writeBooleanArray(boolean[] array, OutputStream out)
            throws IOException {
        writeInt(out, array.length);
        for (int i = 0; i < array.length; i++) {
            writeBoolean(out, array[i]);
        }
    }

    public static boolean[] readBooleanArray(InputStream in) throws IOException {
        int n = readLength(in);
        boolean[] res = new boolean[n];
        for (int i = 0; i < n; i++) {
            res[i] = readBoolean(in);
        }
        return res;
    }

    /**
     * The count here is a 16-bit short, unlike the four-byte counts of the other arrays, so only
     * writeStringArray produces a matching layout.
     */
    public static String[] readStringArray(InputStream in) throws IOException {
        short n = readShort(in);
        if (n < 0) {
            throw new IOException();
        }
        String[] res = new String[n];
        for (int i = 0; i < res.length; i++) {
            res[i] = readString(in);
        }
        return res;
    }

    public static void writeStringArray(String[] array, OutputStream out)
            throws IOException {
        writeShort(out, (short) array.length);
        for (int i = 0; i < array.length; i++) {
            writeString(out, array[i]);
        }
    }

    public static void closeOutputQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ex) {
            }
        }
    }

    public static void closeInputQuietly(InputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until end of stream; neither stream is flushed or closed here.
     */
    public static void copyStream(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Loops because one read may return fewer bytes than asked; end of stream before len bytes
     * gives EOFException. Filling always starts at offset 0.
     */
    public static void readFully(InputStream in, byte[] buffer, int len)
            throws IOException {
        int offset = 0;
        while (len > 0) {
            int read = in.read(buffer, offset, len);
            if (read == -1) {
                throw new EOFException();
            }
            len -= read;
            offset += read;
        }
    }

    /**
     * skip may return fewer bytes than asked, so it repeats; a skip of zero counts as failure so
     * the loop cannot spin forever.
     */
    public static void skipFully(InputStream in, int len) throws IOException {
        while (len > 0) {
            long skipped = in.skip(len);
            if (skipped == 0) {
                throw new IOException();
            }
            len -= skipped;
        }
    }

    /**
     * Reads four bytes most significant first; OR-ing them is negative only when some read
     * returned -1 at end of stream. E.g. bytes 00 00 01 02 give 258.
     */
    public static final int readInt(InputStream in) throws IOException {
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        int b4 = in.read();
        if ((b1 | b2 | b3 | b4) < 0) {
            throw new EOFException();
        }
        return ((b1 << 8 | b2) << 8 | b3) << 8 | b4;
    }

    private static int readLength(InputStream in) throws IOException {
        int n = readInt(in);
        if (n < 0) {
            throw new IOException();
        }
        return n;
    }

    public static final void writeInt(OutputStream out, int v)
            throws IOException {
        // Most significant byte first, the order readInt expects.
        out.write(v >>> 24 & 0xFF);
        out.write(v >>> 16 & 0xFF);
        out.write(v >>> 8 & 0xFF);
        out.write(v & 0xFF);
    }

    /**
     * Two bytes, high first, cast to short so values above 0x7FFF become negative; e.g. FF FE
     * gives -2.
     */
    public static short readShort(InputStream in) throws IOException {
        int b1 = in.read();
        int b2 = in.read();
        if ((b1 | b2) < 0) {
            throw new EOFException();
        }
        return (short) (b1 << 8 | b2);
    }

    public static void writeShort(OutputStream out, short v)
            throws IOException {
        // The short is sign-extended before shifting, and masking with 0xFF keeps only the wanted
        // byte, so -2 still writes FF FE.
        out.write(v >>> 8 & 0xFF);
        out.write(v & 0xFF);
    }

    public static void writeByte(OutputStream out, byte v)
            throws IOException {
        out.write(v & 0xFF);
    }

    public static boolean readBoolean(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException();
        }
        return b != 0;
    }

    public static void writeBoolean(OutputStream out, boolean v)
            throws IOException {
        out.write(v ? 1 : 0);
    }

    /**
     * The prefix counts UTF-8 bytes, not characters; a prefix with its top bit set reads as
     * negative and fails, which limits strings to 32767 bytes.
     */
    public static String readString(InputStream in) throws IOException {
        int len = readShort(in);
        if (len < 0) {
            throw new IOException();
        }
        if (len == 0) {
            return "";
        }

        return readFixedString(in, len);
    }

    /**
     * The buffer holds len bytes plus two space bytes; after decoding as UTF-8 those spaces are
     * the last two characters, and substring removes them to leave the text of the len bytes.
     */
    public static String readFixedString(InputStream in, int len) throws IOException {
        byte[] data = new byte[len + 2];
        readFully(in, data, len);
        data[len] = ' ';
        data[len + 1] = ' ';
        final String l = new String(data, "UTF-8");
        return l.substring(0, l.length() - 2);
    }

    /**
     * Writes the UTF-8 byte count as a short, then the bytes, in the same charset readString
     * decodes with.
     */
    public static void writeString(OutputStream out, String str)
            throws IOException {
        byte[] bytes = str.getBytes("UTF-8");
        writeShort(out, (short) bytes.length);
        out.write(bytes);
    }


    public static byte readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException();
        }
        return (byte) b;
    }

    /**
     * High word first; the low word is masked to 32 bits so its sign does not spread into the high
     * word; e.g. words 1 and -1 give 0x1FFFFFFFF.
     */
    public static long readLong(InputStream in) throws IOException {
        return ((long) (readInt(in)) << 32) | (long) (readInt(in) & 0xffffffffL);
    }

    public static void writeLong(OutputStream out, long v)
            throws IOException {
        writeInt(out, (int) (v >>> 32));
        writeInt(out, (int) v);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original checked exception is
        // thrown unchanged; the RuntimeException return type lets callers write throw before the
        // call.
        throw (T) thrown;
    }
}
