/*
 * Wraps an InputStream and reports each underlying read call to a StreamTask counter. Bulk reads
 * loop until the request is filled or the source ends, in pieces of at most 4096 bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class TrackingInputStream extends InputStream {
    private final InputStream source;
    private final StreamTask tracker;

    public TrackingInputStream(StreamTask tracker, InputStream source) {
        this.tracker = tracker;
        this.source = source;
    }

    public int read() throws IOException {
        int c = source.read();
        // Counted even when the read returns -1.
        StreamTask.incrementCounter(tracker);

        return c;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        int n;
        int total = 0;

        // Example: len 10000 against a source that fills each request reads 4096, 4096 and 1808
        // bytes and counts three times. A len of 0 returns 0 without reading.
        while (len > 0) {
            n = source.read(buf, off, Math.min(4096, len));
            StreamTask.incrementCounter(tracker);

            if (n == -1) { // end of stream
                // Bytes already read are returned first; -1 comes only when none were read.
                return total > 0 ? total : -1;
            }

            total += n;
            off += n;
            len -= n;
        }

        return total;
    }

    public void close() throws IOException {
        source.close();
    }

    public int available() throws IOException {
        return source.available();
    }
}
