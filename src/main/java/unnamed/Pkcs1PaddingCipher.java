/*
 * Wraps a BlockCipher2 with PKCS #1 v1.5 style block padding. Encryption builds a block of type
 * byte, padding, zero separator and data before calling the engine, and decryption reverses this.
 * init must run first, because it sets the direction, the random source and the block type taken
 * from the key parameter's flag.
 */
package unnamed;

public class Pkcs1PaddingCipher implements BlockCipher2 {

    /**
     * The number of bytes reserved for type, padding and separator; when decoding, it is also the
     * lowest index at which data may start.
     */
    private static int minPadding = 10;
    private KeyedRandom random;
    private BlockCipher2 engine;
    private boolean forEncryption;
    private boolean emptyBlockType;

    public Pkcs1PaddingCipher(BlockCipher2 cipher) {
        engine = cipher;
    }

    /**
     * A plain parameter gets a fresh KeyedRandom; the flag on the key parameter picks type 1 or type 2
     * padding.
     */
    public void init(boolean forEncryption, CipherParams param) {
        FlagHolder kParam;
        if (param instanceof WrappedParams) {
            WrappedParams wrapped = (WrappedParams) param;
            this.random = wrapped.getCipherParams();
            kParam = (FlagHolder) wrapped.getWrapped();
        } else {
            this.random = new KeyedRandom();
            kParam = (FlagHolder) param;
        }
        this.engine.init(forEncryption, kParam);
        this.emptyBlockType = kParam.isEnabled();
        this.forEncryption = forEncryption;
    }

    public int getInputBlockSize() {
        int baseBlockSize = this.engine.getInputBlockSize();
        // Encryption accepts ten fewer bytes than the engine block, so a 128-byte engine block
        // takes at most 118 data bytes; inLen must stay within this.
        return this.forEncryption ? baseBlockSize - minPadding : baseBlockSize;
    }

    public int getOutputBlockSize() {
        int baseBlockSize = this.engine.getOutputBlockSize();
        return this.forEncryption ? baseBlockSize : baseBlockSize - minPadding;
    }

    public byte[] processBlock(byte[] in, int inOff, int inLen) throws TextException {
        return this.forEncryption ? encodeBlock(in, inOff, inLen) : decodeBlock(in, inOff, inLen);
    }

    private byte[] encodeBlock(byte[] in, int inOff, int inLen) throws TextException {
        byte[] block = new byte[this.engine.getInputBlockSize()];
        int i;
        if (this.emptyBlockType) {
            block[0] = (byte) 1;
            // With a 16-byte block and 5 data bytes, indices 1 to 9 are padding, index 10 is the
            // zero separator and indices 11 to 15 hold the data.
            for (i = 1; i != block.length - inLen - 1; i++) {
                block[i] = (byte) -1;
            }
        } else {
            this.random.fillBytes(block);
            block[0] = (byte) 2;
            for (i = 1; i != block.length - inLen - 1; i++) {
                // Type 2 padding must contain no zero byte, or decoding would take it as the
                // separator, so any zero is redrawn.
                while (block[i] == (byte) 0) {
                    block[i] = (byte) this.random.nextInt();
                }
            }
        }
        block[block.length - inLen - 1] = (byte) 0;
        System.arraycopy(in, inOff, block, block.length - inLen, inLen);
        return this.engine.processBlock(block, 0, block.length);
    }

    private byte[] decodeBlock(byte[] in, int inOff, int inLen) throws TextException {
        byte[] block = this.engine.processBlock(in, inOff, inLen);
        if (block.length < getOutputBlockSize()) {
            throw new TextException("block truncated");
        }
        if (block[0] != (byte) 1 && block[0] != (byte) 2) {
            throw new TextException("unknown block type");
        }
        int start = 1;
        while (start != block.length && block[start] != (byte) 0) {
            start++;
        }
        start++;
        // The separator must exist and data must follow it; a zero at index 8 gives start 9, which
        // is below 10, so it is rejected.
        if (start >= block.length || start < minPadding) {
            throw new TextException("no data in block");
        }
        byte[] result = new byte[block.length - start];
        System.arraycopy(block, start, result, 0, result.length);
        return result;
    }
}
