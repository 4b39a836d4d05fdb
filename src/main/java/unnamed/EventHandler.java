/*
 * An IndexedStore that also takes events keyed by a BoundingBox, with a callback and flags.
 */
package unnamed;

public interface EventHandler extends IndexedStore {
	void onEvent(BoundingBox key, ProgressCallback value, int flags);
}
