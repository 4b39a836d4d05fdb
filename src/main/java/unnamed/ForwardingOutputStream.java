/*
 * Output stream that hands each byte, flush and close to a wrapped stream. Array writes are split
 * into single write(int) calls, so a subclass that overrides only write(int) still sees every
 * byte.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class ForwardingOutputStream extends OutputStream {
    protected OutputStream out;
    
    protected ForwardingOutputStream(OutputStream stream) {
        this.out = stream;
    }
     
    public void write(int value) throws IOException {
        this.out.write(value);
    }
    
    public void write(byte[] data) throws IOException {
        this.write(data, 0, data.length);
    }
    
    /**
     * Each byte goes through this.write rather than out.write, which is what lets an override of
     * write(int) intercept array writes.
     */
    public void write(byte[] data, int offset, int length) throws IOException {
        for(int index = 0; index < length; ++index) {
            this.write(data[offset + index]);
        }
    }
    
    public void flush() throws IOException {
        this.out.flush();
    }
    
    public void close() throws IOException {
        this.out.close();
    }
   
}
