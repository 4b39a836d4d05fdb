package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encrypts one packet body through a block codec set up for encryption and writes the ciphertext,
 * padding included, with no length prefix. An empty body still gives one padding block.
 */
public class CompressedWriter {
    private final BlockCodec codec;

    public CompressedWriter(BlockCodec codec) {
        this.codec = codec;
    }

    public void writeCompressed(byte[] buf, int off, int len, OutputStream out) throws IOException {
        byte[] tmp = new byte[codec.getOutputSize(len)];
        int n = codec.processBytes(buf, off, len, tmp, 0);
        try {
            n += codec.doFinal(tmp, n);
        } catch (TextException e) {
            throw new IOException(e.getMessage());
        }
        out.write(tmp, 0, n);
    }
}
