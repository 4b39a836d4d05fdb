/*
 * Indexed store whose findChild returns a string for an index.
 */
package unnamed;

public interface TextLookup extends IndexedStore {

    public String findChild(int index);
}
