/*
 * Reads big-endian primitives, strings and varint-length-prefixed arrays from a bounded stream. A
 * reader opened on a raw stream first reads two header ints and wraps the rest in a limited
 * stream. openSubReader hands out a nested reader over the next section and marks this one
 * consumed. After that, every guarded read throws IllegalStateException until package code clears
 * the flag through setClosed.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class DataReader {

    private final BoundedInputStream source;
    /**
     * While true, every public read throws IllegalStateException; array reads hit the check
     * through readLength and readVarint.
     */
    private boolean consumed;

    public DataReader(final BoundedInputStream source) {
        this.source = source;
    }

    /**
     * The header is two big-endian ints read straight from the raw stream, first the available
     * count and then the offset, passed with this reader to LimitedInputStream3.
     */
    public DataReader(final InputStream source) throws IOException {
        final int available = readIntFrom(source);
        final int offset = readIntFrom(source);
        this.source = new LimitedInputStream3(this, available, offset, source);
    }

    public int available() {
        return source.getSize();
    }

    public boolean readBoolean() throws IOException {
        assertAlive();
        return readBooleanFrom(source);
    }

    private static boolean readBooleanFrom(final InputStream source) throws IOException {
        final int ch = source.read();
        if (ch == -1) {
            throw new EOFException();
        }
        return (ch != 0);
    }

    public byte readByte() throws IOException {
        assertAlive();
        return readByteFrom(source);
    }

    private static byte readByteFrom(final InputStream source) throws IOException {
        final int ch = source.read();
        if (ch == -1) {
            throw new EOFException();
        }
        return (byte) ch;
    }

    public short readShort() throws IOException {
        assertAlive();
        return readShortFrom(source);
    }

    private static short readShortFrom(final InputStream source) throws IOException {
        final int ch1 = source.read();
        final int ch2 = source.read();
        // read returns -1 at end of stream and 0..255 otherwise, so the OR is negative only when a
        // byte is missing. E.g. 0x12,0x34 gives 0x1234, and 0xFF,0xFE cast to short gives -2.
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        return (short) ((ch1 << 8) | ch2);
    }

    public char readChar() throws IOException {
        assertAlive();
        return readCharFrom(source);
    }

    private static char readCharFrom(final InputStream source) throws IOException {
        final int ch1 = source.read();
        final int ch2 = source.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        return (char) ((ch1 << 8) | (ch2 << 0));
    }

    public int readInt() throws IOException {
        assertAlive();
        return readIntFrom(source);
    }

    private static int readIntFrom(final InputStream source) throws IOException {
        final int ch1 = source.read();
        final int ch2 = source.read();
        final int ch3 = source.read();
        final int ch4 = source.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }
        // Bytes are assembled high first: 0x00,0x00,0x01,0x02 give 258.
        return (((ch1 << 8 | ch2) << 8 | ch3) << 8 | ch4);
    }

    public long readLong() throws IOException {
        assertAlive();
        return readLongFrom(source);
    }

    private static long readLongFrom(final InputStream source) throws IOException {
        // The low word is masked with 0xffffffffL so its sign bit does not spread into the high
        // word; e.g. high 1 and low -1 give 0x1FFFFFFFF.
        return ((long) readIntFrom(source)) << 32 |
                (readIntFrom(source) & 0xffffffffL);
    }

    public String readString() throws IOException {
        assertAlive();
        return readStringFrom(source);
    }

    private static String readStringFrom(final InputStream source) throws IOException {
        // A string is a two-byte unsigned length, read as a char, followed by text that
        // StreamUtil.readFixedString reads for that length.
        return StreamUtil.readFixedString(source, readCharFrom(source));
    }

    /**
     * The nested section starts with a checksum int and then a byte count, both read from this
     * reader's stream; the new reader reads through a LimitedInputStream that refers back to this
     * one.
     */
    public DataReader openSubReader() throws IOException {
        assertAlive();
        // The flag is set before the header is read, so this reader stays locked even if reading
        // the header fails.
        consumed = true;
        final int chksum = readIntFrom(source);
        final int available = readIntFrom(source);
        return new DataReader(new LimitedInputStream(this, chksum, available));
    }

    /**
     * Base-128 varint, high group first: each byte adds its low seven bits, and a set high bit
     * means another byte follows; e.g. 0x81,0x00 gives 128. End of stream before the first byte
     * raises a plain IOException, and later ones raise EOFException.
     */
    private int readVarint() throws IOException {
        assertAlive();
        int n1 = source.read();
        if (n1 == -1) {
            throw new IOException("-1");
        }
        int res = n1 & 0x7f;
        while ((n1 & 0x80) != 0) {
            n1 = source.read();
            if (n1 == -1) {
                throw new EOFException();
            }
            res = (res << 7) | (n1 & 0x7f);
        }
        return res;
    }

    /**
     * A count is accepted only between 0 and the size the bounded source reports, so a corrupt
     * prefix throws IOException before any array is allocated.
     */
    private int readLength() throws IOException {
        final int count = readVarint();
        if (count < 0 || count > source.getSize()) {
            throw new IOException("Invalid length: " + count);
        }
        return count;
    }

    public boolean[] readBooleanArray() throws IOException {
        final int count = readLength();
        final boolean[] out = new boolean[count];
        for (int i = 0; i < out.length; ++i) {
            out[i] = readBooleanFrom(source);
        }
        return out;
    }

    /**
     * read may return fewer bytes than asked, so the loop repeats until the whole length is
     * filled, and -1 midway throws EOFException; a zero length returns an empty array without
     * reading.
     */
    public byte[] readBytes() throws IOException {
        int offset = 0;
        int length = readLength();
        final byte[] out = new byte[length];
        while (length > 0) {
            final int chunk = source.read(out, offset, length);
            if (chunk == -1) {
                throw new EOFException();
            }
            offset += chunk;
            length -= chunk;
        }
        return out;
    }

    public short[] readShortArray() throws IOException {
        final int count = readLength();
        final short[] out = new short[count];
        for (int i = 0; i < out.length; ++i) {
            out[i] = readShortFrom(source);
        }
        return out;
    }

    public char[] readCharArray() throws IOException {
        final int count = readLength();
        final char[] out = new char[count];
        for (int i = 0; i < out.length; ++i) {
            out[i] = readCharFrom(source);
        }
        return out;
    }

    public int[] readIntArray() throws IOException {
        final int count = readLength();
        final int[] out = new int[count];
        for (int i = 0; i < out.length; ++i) {
            out[i] = readIntFrom(source);
        }
        return out;
    }

    public long[] readLongArray() throws IOException {
        final int count = readLength();
        final long[] out = new long[count];
        for (int i = 0; i < out.length; ++i) {
            out[i] = readLongFrom(source);
        }
        return out;
    }

    public String[] readStringArray() throws IOException {
        final String[] out = new String[readLength()];
        for (int i = 0; i < out.length; ++i) {
            out[i] = readStringFrom(source);
        }
        return out;
    }

    public void close() throws IOException {
        source.close();
    }

    /**
     * Only reads the flag and never resets it.
     */
    private void assertAlive() {
        if (consumed) {
            throw new IllegalStateException();
        }
    }

    static BoundedInputStream getSource(final DataReader reader) {
        return reader.source;
    }

    /**
     * Returns the value just assigned, so a caller can use it inside an expression.
     */
    static boolean setClosed(final DataReader reader, final boolean closed) {
        return reader.consumed = closed;
    }
}
