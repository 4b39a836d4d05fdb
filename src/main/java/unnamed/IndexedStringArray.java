/*
 * Exposes a fixed String array by index: findChild returns an element and put copies it into slot
 * 0 of the caller's String array.
 */
package unnamed;

public class IndexedStringArray implements TextLookup, LabelSource {
    private final String[] items;

    public IndexedStringArray(final String[] items) {
        this.items = items;
    }

    public String findChild(final int sel) {
        return items[sel];
    }

    public int size() {
        return items.length;
    }

    public void put(final int index, final Object data) {
        ((String[]) data)[0] = items[index];
    }
}
