/*
 * Applies raw RSA to one block. init stores the key and the direction, and every other method
 * reads them, so it must run first. The block sizes come from the bit length of key.getFirst(),
 * which serves as the modulus. processBlock reads the bytes as a positive number, exponentiates
 * it, then trims or pads the result.
 */
package unnamed;

/**
 * The RsaCipher class implements the RSA algorithm proper, using the
 * Chinese remainder theorem when the key carries the private factors.
 */
public class RsaCipher implements BlockCipher2 {
    private TwoKeyParams key;
    private boolean encrypting;
    private int padBits;

    public void init(boolean forEncryption, CipherParams params) {
        key= (TwoKeyParams)params;
        encrypting= forEncryption;

        // padBits counts the unused high bits of the modulus's top byte; for example, 1021 bits
        // gives 1021 % 8 = 5, so padBits is 3.
        int bits= key.getFirst().bitLength();
        if (bits %8 == 0) 
                padBits=0;
        else
                padBits=8-bits %8;
    }

    public int getInputBlockSize() {
        int bits= key.getFirst().bitLength();
        // Encryption input is one byte shorter than the modulus so that it stays below it; a
        // 1024-bit key takes 127 bytes in and gives 128 out, and decryption does the reverse.
        if (encrypting)
            return (bits+7) /8-1;
        else
            return (bits+7) /8;
    }

    public int getOutputBlockSize() {
        int bits= key.getFirst().bitLength();
        if (encrypting)
            return (bits+7) /8;
        else
            return (bits+7) /8-1;
    }

    public byte[] processBlock(byte[] in, int inOff, int len) {
        // A full-length input is also rejected when the bit masked by 128 >> padBits is set;
        // padBits 0 gives the mask 0x80.
        if (len>getInputBlockSize()+1)
            throw new NamedRecord("input too large for RSA cipher.\n");
        else if (len==getInputBlockSize()+1 && (in[inOff] & ((128>>padBits)))!=0)
            throw new NamedRecord("input too large for RSA cipher.\n");

        byte[] inplusone= in;
        if (inOff != 0 || len != in.length) {
            inplusone= new byte[len];
            System.arraycopy(in, inOff, inplusone, 0, len);
        }

        // Signum 1 makes the bytes read as a non-negative number.
        BigNumber input= new BigNumber(1, inplusone);

        byte[] result;
        if (key instanceof LayoutSet) {
            LayoutSet lk= (LayoutSet)key;

            BigNumber p= lk.getScreenA();
            BigNumber q= lk.getScreenB();
            BigNumber dP= lk.getScreenC();
            BigNumber dQ= lk.getScreenD();
            BigNumber qInv= lk.getScreenE();

            BigNumber m1= input.mod(p).modPow(dP, p);
            BigNumber m2= input.mod(q).modPow(dQ, q);
            // CRT recombination: h = (m1 - m2) * qInv mod p, and the result is m2 + h * q.
            result= m1.subtract(m2).multiply(qInv).mod(p).multiply(q).add(m2).toByteArray();
        } else
            result= input.modPow(key.getSecond(), key.getFirst()).toByteArray();

        // Drop a leading sign byte; when encrypting, left-pad the result
        // to the output block size

        if (encrypting) {
            // toByteArray can prepend a zero sign byte, which is dropped here; a shorter result is
            // left-padded with zeros to the output block size.
            if (result[0]==0 && result.length>getOutputBlockSize()) {
                byte[] tmp= new byte[result.length-1];
                System.arraycopy(result, 1, tmp, 0, tmp.length);
                return tmp;
            } else if (result.length<getOutputBlockSize()) {
                byte[] tmp= new byte[getOutputBlockSize()];
                System.arraycopy(result, 0, tmp, tmp.length-result.length, result.length);
                return tmp;
            }
        } else {
            if (result[0]==0) {
                byte[] tmp= new byte[result.length-1];
                System.arraycopy(result, 1, tmp, 0, tmp.length);
                return tmp;
            }
        }
        return result;
    }
}
