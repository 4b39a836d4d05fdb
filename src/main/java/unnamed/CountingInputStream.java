/*
 * Wraps an InputStream and counts the bytes it hands out through each read and skip method. End of
 * stream (-1) and zero-length results add nothing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream {
    private final InputStream m_stream;
    /**
     * Int counter: it grows only through advanceCount and is never reset here.
     */
    protected int m_count;

    public CountingInputStream(InputStream stream) {
        m_stream = stream;
    }

    public int read() throws IOException {
        int result = this.m_stream.read();
        if (result != -1) {
            this.advanceCount(1);
        }
        return result;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int bytesRead = this.m_stream.read(buffer, offset, length);
        if (bytesRead > 0) {
            this.advanceCount(bytesRead);
        }
        return bytesRead;
    }

    public int read(byte[] buffer) throws IOException {
        int bytesRead = this.m_stream.read(buffer);
        if (bytesRead > 0) {
            this.advanceCount(bytesRead);
        }
        return bytesRead;
    }

    public long skip(long n) throws IOException {
        long skipped = this.m_stream.skip(n);
        if (skipped > 0L) {
            // The skipped count is narrowed to int before it is added.
            this.advanceCount((int)skipped);
        }
        return skipped;
    }

    public void close() throws IOException {
        this.m_stream.close();
    }

    /**
     * Every read and skip path adds through here, so a subclass can override it to see each
     * increment.
     */
    protected void advanceCount(int n) {
        this.m_count += n;
    }

    public final int getCount() {
        return this.m_count;
    }
}
