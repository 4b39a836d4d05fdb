/*
 * Wraps an input stream so that closing it first reads the stream to its end.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class ClosingDataInputStream extends DataInputStream {
    private boolean closed;

    private final HttpPacketConnection sc;

    ClosingDataInputStream(HttpPacketConnection sc, InputStream in) {
        super(in);
        this.sc = sc;
    }

    public void close()
        throws IOException
    {
        // The flag makes close run only once. If draining throws, closed stays false and a later
        // close tries again.
        if(closed)
            return;
        while(read() != -1) ;
        super.close();
        closed = true;
    }
}
