package unnamed;

/**
 * Returns the sort order of a against b.
 */
public interface ObjectComparator {
	/**
	 * Compares two objects for calculating sort order.
	 * @param a first object
	 * @param b second object
	 */
	int compare(Object a, Object b);
}
