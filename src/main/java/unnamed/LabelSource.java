/*
 * Indexed store that can also return a string for an index.
 */
package unnamed;

public interface LabelSource extends IndexedStore {
    String findChild(int index);
}
