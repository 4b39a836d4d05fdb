/*
 * Holds a private copy of len bytes taken from start of the given array; getData returns that
 * internal copy itself.
 */
package unnamed;

public class ByteData implements CipherParams {
    private byte[] data;
    
    public ByteData(final byte[] data) {
        this(data, 0, data.length);
    }
    
    public ByteData(final byte[] data, final int start, final int len) {
        this.data = new byte[len];
        System.arraycopy(data, start, this.data, 0, len);
    }
    
    public byte[] getData() {
        return data;
    }
}
