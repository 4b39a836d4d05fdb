/*
 * Holds its own copy of a range of bytes, together with the CipherParams it was taken from.
 */
package unnamed;

public class ByteSlice implements CipherParams {

    private byte data[];
    private CipherParams source;

    public ByteSlice(CipherParams source, byte buffer[]) {
        this(source, buffer, 0, buffer.length);
    }

    /**
     * Copies rather than keeps the caller's array, so later changes to buffer do not reach data. A
     * range outside buffer makes arraycopy throw.
     */
    public ByteSlice(CipherParams source, byte buffer[], int offset, int length) {
        data = new byte[length];
        this.source = source;
        System.arraycopy(buffer, offset, data, 0, length);
    }

    public byte[] getData() {
        return data;
    }

    public CipherParams getSource() {
        return source;
    }
}
