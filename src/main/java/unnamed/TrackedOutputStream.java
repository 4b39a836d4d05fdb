/*
 * An output stream that, on close, removes its key from the owning store's writeLocks under the
 * store's lock.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

class TrackedOutputStream extends ForwardingOutputStream {
    private boolean closed;

    private final AbstractFileStore owner;
    private final String key;

    TrackedOutputStream(AbstractFileStore owner, OutputStream out, String key) {
        super(out);
        this.owner = owner;
        this.key = key;
        closed = false;
    }

    public void close()
        throws IOException
    {
        // The removal sits in finally so the key is freed even when closing the wrapped stream
        // throws. The flag makes later closes do nothing.
        if(closed)
            return;
        try {
            super.close();
        } finally {
            synchronized(owner.lock){
                owner.writeLocks.remove(key);
                closed = true;
            }
        }
    }

    public void write(byte buffer[], int offset, int length)
        throws IOException
    {

        // Passes the whole range to the wrapped stream in one call.
        out.write(buffer, offset, length);
    }
}
