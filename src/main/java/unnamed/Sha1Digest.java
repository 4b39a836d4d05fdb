/*
 * Computes a SHA-1 digest from 32-bit big-endian words passed to processBlock; every 16 words are
 * compressed by finishBlock into the chaining values h0..h4. processLength stores the given 64-bit
 * length in words 14 and 15. doFinalInto runs the base class finish, writes the 20-byte result and
 * resets the state for reuse.
 */
package unnamed;

public class Sha1Digest extends BlockDigest {
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    /**
     * Holds 16 message words per block; finishBlock expands them in place to the 80-entry
     * schedule.
     */
    private int[] words = new int[80];
    private int wordCount;

    public Sha1Digest() {
        reset();
    }

    public int getDigestLength() {
        return 20;
    }

    protected void processBlock(final byte[] data, final int at) {
        // Packs the four bytes at at into one big-endian word; the sixteenth word triggers
        // compression.
        this.words[this.wordCount++] = ((data[at] & 255) << 24) | ((data[at + 1] & 255) << 16) | ((data[at + 2] & 255) << 8) | (data[at + 3] & 255);
        if (this.wordCount == 16) {
            finishBlock();
        }
    }

    private void writeInt(final int value, final byte[] data, final int at) {
        data[at] = (byte) (value >>> 24);
        data[at + 1] = (byte) (value >>> 16);
        data[at + 2] = (byte) (value >>> 8);
        data[at + 3] = (byte) value;
    }

    protected void processLength(final long byteLength) {
        // Words 14 and 15 hold the length, so when more than 14 words are filled the block is
        // compressed first and the length goes into a fresh zeroed block.
        if (wordCount > 14) {
            finishBlock();
        }

        this.words[14] = (int) (byteLength >>> 32);
        this.words[15] = (int) (byteLength & 0xffffffff);
    }

    public int doFinalInto(final byte[] target, final int at) {
        finish();
        // Output is h0..h4 big-endian, so target needs 20 bytes from at.
        writeInt(h0, target, at);
        writeInt(h1, target, at + 4);
        writeInt(h2, target, at + 8);
        writeInt(h3, target, at + 12);
        writeInt(h4, target, at + 16);
        reset();
        return 20;
    }

    public void reset() {
        super.reset();
        // Loads the standard SHA-1 initial state and clears the word buffer and count.
        h0 = 1732584193;
        h1 = -271733879;
        h2 = -1732584194;
        h3 = 271733878;
        h4 = -1009589776;
        this.wordCount = 0;
        for (int i = 0; i != this.words.length; i++) {
            this.words[i] = 0;
        }
    }

    private int choose(final int a, final int b, final int c) {
        return (a & b) | (~a & c);
    }

    private int parity(final int a, final int b, final int c) {
        return a ^ b ^ c;
    }

    private int majority(final int a, final int b, final int c) {
        return (a & b) | (a & c) | (b & c);
    }

    /**
     * Valid for shifts 1..31; the code uses 1, 5 and 30.
     */
    private int rotateLeft(final int value, final int s) {
        return (value << s) | (value >>> (32 - s));
    }

    protected void finishBlock() {
        int i;

        // expand the 16 input words to 80
        for (i = 16; i <= 79; ++i) {
            this.words[i] = rotateLeft(this.words[i - 3] ^ this.words[i - 8] ^ this.words[i - 14] ^ this.words[i - 16], 1);
        }

        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;

        // Four rounds of 20 steps each use their own boolean function and additive constant,
        // shifting a..e after every step.
        for (i = 0; i <= 19; i++) {
            final int t = rotateLeft(a, 5) + choose(b, c, d) + e + this.words[i] + 1518500249;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        for (i = 20; i <= 39; i++) {
            final int t = rotateLeft(a, 5) + parity(b, c, d) + e + this.words[i] + 1859775393;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        for (i = 40; i <= 59; i++) {
            final int t = rotateLeft(a, 5) + majority(b, c, d) + e + this.words[i] - 1894007588;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        for (i = 60; i <= 79; i++) {
            final int t = rotateLeft(a, 5) + parity(b, c, d) + e + this.words[i] - 899497514;
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = t;
        }

        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;

        // Clearing the buffer lets a partly filled final block, including the length block, rely
        // on zeros in words it never writes.
        this.wordCount = 0;

        for (i = 0; i != this.words.length; i++) {
            this.words[i] = 0;
        }
    }
}
