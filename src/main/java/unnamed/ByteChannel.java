/*
 * Declares a source that accepts a KeyedRandom and reads bytes into caller-supplied buffers.
 */
package unnamed;

public interface ByteChannel {
    void accept(KeyedRandom key);
    int readChunk(byte[] buf, int len);
    int readAll(byte[] buf) throws TextException;
}
