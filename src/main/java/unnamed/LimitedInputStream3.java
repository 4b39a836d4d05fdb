/*
 * Limits reads from an underlying stream to the bytes between position and limit kept by
 * BoundedInputStream, returning -1 once the limit is reached and throwing EOFException if the
 * stream ends sooner.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

class LimitedInputStream3 extends BoundedInputStream {
    private final DataReader archive;
    private final InputStream stream;
    LimitedInputStream3(final DataReader listener, final int length,
    final int offset, final InputStream cache) {
        super(length, offset);
        this.archive = listener;
        stream = cache;
    }
    
    @Override public int read() throws IOException {
        if (isAtEnd())
        return -1;
        else {
            final int b = super.read();
            if (b == -1) throw new EOFException();
            return b;
        }
    }
    @Override public int read(final byte[] buffer, final int off,
    final int len) throws IOException {
        if ((off | len | (off + len) | (buffer.length - (off + len))) < 0)
             throw new IndexOutOfBoundsException();
        if (isAtEnd()) return -1;
        // Reads at most limit - position bytes, so data past the bound is never consumed.
        final int bytes = stream.read(buffer, off, Math.min(limit - position,
        len));
        if (bytes == -1) throw new EOFException();
        position += bytes;
        return bytes;
    }
    
    @Override public long skip(final long n) throws IOException {
        if (isAtEnd()) {
            return 0;
        }
        // position advances by what was actually skipped, which may be less than requested.
        final long skipped = stream.skip(Math.min(limit - position, n));
        position += skipped;
        return skipped;
    }
}
