package unnamed;

/**
 * A cipher that works on one whole block at a time, such as RSA, possibly with padding around it.
 */
public interface BlockCipher2 {
    void init(boolean forEncryption, CipherParams params);

    /**
     * Largest input block processBlock accepts.
     */
    int getInputBlockSize();

    /**
     * Largest output block processBlock returns.
     */
    int getOutputBlockSize();

    byte[] processBlock(byte[] in, int inOff, int len) throws TextException;
}
