package unnamed;

/**
 * Cipher feedback mode over a wrapped block cipher; processes blockSize bytes per call, which may
 * be less than the wrapped cipher's block.
 */
public class CfbBlockCipher implements BlockCipher 
{
    private byte[]  IV;
    private byte[]  cfbV;
    private byte[]  cfbOutV;

    private int blockSize;
    private BlockCipher cipher = null;
    private boolean encrypting;

    /**
     * basic constructor.
     *
     * @param cipher the block cipher to be used as the basis of the
     * feedback mode.
     * @param blockSize the block size in bits (note: a multiple of 8)
     */
    public CfbBlockCipher(
        BlockCipher cipher,
        int         blockSize)
    {
        this.cipher = cipher;
        // Stored in bytes, so a 64-bit segment gives 8; a size that is not a multiple of 8 is
        // truncated.
        this.blockSize = blockSize / 8;

        // The IV and both feedback registers are always the full block of the wrapped cipher, not
        // the segment size.
        this.IV = new byte[cipher.getBlockSize()];
        this.cfbV = new byte[cipher.getBlockSize()];
        this.cfbOutV = new byte[cipher.getBlockSize()];
    }

    /**
     * Initialise the cipher and, possibly, the initialisation vector (IV).
     * An IV which is too short is padded with leading zeros.
     *
     * @param encrypting if true the cipher is initialised for
     *  encryption, if false for decryption.
     * @param params the key and other data required by the cipher.
     */
    public void init(
        boolean             encrypting,
        CipherParams params) 
    {
        this.encrypting = encrypting;
        if (params instanceof ByteSlice) {
            ByteSlice p = (ByteSlice)params;
            byte[] v = p.getData();
            // A short IV is right-aligned and zero-filled on the left, e.g. a 6-byte IV in a
            // 16-byte block lands at offsets 10 to 15.
            if (v.length < IV.length) {
                System.arraycopy(v, 0, IV, IV.length - v.length, v.length);
                
                for (int i = 0; i < IV.length - v.length; i++) {
                    IV[i] = 0;
                }
            } else {
                System.arraycopy(v, 0, IV, 0, IV.length);
            }
            
            // The feedback register must be reloaded from the new IV before any block is
            // processed.
            reset();

            // The wrapped cipher is always set up to encrypt, because CFB decrypts by encrypting
            // the feedback register.
            cipher.init(true, p.getSource());
        } else {
            reset();
            // Without a ByteSlice the previous IV is kept and reset reloads it.
            cipher.init(true, params);
        }
    }

    /**
     * return the name of the algorithm we are wrapping.
     *
     * @return the name of the algorithm we are wrapping.
     */
    public String getName() 
    {
        return cipher.getName() + "/CFB" + (blockSize * 8);
    }

    /**
     * return the block size we are operating at, in bytes.
     *
     * @return the block size we are operating at, in bytes.
     */
    public int getBlockSize() 
    {
        return blockSize;
    }

    /**
     * process one block of input from the array in and write it to
     * the out array.
     *
     * @param in the array containing the input data.
     * @param inOff offset into the in array the data starts at.
     * @param out the array the output data will be copied into.
     * @param outOff the offset into the out array the output will start at.
     * @exception NamedRecord if there isn't enough data in in or room in out.
     * @return the number of bytes processed and produced.
     */
    public int process(
        byte[]  in,
        int     inOff,
        byte[]  out,
        int     outOff) 
    {

        return (encrypting) ? encryptBlock(in, inOff, out, outOff) : decryptBlock(in, inOff, out, outOff);
    }

  /**
   * Process one block of input from the array in and write it to the out
   * array using cipher feedback mode.
   *
   * @param in the array containing the input data.
   * @param inOff offset into the in array the data starts at.
   * @param out the array the output data will be copied into.
   * @param outOff the offset into the out array the output will start at.
   * @exception NamedRecord if there isn't enough data in in or room in out.
   */
    public int encryptBlock(
        byte[]  in,
        int     inOff,
        byte[]  out,
        int     outOff) 
    {

        // Both bounds checks run before any state changes, so a failing call leaves the feedback
        // register untouched.
        if (inOff + blockSize > in.length) {
            throw new NamedRecord("input buffer too short");
        }

        if (outOff + blockSize > out.length) {
            throw new NamedRecord("output buffer too short");
        }

        cipher.process(cfbV, 0, cfbOutV, 0);

        //
        // XOR the cfbOutV with the plaintext producing the ciphertext
        //
        for (int i = 0;i < blockSize;i++) {
            out[outOff+i] = (byte)(cfbOutV[i] ^ in[inOff+i]);
        }

        //
        // change over the input block.
        //
        System.arraycopy(cfbV, blockSize, cfbV, 0, cfbV.length - blockSize);
        System.arraycopy(out, outOff, cfbV, cfbV.length - blockSize, blockSize);

        return blockSize;
    }

  /**
   * Process one block of input from the array in and write it to the out
   * array using cipher feedback mode.
   *
   * @param in the array containing the input data.
   * @param inOff offset into the in array the data starts at.
   * @param out the array the output data will be copied into.
   * @param outOff the offset into the out array the output will start at.
   * @exception NamedRecord if there isn't enough data in in or room in out.
   */
    public int decryptBlock(
        byte[]  in,
        int     inOff,
        byte[]  out,
        int     outOff) 
    {

        if (inOff + blockSize > in.length) {
            throw new NamedRecord("input buffer too short");
        }

        if (outOff + blockSize > out.length) {
            throw new NamedRecord("output buffer too short");
        }

        cipher.process(cfbV, 0, cfbOutV, 0);

        //
        // change over the input block.
        //
        System.arraycopy(cfbV, blockSize, cfbV, 0, cfbV.length - blockSize);
        System.arraycopy(in, inOff, cfbV, cfbV.length - blockSize, blockSize);

        //
        // XOR the cfbOutV with the ciphertext producing the plaintext
        //
        for (int i = 0;i < blockSize;i++) {
            out[outOff+i] = (byte)(cfbOutV[i] ^ in[inOff+i]);
        }

        return blockSize;
    }

    /**
     * reset the chaining vector back to the IV and reset the underlying
     * cipher.
     */
    public void reset() 
    {
        // Only IV.length bytes are copied; that always equals cfbV.length, so the whole register
        // is restored.
        System.arraycopy(IV, 0, cfbV, 0, IV.length);

        cipher.reset();
    }
}
