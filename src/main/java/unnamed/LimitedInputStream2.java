/*
 * Caps what can be read from a source stream at a byte count, and on close skips whatever is left
 * up to that count, so the source ends up positioned just past the limit. Any IOException from the
 * source marks this stream closed and disconnects the owner's connection before it is rethrown.
 * After close, every call except close throws an IOException with the message C.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream2 extends InputStream {  
    private int remaining;
    private final InputStream source;
    private final StreamTask owner;    
    private boolean closed;
    
    public LimitedInputStream2(StreamTask stream, int count, InputStream in) { 
        this.owner = stream;
        this.remaining = count;
        this.source = in;
    }
    
    public int available() throws IOException {
        if(this.closed)
        {
            throw new IOException("C");
        }
        
        try {
            // Never reports more bytes than the limit still allows, even if the source has more
            // ready.
            return Math.min(this.remaining, this.source.available());
        } catch ( IOException exception ) {
            this.fail();
            throw exception;
        }
    }

    public int read() throws IOException {
        if ( closed ) {
            throw new IOException("C");
        }
        
        // Once the limit is used up, end of stream is reported without touching the source.
        if(this.remaining == 0)
        {
            return -1;
        }
        
        int result;
        try {
            result = this.source.read();
        } catch ( IOException exception ) {
            this.fail();
            throw exception;
        }
                
        if(result != -1)
        {
            --this.remaining;
        }
        
        return result;
    }

    public int read(byte[] data, int offset, int length) throws IOException {
        if(this.closed)
        {
            throw new IOException("C");
        }
        
        if(this.remaining == 0)
        {
            return -1;
        }
        
        int count;
        try {
            // The request is cut to what remains, so with 10 left a read of 64 asks the source for
            // at most 10. A return of -1 leaves the count unchanged.
            count = this.source.read(data, offset, Math.min(this.remaining, length));
        } catch ( IOException exception ) {
            this.fail();
            throw exception;
        }
        
        if(count > 0)
        {
            this.remaining -= count;
        }
        
        return count;
    }  
    
    public long skip(long amount) throws IOException {
        if(this.closed)
        {
            throw new IOException("C");
        }
        
        long skipped;
        try {
            skipped = this.source.skip(Math.min((long)this.remaining, amount));
        } catch ( IOException exception ) {
            this.fail();
            throw exception;
        }
        
        // The limit shrinks by the bytes actually skipped, which can be fewer than asked.
        this.remaining -= skipped;
        
        return skipped;
    }
       
    /**
     * Only the first close drains; later calls do nothing, because draining a closed stream would
     * throw.
     */
    public void close() throws IOException {
        if(!this.closed)
        {
            this.drain();
        }
        
        this.closed = true;
    }
    
    /**
     * Closing first stops drain from running on a source that has already failed.
     */
    private void fail() {
        this.closed = true;
        StreamTask.getConnection(this.owner).disconnect();
    }
    
    private void drain() throws IOException {
        if(this.closed)
        {
            throw new IOException("C");
        }
        
        // skip can return fewer bytes than asked, so it is repeated. When skip returns 0, a single
        // byte read tells whether the source has ended before the limit.
        while(this.remaining > 0)
        {
            if(this.skip((long)this.remaining) == 0 && this.read() == -1)
            {
                break;
            }
        }
    }   
}
