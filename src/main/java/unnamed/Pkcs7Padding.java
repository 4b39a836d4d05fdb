package unnamed;

/**
 * PKCS #7 padding
 *
 * Each added byte contains the same value, that represents
 * the amount of padding added.
 */
public class Pkcs7Padding implements ByteChannel {
    public void accept(KeyedRandom rand) {
    } // no need for random data

    public int readChunk(byte[] transform, int max) {
        // Pad value is the number of bytes left after max. Example: 16-byte block, max 11 gives 5
        // bytes of 0x05. A full block gives 0 here, so callers must start a new block for that
        // case.
        byte pad= (byte)(transform.length-max);
        for ( ; max<transform.length; ++max)
            transform[max]= pad;
        return pad;
    }

    public int readAll(byte[] block) throws TextException {
        // Reads the last byte as unsigned so that values up to 255 stay positive.
        int pad= (int)block[block.length-1] & 0xff;

        // pad block can't be more than the entire block
        if (pad>block.length)
            throw new TextException("pad block corrupted");

        // Verify the pad block
        for (int j= 1; j<=pad; ++j)
            if (block[block.length-j]!=pad)
                throw new TextException("pad block corrupted");

        return pad;
    }
}
