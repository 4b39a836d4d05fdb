/*
 * A Random whose output comes from a Sha1Digest chain. Key or seed bytes are fed into the digest,
 * and each fillBytes call finalizes it into a block. Whenever more bytes are needed, the call
 * rehashes counter plus block, then feeds one more counter and block back in so the next call
 * starts from new state. nextInt and next assemble integers from these bytes big-endian.
 */
package unnamed;

import java.util.Random;

public class KeyedRandom extends Random
{
    private long            ctr;
    private Sha1Digest      cipher;
    private byte[]          block;
    private byte[]          ibuf;
    private byte[]          lbuf;

    public KeyedRandom()
    {
        // Random's constructor may call setSeed; a zero seed makes that call do nothing while
        // cipher is still unassigned.
        super(0);
        this.ctr        = 1;
        this.cipher     = new Sha1Digest();
        this.block      = new byte[cipher.getDigestLength()];
        this.ibuf       = new byte[4];
        this.lbuf       = new byte[8];
        setSeed(System.currentTimeMillis());
    }
        
    public KeyedRandom(byte[] key)
    {
        super(0);
        this.ctr	= 1;
        this.cipher	= new Sha1Digest();
        this.block	= new byte[cipher.getDigestLength()];
        this.ibuf	= new byte[4];
        this.lbuf	= new byte[8];
        setKey(key);
    }

    public byte[] randomBytes(int size)
    {
        byte[]  buf = new byte[size];

        fillBytes(buf);
        
        return buf;
    }
    
    /**
     * Adds to the digest input rather than replacing it, so earlier keys and seeds stay mixed in.
     */
    public void setKey(byte[] key)
    {
        cipher.update(key, 0, key.length);
    }

    public void fillBytes(byte[] buf)
    {
        int boff    = 0;

        cipher.doFinalInto(block, 0);

        for (int i = 0; i != buf.length; i++)
        {
            // Each refill hashes the 8-byte counter and the previous block; the counter rises once
            // per refill and once more after the loop.
            if (boff == block.length)
            {
                byte[]  ctrBuf = longToBytes(ctr++);

                cipher.update(ctrBuf, 0, ctrBuf.length);
                cipher.update(block, 0, block.length);
                cipher.doFinalInto(block, 0);
                boff = 0;
            }

            buf[i] = block[boff++];
        }

        byte[]  ctrBuf = longToBytes(ctr++);

        cipher.update(ctrBuf, 0, ctrBuf.length);
        cipher.update(block, 0, block.length);
    }
    
    public void setSeed(long seed)
    {
        if (seed != 0)
        {
            setKey(longToBytes(seed));
        }
    }

    public int nextInt()
    {
        fillBytes(ibuf);

        int val = 0;
        for (int i = 0; i < 4; i++)
        {
            val = (val << 8) + (ibuf[i] & 0xff);
        }
        return val;
    }

    protected final int next(int bits)
    {
        // Example: 31 bits needs 4 bytes, and the mask then keeps the low 31 bits.
        int nbytes = (bits + 7) / 8;
        byte bytes[] = new byte[nbytes];
        
        fillBytes(bytes);

        int val = 0;
        for (int i = 0; i < nbytes; i++)
        {
            val = (val << 8) + (bytes[i] & 0xff);
        }
        // The mask is built as a long so that bits 32 keeps all 32 bits.
        val &= (int)((1L << bits) - 1);
        
        return val;
    }

    /**
     * Little-endian into the shared lbuf, so the returned array is overwritten by the next call
     * and must be consumed at once.
     */
    private byte[] longToBytes(long val)
    {
        for (int i = 0; i != 8; i++)
        {
            this.lbuf[i] = (byte)val;
            val >>>= 8;
        }
        
        return this.lbuf;
    }

    private static KeyedRandom sharedInstance = new KeyedRandom();
}
