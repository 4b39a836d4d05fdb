package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * 20.20 fixed-point arithmetic on longs, with tables loaded from a resource when the class is
 * loaded.
 */
public class FixedMath {
    /** Table read second from /res/tables.bin, interpolated by lookupLog. */
    private static final int[] logTable;
    /** Table read first from /res/tables.bin, indexed by inverseLookup. */
    private static final int[] invTable;

    static {
      // invTable must be read before logTable, matching their order in the file. A read failure
      // stops the class from loading.
      try {
        InputStream is = ResourceLoader.openResource("/res/tables.bin");
        invTable = StreamUtil.readIntArray(is);
        logTable = StreamUtil.readIntArray(is);
        is.close();
      }
      catch (IOException ex) {
        throw new RuntimeException(ex.getMessage());
      }
    }

    /** decimal "1.0" in binary 20.20 */
    private static final int binaryOne = 1 << 20;

    /** decimal "0.5" in binary 20.20 */
    private static final int binaryHalf = (binaryOne >> 1);

    /** Number of fractional bits. */
    private static final int dblMATBIT = 20;

    /** Length of fractional part. */
    private static final int mantissaBits = dblMATBIT;

    /** Base of output system. */
    private static final int radix = 10;

    /** digitTable[i] holds the decimal digits of 2^-(i+1). */
    private static final byte[][] digitTable;

    // Initialize the digits table.
    static {
        // Builds halving digit by digit. Row i holds the i+1 decimal digits of 2^-(i+1), made by
        // halving row i-1. Example: 5, then 25, then 125.
        digitTable = new byte[FixedMath.mantissaBits][];
        for (int i = 0; i < FixedMath.mantissaBits; ++i) {
            int col = i + 1;
            int carry = 0;
            digitTable[i] = new byte[col];
            digitTable[i][i] = 5;
            for (int j = 0; j < i; ++j) {
                int num = 10 * carry;
                num += digitTable[i - 1][j];
                digitTable[i][j] = (byte)(num >> 1);
                carry = (num & 1);
            }
        }
    }
    
    /** Index of the first non-zero decimal digit of 2^-20. */ 
    private static final int digitCount;
    
    // Initialize digitCount.
    static {
        // digitCount becomes the position of the first non-zero digit of 2^-20 (0.00000095…),
        // which is 6.
        int tmpDigitCount= 0;
        for (int i = 0; i < FixedMath.mantissaBits; ++i)
            if (digitTable[FixedMath.mantissaBits - 1][i] != 0) {
                tmpDigitCount= i;
                break;
            }
        digitCount = tmpDigitCount;
    }

    /**
     * Converts a long to an equivalent 20.20 binary representation.
     *
     * @param integer the long input number
     * @return a long containing the input number represented as a 20.20 binary
     */
    public static final long toFixed(long integer) {
        return(integer << FixedMath.mantissaBits);
    }

    /**
     * Converts a 20.20 fixed-point number to an integer representation.
     * This is an arithmetic shift, so negative values round towards negative infinity.
     *
     * @param fixed a long containing a 20.20 binary representation
     * @return the integer part of fixed
     */
    public static final long toInt(long fixed) {
        return(fixed >> FixedMath.mantissaBits);
    }

    /**
     * Multiplies two fixed-point numbers.
     *
     * @param op1 a 20.20 number
     * @param op2 a 20.20 number
     * @return the product of op1 and op2
     */
    public static final long multiply(long op1, long op2) {
        // Works on magnitudes, because the unsigned shifts below need non-negative operands.
        // Long.MIN_VALUE does not negate.
        boolean sign1 = op1 < 0;
        boolean sign2 = op2 < 0;

        // Remember the sign for later...
        boolean negResult = sign1 ^ sign2;

        // Work with only positive numbers...
        if(sign1) op1 = -op1;
        if(sign2) op2 = -op2;

        // Split into upper and lower 32 bits.
        long op1lo = op1 & 0xFFFFFFFFL;
        long op1hi = op1 >>> 32;
        long op2lo = op2 & 0xFFFFFFFFL;
        long op2hi = op2 >>> 32;

        // Partial products; the middle sum carries the high half of loLo.
        long loLo = op1lo * op2lo;
        long mid = op1hi * op2lo + op2hi * op1lo + (loLo >>> 32);

        // Assemble the 128-bit product and drop the low 20 bits.
        long result = op1hi * op2hi + (mid >>> 32) << 44 | (mid << 32 | loLo & 0xFFFFFFFFL) >>> 20;

        // Set the sign of the result.
        if(negResult) result = -result;

        return(result);
    }

    /* Calculates the quotient of numerator/denominator, both 20.20 numbers,
     * and returns a 20.20 number.
     */
    public static long divide(long numerator, long denominator) {
        // Shift directly when the scaled numerator cannot overflow
        if (((numerator < 0 ? -numerator : numerator) & ~0x7FFFFFFFFFFL) == 0) {
            return (numerator << FixedMath.mantissaBits)/denominator;
        }
        boolean numNeg = numerator < 0;
        boolean denNeg = denominator < 0;
        long num = numNeg ? -numerator : numerator;
        long den = denNeg ? -denominator : denominator;
        long result = 0;
        int count = 0;
        // Long division: the integral quotient bits come first, then 20 fractional bits. A zero
        // denominator throws ArithmeticException on the fast path; on the slow path it never
        // finishes.
        if(num > den){
            // shift denominator up until it is greater than the numerator
            // or until it becomes negative (too big)
            do {
                den = den << 1;
                count++;
            }
            while ((num >= den) && (den > 0));
            // shift back down, building the integral part of the result
            do {
                den = den >>> 1;
                if (count == 0)
                    break;
                result = result << 1;
                count--;
                if ((num >= den)) {
                    num = num - den;
                    result = result + 1;
                }
            }
            while (count > 0);
        }
        // produce the fractional bits of the result.
        for (int i = 0; i<mantissaBits; i++) {
            num = num << 1;
            result = result << 1;
            // Overflow is reported as an exception rather than wrapped.
            if (num < 0 || result < 0)
                throw new ArithmeticException("Overflow");
            if ( (num >= den)) {
                num = num - den;
                result = result +  1;
            }
        }
        // Figure out the sign
        if(numNeg != denNeg) result = -result;
        return result;
    }

    /**
     * Calculates the square root of a 20.20 binary number.
     *
     * @param arg a 20.20 binary number
     * @return a 20.20 binary, the square root of arg
     */
    public static long sqrt(final long arg) {
        // sqrt(a*2^20) is sqrt(a)*2^10, so shifting by 10 rescales the result. Rounding in isqrt
        // limits precision to 10 bits.
        return(isqrt(arg) << (FixedMath.mantissaBits/2));
    }

    /**
     * Looks up logTable with linear interpolation; the table spans a period
     * of 6588396 (2*pi in 20.20) in 512 steps.
     *  @param arg is 20.20 binary notation
     *  @return the interpolated table value
     */
    public static int lookupLog(long arg) {
        final int mask = 0x1FF;
        // Index into 512 steps over the period. The remainder n drives linear interpolation, and
        // the next index wraps at 511.
        long scaled = arg * 512;
        long p = scaled / 6588396;
        long n = scaled % 6588396;
        int index = (int) (p & mask);
        int dl = logTable[index];
        return dl + (int) ((logTable[index + 1 & 0x1FF] - dl) * n / 6588396);
    }

   public static int compareRatio(long pom, long pLon) {
        int diff = 0;
        if (pLon > 0) {
            // Adds quadrant offsets of 1647099, 3294198 and 4941297, which are pi/2, pi and 3pi/2
            // in 20.20, to the table result. Both zero gives 0.
            diff = 1647099 - inverseLookup(divide(pom, pLon));
        }
        else if (pLon < 0) {
            diff = 4941297 - inverseLookup(divide(pom, pLon));
        }
        else if (pom >= 0)
            diff = 0;
        else diff = 3294198;
        return diff;
    }

    /**
     * lookupLog shifted by 1647099 (pi/2 in 20.20).
     * @param arg is 20.20 binary notation
     */
    public static int logScaled(long arg) {
        return lookupLog(arg + 1647099L);
    }

    /**
     * Looks up invTable for |arg| &lt;= 1; larger values are reduced via
     * 1647099 - inverseLookup(1/arg). The sign of arg is carried over.
     * @param arg any 20.20
     */
    public static int inverseLookup(long arg) {
        boolean neg = arg < 0;
        if (neg) arg = -arg;
        int res;
        if(arg > binaryOne){
            // 2^40 divided by a 20.20 value gives its reciprocal in 20.20.
            res = 1647099 - inverseLookup(1099511627776L / arg);
        }
        else {
            // Maps [0,1] onto 512 entries; exactly 1.0 gives j 512, which uses the constant.
            int j = (int) (arg * 512 >> mantissaBits);
            if(j > 511) res = 823549;
            else res = invTable[j];
        }
        if(neg) res = -res;
        return res;
    }

    /** Rounds a 20.20 number to the nearest integral value. */
    public static long round(long arg) {
        return truncate(arg + binaryHalf);
    }

    /** 
     * Rounds a 20.20 number down to an integral value (towards negative infinity).
     * @param arg is 20.20 binary notation
     */
    public static long truncate(long arg){
        // Negative values with a fraction move down by one. Example: -1.5 gives -2.0.
        if (arg < 0) {
            long abs = -arg;
            if ((abs & 0xFFFFFL) != 0)
                return -((abs & ~0xFFFFFL) + binaryOne);
            return -abs;
        }
        if ((arg & 0xFFFFFL) != 0)
            return arg & ~0xFFFFFL;
        return arg;
    }

    /**
     * Calculates the integer square root of x, rounded to the nearest integer.
     *
     * @param x a non-negative number
     * @return the square root of x
     * @throws ArithmeticException if x is negative
     */
    public static long isqrt(long x) {
        long root = 0;
        if (x < 0) throw new ArithmeticException();
        final long maxShift = 62;
        final long topBit = 0x4000000000000000L;
        for (int shift = 0; shift <= maxShift; shift += 2) {
            long bit = topBit >> shift;
            // Digit-by-digit square root, taking two bits per step from bit 62.
            if (bit + root <= x) {
                x -= bit + root;
                root = root >> 1 | bit;
            }
            else root >>= 1;
        }
        // x now holds the remainder; if it exceeds root, round up.
        if (root < x)
        	root = root + 1; // rounding
        return root;
    }

    public static long square(long op1){ return FixedMath.multiply(op1,op1); }
    
    /** 
     * Converts a 20.20 binary to a decimal string.
     * The fractional part is built from digitTable and truncated to
     * digitCount digits.
     *
     * @param v a 20.20 binary
     * @return a String containing the 20.20 binary represented in a decimal expansion
     **/
    public static String formatDecimal(long v){
        StringBuffer result = new StringBuffer();
        if (v < 0) {
            v = -v;
            result.append('-');
        }
        // The integral part is printed directly; a negative value has been made positive first.
        result.append(v >> mantissaBits);
        long w = v & (binaryOne - 1);
        if (w != 0) {
            result.append('.');
            int[] tw = new int[mantissaBits];
            int carry = 0;
            // Adds the digit columns of each set fraction bit from right to left, carrying in base
            // 10.
            for (int i = mantissaBits - 1; i >= 0; i--) {
                // add the digits of every set bit at this decimal position
                for (int j = mantissaBits - 1; j >= i; j--)
                    if ((w & 1 << (mantissaBits - 1 - j)) != 0)
                        tw[i] += digitTable[j][i];

                tw[i] += carry;
                carry = tw[i] / radix;
                tw[i] %= radix;
            }
            // drop trailing zero digits
            int last = digitCount - 1;
            for (int i = last; i >= 0; i--)
                if (tw[i] != 0) {
                    last = i;
                    break;
                }
            for (int j = 0; j<=last; j++)
                result.append(tw[j]);
        }
        return result.toString();
    }
}
