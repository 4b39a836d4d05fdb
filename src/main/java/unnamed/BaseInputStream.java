package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base for filtering input streams: every call is passed on to the wrapped stream, so a subclass
 * overrides only what it changes.
 */
public class BaseInputStream extends InputStream {
    protected InputStream in;

    public BaseInputStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }

    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
    }

    public synchronized void reset() throws IOException {
        in.reset();
    }

    public boolean markSupported() {
        return in.markSupported();
    }
}
