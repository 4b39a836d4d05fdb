/*
 * Adds index-based lookup of a child coordinate and a string.
 */
package unnamed;

public interface ResourceTable extends Listener2, IndexedStore {
    GeoCoordinate findChild(int idxA);
    String getString(int vector) ;
}
