package unnamed;

/**
 * Buffers input for a BlockCipher so that any number of bytes can be fed in; only whole blocks go
 * to the engine, and doFinal handles the last one.
 */
public abstract class BlockCodec {
    protected BlockCipher engine;
    protected byte[] buffer;
    protected int bufOff;
    protected boolean forEncryption;

    public int getBlockSize() {
        return engine.getBlockSize();
    }

    /**
     * Clears the buffered bytes and resets the engine.
     */
    public void reset() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        bufOff = 0;
        engine.reset();
    }

    public abstract void init(boolean forEncryption, CipherParams params);

    /**
     * Size of the output of processBytes followed by doFinal for len more input bytes.
     */
    public abstract int getOutputSize(int len);

    /**
     * Size of the output of processBytes alone for len more input bytes.
     */
    public abstract int getUpdateOutputSize(int len);

    public abstract int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff);

    public abstract int doFinal(byte[] out, int outOff) throws TextException;
}
