/*
 * Combines Listener2 and IndexedStore and adds a callback that receives an index and a
 * ProfileData.
 */
package unnamed;

public interface ResultListener extends Listener2, IndexedStore {

    void onResult(int i, ProfileData boolRecord);
}
