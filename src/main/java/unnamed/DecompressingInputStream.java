package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a GZIP stream (RFC 1952: header, DEFLATE body as in RFC 1951, then CRC-32 and length)
 * and returns the inflated bytes. Plain CLDC code: the device has no java.util.zip. The trailer
 * is checked when the body ends.
 */
public class DecompressingInputStream extends InputStream {
    private static final int MAX_BITS = 15;
    private static final int WINDOW_SIZE = 1 << 15;
    private static final int WINDOW_MASK = WINDOW_SIZE - 1;

    private static final short[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final short[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
            3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    private static final short[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final short[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    /** Order in which the code length code lengths are sent. */
    private static final byte[] CLEN_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            CRC_TABLE[n] = c;
        }
    }

    /** No block open: the next header is read (or the trailer after the last block). */
    private static final int STATE_HEADER = 0;
    private static final int STATE_STORED = 1;
    private static final int STATE_CODES = 2;
    private static final int STATE_DONE = 3;

    private final InputStream source;
    private final byte[] window = new byte[WINDOW_SIZE];
    private int windowPos;

    private int bitBuf;
    private int bitCount;

    private boolean headerRead;
    private int state = STATE_HEADER;
    private boolean lastBlock;
    private int storedLeft;
    private Huffman lengthCodes;
    private Huffman distCodes;
    private int copyLeft;
    private int copyDist;

    private int crc = 0xFFFFFFFF;
    private int size;

    /** Canonical Huffman code: the number of codes of each length and the symbols in code order. */
    private static final class Huffman {
        final short[] count = new short[MAX_BITS + 1];
        final short[] symbol;

        Huffman(byte[] lengths, int off, int n) throws IOException {
            symbol = new short[n];
            for (int i = 0; i < n; i++) {
                count[lengths[off + i]]++;
            }
            int left = 1;
            for (int len = 1; len <= MAX_BITS; len++) {
                left <<= 1;
                left -= count[len];
                if (left < 0) {
                    throw new IOException("Invalid Huffman code");
                }
            }
            short[] offs = new short[MAX_BITS + 1];
            for (int len = 1; len < MAX_BITS; len++) {
                offs[len + 1] = (short) (offs[len] + count[len]);
            }
            for (int i = 0; i < n; i++) {
                if (lengths[off + i] != 0) {
                    symbol[offs[lengths[off + i]]++] = (short) i;
                }
            }
        }
    }

    public DecompressingInputStream(InputStream source) {
        this.source = source;
    }

    // --- raw input ---

    private int readRawByte() throws IOException {
        int b = source.read();
        if (b < 0) {
            throw new EOFException("Unexpected end of compressed data");
        }
        return b;
    }

    private int readLE16() throws IOException {
        int b0 = readRawByte();
        return b0 | (readRawByte() << 8);
    }

    private int readLE32() throws IOException {
        int lo = readLE16();
        return lo | (readLE16() << 16);
    }

    private void readGzipHeader() throws IOException {
        if (readRawByte() != 0x1F || readRawByte() != 0x8B) {
            throw new IOException("Not in GZIP format");
        }
        if (readRawByte() != 8) {
            throw new IOException("Unsupported compression method");
        }
        int flags = readRawByte();
        // mtime (4), extra flags, OS
        for (int i = 0; i < 6; i++) {
            readRawByte();
        }
        if ((flags & 4) != 0) {
            int xlen = readLE16();
            for (int i = 0; i < xlen; i++) {
                readRawByte();
            }
        }
        if ((flags & 8) != 0) {
            while (readRawByte() != 0) {
            }
        }
        if ((flags & 16) != 0) {
            while (readRawByte() != 0) {
            }
        }
        if ((flags & 2) != 0) {
            readLE16();
        }
        headerRead = true;
    }

    private void readTrailer() throws IOException {
        // The body ends inside a byte; the trailer starts at the next byte boundary.
        bitBuf = 0;
        bitCount = 0;
        int expectedCrc = readLE32();
        int expectedSize = readLE32();
        if (expectedCrc != ~crc) {
            throw new IOException("Corrupt GZIP trailer");
        }
        if (expectedSize != size) {
            throw new IOException("Corrupt GZIP trailer");
        }
    }

    // --- bit input, least significant bit first ---

    private int bits(int need) throws IOException {
        while (bitCount < need) {
            bitBuf |= readRawByte() << bitCount;
            bitCount += 8;
        }
        int val = bitBuf & ((1 << need) - 1);
        bitBuf >>>= need;
        bitCount -= need;
        return val;
    }

    private int decode(Huffman h) throws IOException {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len <= MAX_BITS; len++) {
            code |= bits(1);
            int count = h.count[len];
            if (code - count < first) {
                return h.symbol[index + (code - first)];
            }
            index += count;
            first += count;
            first <<= 1;
            code <<= 1;
        }
        throw new IOException("Invalid Huffman code");
    }

    // --- blocks ---

    private void readBlockHeader() throws IOException {
        lastBlock = bits(1) == 1;
        int type = bits(2);
        if (type == 0) {
            bitBuf = 0;
            bitCount = 0;
            int len = readLE16();
            int nlen = readLE16();
            if (len != (~nlen & 0xFFFF)) {
                throw new IOException("Invalid stored block length");
            }
            storedLeft = len;
            state = STATE_STORED;
        } else if (type == 1) {
            fixedCodes();
            state = STATE_CODES;
        } else if (type == 2) {
            dynamicCodes();
            state = STATE_CODES;
        } else {
            throw new IOException("Invalid block type");
        }
    }

    private void fixedCodes() throws IOException {
        byte[] lengths = new byte[288 + 30];
        for (int i = 0; i < 144; i++) {
            lengths[i] = 8;
        }
        for (int i = 144; i < 256; i++) {
            lengths[i] = 9;
        }
        for (int i = 256; i < 280; i++) {
            lengths[i] = 7;
        }
        for (int i = 280; i < 288; i++) {
            lengths[i] = 8;
        }
        for (int i = 288; i < 288 + 30; i++) {
            lengths[i] = 5;
        }
        lengthCodes = new Huffman(lengths, 0, 288);
        distCodes = new Huffman(lengths, 288, 30);
    }

    private void dynamicCodes() throws IOException {
        int nlen = bits(5) + 257;
        int ndist = bits(5) + 1;
        int ncode = bits(4) + 4;
        if (nlen > 286 || ndist > 30) {
            throw new IOException("Bad code counts");
        }
        byte[] lengths = new byte[320];
        for (int i = 0; i < ncode; i++) {
            lengths[CLEN_ORDER[i]] = (byte) bits(3);
        }
        Huffman lencode = new Huffman(lengths, 0, 19);
        int index = 0;
        byte[] all = new byte[nlen + ndist];
        while (index < nlen + ndist) {
            int symbol = decode(lencode);
            if (symbol < 16) {
                all[index++] = (byte) symbol;
            } else {
                int len = 0;
                int repeat;
                if (symbol == 16) {
                    if (index == 0) {
                        throw new IOException("Repeat with no first length");
                    }
                    len = all[index - 1];
                    repeat = 3 + bits(2);
                } else if (symbol == 17) {
                    repeat = 3 + bits(3);
                } else {
                    repeat = 11 + bits(7);
                }
                if (index + repeat > nlen + ndist) {
                    throw new IOException("Too many lengths");
                }
                while (repeat-- > 0) {
                    all[index++] = (byte) len;
                }
            }
        }
        if (all[256] == 0) {
            throw new IOException("No end-of-block code");
        }
        lengthCodes = new Huffman(all, 0, nlen);
        distCodes = new Huffman(all, nlen, ndist);
    }

    /**
     * Produces the next output byte, or -1 at the end of the stream.
     */
    private int nextByte() throws IOException {
        while (true) {
            if (copyLeft > 0) {
                copyLeft--;
                return emit(window[(windowPos - copyDist) & WINDOW_MASK]);
            }
            switch (state) {
                case STATE_STORED:
                    if (storedLeft > 0) {
                        storedLeft--;
                        return emit((byte) readRawByte());
                    }
                    endBlock();
                    break;
                case STATE_CODES: {
                    int symbol = decode(lengthCodes);
                    if (symbol < 256) {
                        return emit((byte) symbol);
                    }
                    if (symbol == 256) {
                        endBlock();
                        break;
                    }
                    symbol -= 257;
                    if (symbol >= 29) {
                        throw new IOException("Invalid length code");
                    }
                    int len = LENGTH_BASE[symbol] + bits(LENGTH_EXTRA[symbol]);
                    int dsym = decode(distCodes);
                    if (dsym >= 30) {
                        throw new IOException("Invalid distance code");
                    }
                    int dist = DIST_BASE[dsym] + bits(DIST_EXTRA[dsym]);
                    if (dist > WINDOW_SIZE) {
                        throw new IOException("Distance too far back");
                    }
                    copyLeft = len;
                    copyDist = dist;
                    break;
                }
                case STATE_DONE:
                    return -1;
                default:
                    if (!headerRead) {
                        readGzipHeader();
                    }
                    readBlockHeader();
                    break;
            }
        }
    }

    private void endBlock() throws IOException {
        if (lastBlock) {
            readTrailer();
            state = STATE_DONE;
        } else {
            state = STATE_HEADER;
        }
    }

    private int emit(byte b) {
        window[windowPos] = b;
        windowPos = (windowPos + 1) & WINDOW_MASK;
        crc = CRC_TABLE[(crc ^ b) & 0xFF] ^ (crc >>> 8);
        size++;
        return b & 0xFF;
    }

    public int read() throws IOException {
        return nextByte();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n = 0;
        while (n < len) {
            int c = nextByte();
            if (c < 0) {
                break;
            }
            b[off + n++] = (byte) c;
        }
        return n == 0 ? -1 : n;
    }

    public void close() throws IOException {
        source.close();
    }
}
