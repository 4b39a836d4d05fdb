package unnamed;

import java.util.Enumeration;

/**
 * Fixed-size table that keeps the best `capacity` entries by key. Each entry has a priority, a
 * timestamp and two positions. put updates an existing key, fills an empty slot, or replaces the
 * worst entry, and worstIndex is recomputed after every write. The spare row at index capacity
 * holds a candidate so compare can rank it without storing it. mixCurves is a separate
 * piecewise-linear scoring helper.
 */
class SlotTable {
	protected final int capacity;
	protected final String[] keys;
	protected final long[] stamps;
	protected final short[] priorities;
	protected final int[][] positions;
	
	private final long[] breakpointsA = new long[SlotTable.weightsA.length];
	private final long[] breakpointsB = new long[SlotTable.weightsB.length];

	protected int worstIndex = -1;

	private static final long[] weightsA = { 0L, 524288L, 262144L, 524288L,
			0L };
	private static final long[] weightsB = { 0L, 524288L, 262144L, 524288L,
			0L };

	public SlotTable(int capacity) {
		this.capacity = capacity;
		keys = new String[capacity + 1];
		stamps = new long[capacity + 1];
		priorities = new short[capacity + 1];
		positions = new int[capacity][2];
	}

	public void clear() {
		for (int i = 0; i < capacity; i++) {
			keys[i] = null;
			stamps[i] = -1L;
		}
	}

	/**
	 * Negative means a ranks worse: lower priority first, then the older stamp; for example, equal
	 * priorities with stamps 5 and 9 give -4.
	 */
	public long compare(int a, int b) {
		if (priorities[a] != priorities[b])
			return priorities[a] - priorities[b];

		return stamps[a] - stamps[b];
	}

	private void store(int index, long stamp, String key, short priority,
			int pos1, int pos2) {
		stamps[index] = stamp;
		keys[index] = key;
		priorities[index] = priority;
		positions[index][0] = pos1;
		positions[index][1] = pos2;
		// Rescans all occupied slots so that worstIndex always points at the entry with the lowest
		// rank.
		worstIndex = 0;

		for (int i = 1; i < capacity; i++)
			if (keys[i] != null && compare(i, worstIndex) < 0L)
				worstIndex = i;
	}

	/**
	 * An existing key is updated only by a newer stamp and is never duplicated.
	 */
	public void put(short priority, long stamp, String key, int pos1, int pos2) {
		int emptySlot = -1;

		for (int i = 0; i < capacity; i++) {
			if (key.equals(keys[i])) {
				if (stamp > stamps[i])
					store(i, stamp, key, priority, pos1, pos2);
				return;
			}

			if (keys[i] == null)
				emptySlot = i;
		}

		if (emptySlot != -1) {
			store(emptySlot, stamp, key, priority, pos1, pos2);
			return;
		}

		// The table is full here, so store has already run and set worstIndex; the candidate
		// replaces the worst entry only when it ranks strictly higher.
		stamps[capacity] = stamp;
		priorities[capacity] = priority;

		if (compare(capacity, worstIndex) > 0L)
			store(worstIndex, stamp, key, priority, pos1, pos2);
	}
	public final String keyAt(int index) {
		return keys[index];
	}

	public int getFirstPos(int index) {
		return positions[index][0];
	}

	public int getSecondPos(int index) {
		return positions[index][1];
	}

	public Enumeration keyEnumeration() {
		return new BitIndexEnumeration(this);
	}

	/**
	 * Each value is scored on a five-point curve over 0, a quarter, a half, three quarters and the
	 * whole of its maximum. The weights rise, dip at the midpoint, rise again and fall to zero,
	 * with linear interpolation between points. The two scores are summed, and a value beyond its
	 * maximum adds nothing. For example, a at one eighth of maxA lies halfway through the first
	 * segment and adds half of weightsA[1].
	 */
	public long mixCurves(int a, int b, int maxA, int maxB) {
		long rangeA = FixedMath.toFixed(maxA);
		long rangeB = FixedMath.toFixed(maxB);

		breakpointsA[1] = rangeA / 4L;
		breakpointsA[2] = rangeA / 2L;
		breakpointsA[3] = rangeA * 3L / 4L;
		breakpointsA[4] = rangeA;
		breakpointsB[1] = rangeB / 4L;
		breakpointsB[2] = rangeB / 2L;
		breakpointsB[3] = rangeB * 3L / 4L;
		breakpointsB[4] = rangeB;

		long posA = FixedMath.toFixed(a);
		long posB = FixedMath.toFixed(b);
		long total = 0L;

		for (int i = 1; i < breakpointsA.length; i++)
			if (posA <= breakpointsA[i]) {
				total += weightsA[i - 1] + FixedMath.multiply(
						weightsA[i] - weightsA[i - 1], FixedMath.divide(posA
								- breakpointsA[i - 1], breakpointsA[i] - breakpointsA[i - 1]));
				break;
			}

		for (int i = 1; i < breakpointsB.length; i++)
			if (posB <= breakpointsB[i]) {
				total += weightsB[i - 1] + FixedMath.multiply(
						weightsB[i] - weightsB[i - 1], FixedMath.divide(posB
								- breakpointsB[i - 1], breakpointsB[i] - breakpointsB[i - 1]));
				break;
			}

		return total;
	}
}
