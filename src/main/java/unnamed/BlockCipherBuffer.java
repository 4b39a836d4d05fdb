/*
 * Splits input into cipher-sized blocks for the engine and lets a ByteChannel pad the final block
 * on encryption and strip padding on decryption. init must run first, because it resets the buffer
 * and gives the channel its random source. processBytes always keeps a completely filled last
 * block buffered so that doFinal can pad or unpad it. doFinal resets the state whether it succeeds
 * or fails.
 */
package unnamed;

public class BlockCipherBuffer extends BlockCodec {

    /**
     * On encryption the channel fills the buffer from bufOff onward; on decryption it returns how
     * many trailing bytes to drop.
     */
    ByteChannel cipher;

    public BlockCipherBuffer(BlockCipher c, ByteChannel p) {
        this.engine = c;
        this.cipher = p;
        this.buffer = new byte[c.getBlockSize()];
        this.bufOff = 0;
    }

    public BlockCipherBuffer(BlockCipher basicBlockCipher) {
        this(basicBlockCipher, new Pkcs7Padding());
    }

    public void init(boolean forEncryption, CipherParams params) {
        this.forEncryption = forEncryption;
        reset();
        // WrappedParams supplies a random source for the padding as well as the engine's
        // parameters; plain parameters give the padding null.
        if (params instanceof WrappedParams) {
            WrappedParams p = (WrappedParams) params;
            this.cipher.accept(p.getCipherParams());
            this.engine.init(forEncryption, p.getWrapped());
        } else {
            this.cipher.accept((KeyedRandom) null);
            this.engine.init(forEncryption, params);
        }
    }

    public int getOutputSize(int len) {
        // With 16-byte blocks, bufOff 5 and len 11 give a total of 16, so encryption needs 32 (a
        // whole padding block) and decryption needs 16; len 10 gives 16 either way.
        int total = len + this.bufOff;
        int leftOver = total % this.buffer.length;
        if (leftOver == 0) {
            return this.forEncryption ? total + this.buffer.length : total;
        } else {
            return (total - leftOver) + this.buffer.length;
        }
    }

    public int getUpdateOutputSize(int len) {
        int total = len + this.bufOff;
        int leftOver = total % this.buffer.length;
        // For example, a total of 16 gives 0 and a total of 45 gives 32, because the last full
        // block stays buffered.
        return leftOver == 0 ? total - this.buffer.length : total - leftOver;
    }

    public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) {
        if (len < 0) {
            throw new IllegalArgumentException("Can't have a negative input length!");
        }
        int blockSize = getBlockSize();
        int length = getUpdateOutputSize(len);
        if (length > 0 && outOff + length > out.length) {
            throw new NamedRecord("output buffer too short");
        }
        int resultLen = 0;
        int gapLen = this.buffer.length - this.bufOff;
        // Example with 16-byte blocks, bufOff 5 and len 40: 11 bytes complete the buffer, one more
        // block is taken straight from the input, 32 bytes are written and 13 stay buffered.
        if (len > gapLen) {
            System.arraycopy(in, inOff, this.buffer, this.bufOff, gapLen);
            resultLen = 0 + this.engine.process(this.buffer, 0, out, outOff);
            this.bufOff = 0;
            len -= gapLen;
            inOff += gapLen;
            while (len > this.buffer.length) {
                resultLen += this.engine.process(in, inOff, out, outOff + resultLen);
                len -= blockSize;
                inOff += blockSize;
            }
        }
        System.arraycopy(in, inOff, this.buffer, this.bufOff, len);
        this.bufOff += len;
        return resultLen;
    }

    public int doFinal(byte[] out, int outOff) throws TextException {
        int blockSize = this.engine.getBlockSize();
        int resultLen;
        if (this.forEncryption) {
            resultLen = 0;
            if (this.bufOff == blockSize) {
                // A full buffer is encrypted first, so the padding then fills a whole extra block.
                if (outOff + (2 * blockSize) > out.length) {
                    reset();
                    throw new NamedRecord("output buffer too short");
                }
                resultLen = 0 + this.engine.process(this.buffer, 0, out, outOff);
                this.bufOff = 0;
            }
            this.cipher.readChunk(this.buffer, this.bufOff);
            resultLen += this.engine.process(this.buffer, 0, out, outOff + resultLen);
            reset();
        } else if (this.bufOff != blockSize) {
            reset();
            throw new NamedRecord("last block incomplete in decryption");
        } else {
            resultLen = this.engine.process(this.buffer, 0, this.buffer, 0);
            this.bufOff = 0;
            try {
                resultLen -= this.cipher.readAll(this.buffer);
                System.arraycopy(this.buffer, 0, out, outOff, resultLen);
            } finally {
                reset();
            }
        }
        return resultLen;
    }
}
