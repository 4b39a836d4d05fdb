package unnamed;

/**
 * AES block cipher (FIPS-197), both directions, with a 16, 24 or 32 byte key given as ByteData.
 * Table-driven: the S-boxes and round tables are built once from the field arithmetic. The state
 * is four big-endian column words; decryption uses the equivalent inverse cipher.
 */
public class CipherEngine implements BlockCipher {
    private static final int BLOCK_SIZE = 16;

    private static final int[] SBOX = new int[256];
    private static final int[] INV_SBOX = new int[256];
    /** Round table for column byte 0 of encryption: bytes 2s, s, s, 3s. */
    private static final int[] TE = new int[256];
    /** Round table for column byte 0 of decryption: bytes 14s', 9s', 13s', 11s'. */
    private static final int[] TD = new int[256];

    static {
        // exp/log tables of GF(2^8) with generator 3
        int[] exp = new int[256];
        int[] log = new int[256];
        int x = 1;
        for (int i = 0; i < 255; i++) {
            exp[i] = x;
            log[x] = i;
            x ^= xtime(x);
        }
        for (int a = 0; a < 256; a++) {
            int inv = a == 0 ? 0 : exp[(255 - log[a]) % 255];
            // affine transform
            int s = inv ^ rotl8(inv, 1) ^ rotl8(inv, 2) ^ rotl8(inv, 3) ^ rotl8(inv, 4) ^ 0x63;
            SBOX[a] = s;
            INV_SBOX[s] = a;
        }
        for (int a = 0; a < 256; a++) {
            int s = SBOX[a];
            int s2 = xtime(s);
            TE[a] = (s2 << 24) | (s << 16) | (s << 8) | (s2 ^ s);
            int si = INV_SBOX[a];
            TD[a] = (mul(si, 14) << 24) | (mul(si, 9) << 16) | (mul(si, 13) << 8) | mul(si, 11);
        }
    }

    private int[] roundKeys;
    private int rounds;
    private boolean forEncryption;

    private static int xtime(int b) {
        b <<= 1;
        return (b & 0x100) != 0 ? (b ^ 0x11B) : b;
    }

    private static int mul(int a, int b) {
        int r = 0;
        while (b != 0) {
            if ((b & 1) != 0) {
                r ^= a;
            }
            a = xtime(a);
            b >>>= 1;
        }
        return r;
    }

    private static int rotl8(int b, int n) {
        return ((b << n) | (b >>> (8 - n))) & 0xFF;
    }

    private static int ror(int w, int n) {
        return (w >>> n) | (w << (32 - n));
    }

    private static int subWord(int w) {
        return (SBOX[w >>> 24] << 24) | (SBOX[(w >>> 16) & 0xFF] << 16) | (SBOX[(w >>> 8) & 0xFF] << 8)
                | SBOX[w & 0xFF];
    }

    /**
     * InvMixColumns of one word: TD holds InvSubBytes as well, so the bytes go through SBOX first.
     */
    private static int invMixColumn(int w) {
        return TD[SBOX[w >>> 24]] ^ ror(TD[SBOX[(w >>> 16) & 0xFF]], 8) ^ ror(TD[SBOX[(w >>> 8) & 0xFF]], 16)
                ^ ror(TD[SBOX[w & 0xFF]], 24);
    }

    public void init(boolean forEncryption, CipherParams params) {
        if (!(params instanceof ByteData)) {
            throw new IllegalArgumentException("invalid parameter passed to AES init");
        }
        byte[] key = ((ByteData) params).getData();
        int nk = key.length / 4;
        if ((nk != 4 && nk != 6 && nk != 8) || key.length % 4 != 0) {
            throw new IllegalArgumentException("Key length not 128/192/256 bits.");
        }
        this.forEncryption = forEncryption;
        this.rounds = nk + 6;
        int total = 4 * (rounds + 1);
        int[] w = new int[total];
        for (int i = 0; i < nk; i++) {
            w[i] = ((key[4 * i] & 0xFF) << 24) | ((key[4 * i + 1] & 0xFF) << 16)
                    | ((key[4 * i + 2] & 0xFF) << 8) | (key[4 * i + 3] & 0xFF);
        }
        int rcon = 1;
        for (int i = nk; i < total; i++) {
            int temp = w[i - 1];
            if (i % nk == 0) {
                temp = subWord((temp << 8) | (temp >>> 24)) ^ (rcon << 24);
                rcon = xtime(rcon);
            } else if (nk > 6 && i % nk == 4) {
                temp = subWord(temp);
            }
            w[i] = w[i - nk] ^ temp;
        }
        if (forEncryption) {
            roundKeys = w;
        } else {
            // Round keys in reverse order, the inner ones passed through InvMixColumns.
            int[] d = new int[total];
            for (int r = 0; r <= rounds; r++) {
                for (int c = 0; c < 4; c++) {
                    int k = w[4 * (rounds - r) + c];
                    d[4 * r + c] = (r == 0 || r == rounds) ? k : invMixColumn(k);
                }
            }
            roundKeys = d;
        }
    }

    public String getName() {
        return "AES";
    }

    public int getBlockSize() {
        return BLOCK_SIZE;
    }

    public int process(byte[] in, int inOff, byte[] out, int outOff) {
        if (roundKeys == null) {
            throw new IllegalStateException("AES engine not initialised");
        }
        if (inOff + BLOCK_SIZE > in.length) {
            throw new NamedRecord("input buffer too short");
        }
        if (outOff + BLOCK_SIZE > out.length) {
            throw new NamedRecord("output buffer too short");
        }
        int c0 = readWord(in, inOff);
        int c1 = readWord(in, inOff + 4);
        int c2 = readWord(in, inOff + 8);
        int c3 = readWord(in, inOff + 12);
        int[] k = roundKeys;
        c0 ^= k[0];
        c1 ^= k[1];
        c2 ^= k[2];
        c3 ^= k[3];
        int t0, t1, t2, t3;
        int r;
        if (forEncryption) {
            for (r = 1; r < rounds; r++) {
                t0 = TE[c0 >>> 24] ^ ror(TE[(c1 >>> 16) & 0xFF], 8) ^ ror(TE[(c2 >>> 8) & 0xFF], 16) ^ ror(TE[c3 & 0xFF], 24) ^ k[4 * r];
                t1 = TE[c1 >>> 24] ^ ror(TE[(c2 >>> 16) & 0xFF], 8) ^ ror(TE[(c3 >>> 8) & 0xFF], 16) ^ ror(TE[c0 & 0xFF], 24) ^ k[4 * r + 1];
                t2 = TE[c2 >>> 24] ^ ror(TE[(c3 >>> 16) & 0xFF], 8) ^ ror(TE[(c0 >>> 8) & 0xFF], 16) ^ ror(TE[c1 & 0xFF], 24) ^ k[4 * r + 2];
                t3 = TE[c3 >>> 24] ^ ror(TE[(c0 >>> 16) & 0xFF], 8) ^ ror(TE[(c1 >>> 8) & 0xFF], 16) ^ ror(TE[c2 & 0xFF], 24) ^ k[4 * r + 3];
                c0 = t0;
                c1 = t1;
                c2 = t2;
                c3 = t3;
            }
            // last round: SubBytes and ShiftRows only
            t0 = (SBOX[c0 >>> 24] << 24) | (SBOX[(c1 >>> 16) & 0xFF] << 16) | (SBOX[(c2 >>> 8) & 0xFF] << 8) | SBOX[c3 & 0xFF];
            t1 = (SBOX[c1 >>> 24] << 24) | (SBOX[(c2 >>> 16) & 0xFF] << 16) | (SBOX[(c3 >>> 8) & 0xFF] << 8) | SBOX[c0 & 0xFF];
            t2 = (SBOX[c2 >>> 24] << 24) | (SBOX[(c3 >>> 16) & 0xFF] << 16) | (SBOX[(c0 >>> 8) & 0xFF] << 8) | SBOX[c1 & 0xFF];
            t3 = (SBOX[c3 >>> 24] << 24) | (SBOX[(c0 >>> 16) & 0xFF] << 16) | (SBOX[(c1 >>> 8) & 0xFF] << 8) | SBOX[c2 & 0xFF];
        } else {
            for (r = 1; r < rounds; r++) {
                t0 = TD[c0 >>> 24] ^ ror(TD[(c3 >>> 16) & 0xFF], 8) ^ ror(TD[(c2 >>> 8) & 0xFF], 16) ^ ror(TD[c1 & 0xFF], 24) ^ k[4 * r];
                t1 = TD[c1 >>> 24] ^ ror(TD[(c0 >>> 16) & 0xFF], 8) ^ ror(TD[(c3 >>> 8) & 0xFF], 16) ^ ror(TD[c2 & 0xFF], 24) ^ k[4 * r + 1];
                t2 = TD[c2 >>> 24] ^ ror(TD[(c1 >>> 16) & 0xFF], 8) ^ ror(TD[(c0 >>> 8) & 0xFF], 16) ^ ror(TD[c3 & 0xFF], 24) ^ k[4 * r + 2];
                t3 = TD[c3 >>> 24] ^ ror(TD[(c2 >>> 16) & 0xFF], 8) ^ ror(TD[(c1 >>> 8) & 0xFF], 16) ^ ror(TD[c0 & 0xFF], 24) ^ k[4 * r + 3];
                c0 = t0;
                c1 = t1;
                c2 = t2;
                c3 = t3;
            }
            // last round: InvSubBytes and InvShiftRows only
            t0 = (INV_SBOX[c0 >>> 24] << 24) | (INV_SBOX[(c3 >>> 16) & 0xFF] << 16) | (INV_SBOX[(c2 >>> 8) & 0xFF] << 8) | INV_SBOX[c1 & 0xFF];
            t1 = (INV_SBOX[c1 >>> 24] << 24) | (INV_SBOX[(c0 >>> 16) & 0xFF] << 16) | (INV_SBOX[(c3 >>> 8) & 0xFF] << 8) | INV_SBOX[c2 & 0xFF];
            t2 = (INV_SBOX[c2 >>> 24] << 24) | (INV_SBOX[(c1 >>> 16) & 0xFF] << 16) | (INV_SBOX[(c0 >>> 8) & 0xFF] << 8) | INV_SBOX[c3 & 0xFF];
            t3 = (INV_SBOX[c3 >>> 24] << 24) | (INV_SBOX[(c2 >>> 16) & 0xFF] << 16) | (INV_SBOX[(c1 >>> 8) & 0xFF] << 8) | INV_SBOX[c0 & 0xFF];
        }
        int last = 4 * rounds;
        writeWord(t0 ^ k[last], out, outOff);
        writeWord(t1 ^ k[last + 1], out, outOff + 4);
        writeWord(t2 ^ k[last + 2], out, outOff + 8);
        writeWord(t3 ^ k[last + 3], out, outOff + 12);
        return BLOCK_SIZE;
    }

    /**
     * AES keeps no state between blocks, so there is nothing to reset.
     */
    public void reset() {
    }

    private static int readWord(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static void writeWord(int w, byte[] b, int off) {
        b[off] = (byte) (w >>> 24);
        b[off + 1] = (byte) (w >>> 16);
        b[off + 2] = (byte) (w >>> 8);
        b[off + 3] = (byte) w;
    }
}
