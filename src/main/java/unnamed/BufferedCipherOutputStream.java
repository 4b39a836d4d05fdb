package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers data to a fixed-size byte array before passing it over to the encryption.
 */
final class BufferedCipherOutputStream extends OutputStream
{

    // buffer
    private byte[] bytes = new byte[10240];

    // byte count
    private int count;

    // raw output stream
    private final OutputStream out;

    // session cipher
    private final SessionCipher cipher;

    // flag to indicate that close() has been called
    private volatile boolean closed;

    /**
     * Constructs a new buffered output stream around the specified
     * output stream.
     */
    public BufferedCipherOutputStream(SessionCipher cipher, OutputStream out)
    {
        this.cipher = cipher;
        this.out = out;
        this.count = 0;
    }

    /**
     * Writes {@code len} bytes from the specified byte array
     * starting at offset {@code off} to this buffered output stream.
     */
    public final void write(byte[] b, int off, int len) throws IOException
    {
        // A single sign test rejects a negative off or len, off + len past the array, and off +
        // len overflowing int.
        if ((off | len | (b.length - (len + off)) | (off + len)) < 0)
        {
            throw new IndexOutOfBoundsException();
        }

        while (len > 0)
        {
            // Copies in pieces no larger than the free space. For example, writing 15000 bytes
            // into an empty 10240-byte buffer flushes after the first 10240 bytes and keeps 4760.
            final int n = Math.min(bytes.length - count, len);
            System.arraycopy(b,off,bytes,count,n);
            off += n;
            len -= n;
            count += n;
            if (count == bytes.length)
            {
                flush();
            }
        }
    }

    /**
     * Writes the specified byte to this buffered output stream.
     */
    public final void write(int b) throws IOException
    {
        bytes[count] = (byte) b;
        count++;
        if (count == bytes.length)
        {
            flush();
        }
    }

    /**
     * Flags the source stream for closing on the next flush.
     */
    public final void close()
    {
        // Closing only sets a flag, and buffered bytes are not flushed; the underlying stream
        // closes on the next flush(), which must therefore follow close().
        closed = true;
    }

    /**
     * Flushes this buffered output stream. This forces any buffered
     * output bytes to be written out to the underlying output stream.
     */
    public final synchronized void flush() throws IOException
    {
        if (count > 0)
        {
            // Each flush encrypts only the buffered bytes as one block and writes it through
            // StreamUtil.writeByteArray. Nothing is written when the buffer is empty.
            final byte[] b = cipher.encrypt(bytes, 0, count);
            StreamUtil.writeByteArray(b, out);
            out.flush();
            count = 0;
        }

        if (closed)
        {
            out.close();
        }
    }
}
