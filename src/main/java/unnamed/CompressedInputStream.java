package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts a packet body read from the source through a block codec set up for decryption. The
 * padding is stripped when the source ends; a body without any ciphertext reads as empty. The
 * codec is reset on close, so it can be used again for the next packet.
 */
public class CompressedInputStream extends InputStream {
    private final InputStream source;
    private final BlockCodec codec;
    private final byte[] inBuf = new byte[512];
    private final byte[] outBuf;
    private int outPos;
    private int outLen;
    private boolean sawData;
    private boolean finished;

    public CompressedInputStream(InputStream source, BlockCodec codec) {
        this.source = source;
        this.codec = codec;
        // processBytes gives at most the input plus one buffered block; doFinal at most one block.
        this.outBuf = new byte[inBuf.length + 2 * codec.getBlockSize()];
    }

    /**
     * Makes plaintext available; returns false at the end of the body.
     */
    private boolean fill() throws IOException {
        while (outPos == outLen) {
            if (finished) {
                return false;
            }
            int n = source.read(inBuf, 0, inBuf.length);
            outPos = 0;
            if (n < 0) {
                finished = true;
                outLen = 0;
                if (sawData) {
                    try {
                        outLen = codec.doFinal(outBuf, 0);
                    } catch (TextException e) {
                        throw new IOException(e.getMessage());
                    } catch (NamedRecord e) {
                        // a truncated last block
                        throw new IOException(e.getMessage());
                    }
                }
            } else if (n > 0) {
                sawData = true;
                outLen = codec.processBytes(inBuf, 0, n, outBuf, 0);
            } else {
                outLen = 0;
            }
        }
        return true;
    }

    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        return outBuf[outPos++] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, outLen - outPos);
        System.arraycopy(outBuf, outPos, b, off, n);
        outPos += n;
        return n;
    }

    public int available() throws IOException {
        return outLen - outPos;
    }

    public void close() throws IOException {
        finished = true;
        outPos = outLen = 0;
        codec.reset();
        source.close();
    }
}
