/*
 * Indexed store that fills a caller-supplied ParsedHeader with the item at an index.
 */
package unnamed;

public interface ItemLoader extends IndexedStore {
    void loadItem(int index, ParsedHeader header);
}
