/*
 * Predicate contract deciding whether a given Task is accepted.
 */
package unnamed;

public interface Filter {
	public boolean accept(Task task);
}
