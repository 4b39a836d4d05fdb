package unnamed;

/**
 * Quantises a direction (x, y) into one of 64 buckets and scales values by entries of two 64-entry
 * tables filled at class load. atanRatio gives a piecewise-linear angle with 8192 units per turn,
 * and angleIndex rounds it to a bucket. mulSin and mulCos multiply by a table entry taken as a
 * fraction of 16384.
 */
public class TrigLookup {
	private static final short[] sinTable = new short[TrigLookup.TABLE_SIZE];
	private static final short[] cosTable = new short[TrigLookup.TABLE_SIZE];
	private static final int TABLE_SIZE = 64;
	private static final int SHIFT = 7;
	private static final int ROUNDING = 8192;
	private static final int BIT_MASK = 63;
	private static final int QUARTER_CIRCLE = 2048;
	private static final int HALF_CIRCLE = 4096;
	private static final int THREE_QUART = 6144;
	private static final int FULL_CIRCLE = 8192;

	static {
		// Entry i comes from FixedMath at the i/64 fraction of the constant span, scaled by 16384
		// and truncated to short.
		for (int i = 0; i < TABLE_SIZE; i++) {
			long angle = 6588396L * i / TABLE_SIZE;
			sinTable[i] = (short) (int) FixedMath.toInt(16384L * FixedMath.lookupLog(angle));
			cosTable[i] = (short) (int) FixedMath.toInt(16384L * FixedMath.logScaled(angle));
		}
	}

	// Piecewise linear angle approximation, FULL_CIRCLE units per turn
	static long atanRatio(int x, int y) {
		// Each octant maps the ratio of the smaller to the larger component linearly onto 1024
		// units; for example, x=1, y=2 gives 512, and x=2, y=1 gives 2048 - 512 = 1536.
		if (y == 0 && x == 0) {
			throw new ArithmeticException();
		}

		if (y >= 0) {
			if (x >= 0) {
				if (y >= x)
					return x * 1024L / y;

				return QUARTER_CIRCLE - y * 1024L / x;
			}

			if (y > -x)
				return FULL_CIRCLE + x * 1024L / y;

			return THREE_QUART - y * 1024L / x;
		}

		if (x > 0) {
			if (-y < x)
				return QUARTER_CIRCLE - y * 1024L / x;

			return HALF_CIRCLE + x * 1024L / y;
		}

		if (y < x)
			return HALF_CIRCLE + x * 1024L / y;

		return THREE_QUART - y * 1024L / x;
	}

	public static int angleIndex(int x, int y) {
		// The arguments are passed swapped. Adding 64 (half of a 128-unit bucket) and shifting
		// right by 7 rounds to the nearest bucket, and the mask wraps 64 to 0; for example, 8150
		// becomes 8214 >> 7 = 64, which wraps to 0.
		return (((int) atanRatio(y, x) + (FULL_CIRCLE / TABLE_SIZE / 2)) >> SHIFT) & BIT_MASK;
	}

	/**
	 * Adding 8192, half of 16384, rounds the shifted product; for example, an entry of 8192 with a
	 * value of 100 gives 827392 >> 14 = 50.
	 */
	public static int mulSin(int index, int value) {
		return (sinTable[index] * value + ROUNDING) >> 14;
	}

	public static int mulCos(int index, int value) {
		return (cosTable[index] * value + ROUNDING) >> 14;
	}
}
