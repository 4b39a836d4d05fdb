package unnamed;

/**
 * Immutable signed integer of any size, for the RSA arithmetic (CLDC has no java.math).
 * Sign and magnitude; the magnitude is kept as little-endian base-65536 digits without high zero
 * digits, so every digit product fits in an int and every two-digit value in a long.
 */
public final class BigNumber {
    private static final int SHIFT = 16;
    private static final int BASE = 1 << SHIFT;
    private static final int MASK = BASE - 1;
    private static final int[] NO_DIGITS = new int[0];

    /** -1, 0 or 1. */
    private final int signum;
    /** Little-endian digits, empty for zero. */
    private final int[] mag;

    private BigNumber(int signum, int[] mag) {
        this.mag = trim(mag);
        this.signum = this.mag.length == 0 ? 0 : signum;
    }

    /**
     * Parses text in the given radix, with an optional leading '-' or '+'. Example: ("ff", 16) is
     * 255.
     */
    public BigNumber(String s, int radix) {
        int len = s.length();
        int start = 0;
        int sign = 1;
        if (len > 0 && (s.charAt(0) == '-' || s.charAt(0) == '+')) {
            sign = s.charAt(0) == '-' ? -1 : 1;
            start = 1;
        }
        if (start >= len) {
            throw new NumberFormatException("Zero length BigNumber");
        }
        int[] digits = NO_DIGITS;
        for (int i = start; i < len; i++) {
            int d = Character.digit(s.charAt(i), radix);
            if (d < 0) {
                throw new NumberFormatException("Illegal digit: " + s.charAt(i));
            }
            digits = mulAddSmall(digits, radix, d);
        }
        this.mag = digits;
        this.signum = digits.length == 0 ? 0 : sign;
    }

    /**
     * Reads a big-endian two's complement value; a set top bit makes it negative. Example: {0x00,
     * 0x80} is 128 and {0x80} is -128.
     */
    public BigNumber(byte[] val) {
        if (val.length == 0) {
            throw new NumberFormatException("Zero length BigNumber");
        }
        if (val[0] < 0) {
            // Negate: invert every byte and add one.
            byte[] neg = new byte[val.length];
            int carry = 1;
            for (int i = val.length - 1; i >= 0; i--) {
                int b = (~val[i] & 0xFF) + carry;
                neg[i] = (byte) b;
                carry = b >>> 8;
            }
            int[] digits = trim(fromBytes(neg));
            this.mag = digits;
            this.signum = -1;
        } else {
            int[] digits = trim(fromBytes(val));
            this.mag = digits;
            this.signum = digits.length == 0 ? 0 : 1;
        }
    }

    /**
     * Takes an unsigned big-endian magnitude and a sign of -1, 0 or 1.
     */
    public BigNumber(int signum, byte[] magnitude) {
        if (signum < -1 || signum > 1) {
            throw new NumberFormatException("Invalid signum value");
        }
        int[] digits = trim(fromBytes(magnitude));
        if (signum == 0 && digits.length != 0) {
            throw new NumberFormatException("signum-magnitude mismatch");
        }
        this.mag = digits;
        this.signum = digits.length == 0 ? 0 : signum;
    }

    /**
     * Bits in the shortest two's complement form, without the sign bit. Example: 255 gives 8, -128
     * gives 7.
     */
    public int bitLength() {
        int n = magBitLength(mag);
        if (signum < 0 && isPowerOfTwo(mag)) {
            n--;
        }
        return n;
    }

    public BigNumber add(BigNumber val) {
        if (val.signum == 0) {
            return this;
        }
        if (signum == 0) {
            return val;
        }
        if (val.signum == signum) {
            return new BigNumber(signum, addMag(mag, val.mag));
        }
        int cmp = compareMag(mag, val.mag);
        if (cmp == 0) {
            return new BigNumber(0, NO_DIGITS);
        }
        return cmp > 0 ? new BigNumber(signum, subMag(mag, val.mag))
                : new BigNumber(val.signum, subMag(val.mag, mag));
    }

    public BigNumber subtract(BigNumber val) {
        return add(new BigNumber(-val.signum, val.mag));
    }

    public BigNumber multiply(BigNumber val) {
        if (signum == 0 || val.signum == 0) {
            return new BigNumber(0, NO_DIGITS);
        }
        return new BigNumber(signum * val.signum, mulMag(mag, val.mag));
    }

    /**
     * The remainder in 0..m-1, also for a negative value. Example: -7 mod 5 is 3.
     */
    public BigNumber mod(BigNumber m) {
        if (m.signum <= 0) {
            throw new ArithmeticException("BigNumber: modulus not positive");
        }
        int[] r = remMag(mag, m.mag);
        if (signum < 0 && r.length != 0) {
            r = subMag(m.mag, r);
        }
        return new BigNumber(1, r);
    }

    /**
     * this^exponent mod m, by left-to-right square and multiply; the exponent must not be
     * negative.
     */
    public BigNumber modPow(BigNumber exponent, BigNumber m) {
        if (m.signum <= 0) {
            throw new ArithmeticException("BigNumber: modulus not positive");
        }
        if (exponent.signum < 0) {
            throw new ArithmeticException("BigNumber: negative exponent");
        }
        int[] base = mod(m).mag;
        int[] result = remMag(new int[] {1}, m.mag);
        int bits = magBitLength(exponent.mag);
        for (int i = bits - 1; i >= 0; i--) {
            result = remMag(mulMag(result, result), m.mag);
            if (((exponent.mag[i / SHIFT] >>> (i % SHIFT)) & 1) != 0) {
                result = remMag(mulMag(result, base), m.mag);
            }
        }
        return new BigNumber(1, result);
    }

    /**
     * Big-endian two's complement in the fewest bytes that keep the sign; a positive value whose
     * top bit is set gets a leading 0 byte. Example: 128 gives {0x00, 0x80}.
     */
    public byte[] toByteArray() {
        int len = bitLength() / 8 + 1;
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            int digitIndex = i / 2;
            int d = digitIndex < mag.length ? mag[digitIndex] : 0;
            out[len - 1 - i] = (byte) ((i & 1) == 0 ? d : d >>> 8);
        }
        if (signum < 0) {
            int carry = 1;
            for (int i = len - 1; i >= 0; i--) {
                int b = (~out[i] & 0xFF) + carry;
                out[i] = (byte) b;
                carry = b >>> 8;
            }
        }
        return out;
    }

    // --- magnitude helpers (little-endian base-65536 digits) ---

    private static int[] fromBytes(byte[] b) {
        int[] digits = new int[(b.length + 1) / 2];
        for (int i = 0; i < b.length; i++) {
            int v = b[b.length - 1 - i] & 0xFF;
            digits[i / 2] |= (i & 1) == 0 ? v : v << 8;
        }
        return digits;
    }

    private static int[] trim(int[] a) {
        int n = a.length;
        while (n > 0 && a[n - 1] == 0) {
            n--;
        }
        if (n == a.length) {
            return a;
        }
        int[] r = new int[n];
        System.arraycopy(a, 0, r, 0, n);
        return r;
    }

    private static int bitLength16(int d) {
        int n = 0;
        while (d != 0) {
            n++;
            d >>>= 1;
        }
        return n;
    }

    private static int magBitLength(int[] a) {
        if (a.length == 0) {
            return 0;
        }
        return (a.length - 1) * SHIFT + bitLength16(a[a.length - 1]);
    }

    private static boolean isPowerOfTwo(int[] a) {
        if (a.length == 0) {
            return false;
        }
        for (int i = 0; i < a.length - 1; i++) {
            if (a[i] != 0) {
                return false;
            }
        }
        int top = a[a.length - 1];
        return (top & (top - 1)) == 0;
    }

    private static int compareMag(int[] a, int[] b) {
        if (a.length != b.length) {
            return a.length < b.length ? -1 : 1;
        }
        for (int i = a.length - 1; i >= 0; i--) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return 0;
    }

    private static int[] mulAddSmall(int[] a, int mul, int add) {
        int[] r = new int[a.length + 1];
        long carry = add;
        for (int i = 0; i < a.length; i++) {
            long t = (long) a[i] * mul + carry;
            r[i] = (int) (t & MASK);
            carry = t >>> SHIFT;
        }
        r[a.length] = (int) carry;
        return trim(r);
    }

    private static int[] addMag(int[] a, int[] b) {
        if (a.length < b.length) {
            int[] t = a;
            a = b;
            b = t;
        }
        int[] r = new int[a.length + 1];
        int carry = 0;
        for (int i = 0; i < a.length; i++) {
            int s = a[i] + (i < b.length ? b[i] : 0) + carry;
            r[i] = s & MASK;
            carry = s >>> SHIFT;
        }
        r[a.length] = carry;
        return trim(r);
    }

    /** a - b for a >= b. */
    private static int[] subMag(int[] a, int[] b) {
        int[] r = new int[a.length];
        int borrow = 0;
        for (int i = 0; i < a.length; i++) {
            int s = a[i] - (i < b.length ? b[i] : 0) - borrow;
            if (s < 0) {
                s += BASE;
                borrow = 1;
            } else {
                borrow = 0;
            }
            r[i] = s;
        }
        return trim(r);
    }

    private static int[] mulMag(int[] a, int[] b) {
        if (a.length == 0 || b.length == 0) {
            return NO_DIGITS;
        }
        int[] r = new int[a.length + b.length];
        for (int i = 0; i < a.length; i++) {
            long carry = 0;
            long ai = a[i];
            for (int j = 0; j < b.length; j++) {
                long t = ai * b[j] + r[i + j] + carry;
                r[i + j] = (int) (t & MASK);
                carry = t >>> SHIFT;
            }
            r[i + b.length] = (int) carry;
        }
        return trim(r);
    }

    /**
     * u mod v for a non-zero v, by long division (Knuth, vol. 2, 4.3.1, algorithm D).
     */
    private static int[] remMag(int[] u, int[] v) {
        if (v.length == 0) {
            throw new ArithmeticException("BigNumber divide by zero");
        }
        if (compareMag(u, v) < 0) {
            return u;
        }
        int m = u.length;
        int n = v.length;
        if (n == 1) {
            long d = v[0];
            long r = 0;
            for (int i = m - 1; i >= 0; i--) {
                r = ((r << SHIFT) | u[i]) % d;
            }
            return r == 0 ? NO_DIGITS : new int[] {(int) r};
        }

        // Normalise so that the top digit of the divisor has its high bit set.
        int s = SHIFT - bitLength16(v[n - 1]);
        int[] vn = new int[n];
        for (int i = n - 1; i > 0; i--) {
            vn[i] = ((v[i] << s) | (v[i - 1] >>> (SHIFT - s))) & MASK;
        }
        vn[0] = (v[0] << s) & MASK;
        int[] un = new int[m + 1];
        un[m] = u[m - 1] >>> (SHIFT - s);
        for (int i = m - 1; i > 0; i--) {
            un[i] = ((u[i] << s) | (u[i - 1] >>> (SHIFT - s))) & MASK;
        }
        un[0] = (u[0] << s) & MASK;

        long vTop = vn[n - 1];
        long vNext = vn[n - 2];
        for (int j = m - n; j >= 0; j--) {
            // Estimate the quotient digit from the top two digits, then correct it.
            long num = ((long) un[j + n] << SHIFT) | un[j + n - 1];
            long qhat = num / vTop;
            long rhat = num - qhat * vTop;
            while (qhat >= BASE || qhat * vNext > ((rhat << SHIFT) | un[j + n - 2])) {
                qhat--;
                rhat += vTop;
                if (rhat >= BASE) {
                    break;
                }
            }

            // Multiply and subtract.
            long k = 0;
            long t;
            for (int i = 0; i < n; i++) {
                long p = qhat * vn[i];
                t = un[i + j] - k - (p & MASK);
                un[i + j] = (int) (t & MASK);
                k = (p >>> SHIFT) - (t >> SHIFT);
            }
            t = un[j + n] - k;
            un[j + n] = (int) (t & MASK);

            if (t < 0) {
                // The estimate was one too large: add the divisor back.
                long c = 0;
                for (int i = 0; i < n; i++) {
                    c += (long) un[i + j] + vn[i];
                    un[i + j] = (int) (c & MASK);
                    c >>>= SHIFT;
                }
                un[j + n] = (int) ((un[j + n] + c) & MASK);
            }
        }

        // Undo the normalisation of the remainder.
        int[] r = new int[n];
        for (int i = 0; i < n - 1; i++) {
            r[i] = ((un[i] >>> s) | (un[i + 1] << (SHIFT - s))) & MASK;
        }
        r[n - 1] = un[n - 1] >>> s;
        return trim(r);
    }
}
