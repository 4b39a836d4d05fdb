/*
 * Presents an ordered list of IndexedStore children as one continuous index space. offsets holds
 * each child's starting index plus a final entry with the total size. With it, size is a single
 * lookup and put maps a global index to a child and a local index. The offsets are recomputed only
 * in the constructor and in add, so they reflect child sizes at those moments. Every public and
 * protected method synchronizes on the instance.
 */
package unnamed;

/**
 * Represents a list of IndexedStore objects as a single store.
 */
public class CompositeSequence implements IndexedStore {
    private int[] offsets;
    private IndexedStore[] children;

    public CompositeSequence() {
        this(new IndexedStore[0]);
    }

    public CompositeSequence(IndexedStore[] list) {
        this.children = list;
        rebuildOffsets();
    }

    /**
     * Replaces the array with a copy one longer instead of growing it in place, then rebuilds
     * offsets; a null store is ignored.
     */
    protected final synchronized void add(IndexedStore store) {
        if (store == null) return;

        int n = children.length;
        IndexedStore[] list = new IndexedStore[n + 1];
        System.arraycopy(children, 0, list, 0, n);
        list[n] = store;

        this.children = list;
        rebuildOffsets();
    }

    protected synchronized int size2() {
        return children.length;
    }

    protected synchronized IndexedStore getChild(int index) {
        return children[index];
    }

    public synchronized int size() {
        return offsets[children.length];
    }

    public synchronized void put(int index, Object value) {
        int i = findChild(index);
        // Example: children of sizes 2, 0 and 3 give offsets {0, 2, 2, 5}; index 3 maps to child 2
        // at local index 1.
        children[i].put(index - offsets[i], value);
    }

    // uses binary search to find child index

    private synchronized int findChild(int index) {
        int high = offsets.length - 1;
        int low = 0;
        int middle;

        while (low <= high) {
            middle = (low + high) >> 1;

            int index_ = offsets[middle];

            if (index_ < index) {
                low = middle + 1;
            } else if (index_ > index) {
                high = middle - 1;
            } else {
                high = middle;
                break;
            }
        }

        // After the search, high is the last offset not above index. Equal neighbouring offsets
        // mean empty children, so this advances to the last child starting at that offset: with
        // {0, 2, 2, 5}, index 2 first matches slot 1 and moves to slot 2, the child that holds it.
        int max = offsets.length - 1;

        while (high < max && offsets[high + 1] == offsets[high]) { // skip zero lengths
            high += 1;
        }

        return high;
    }

    /**
     * Builds prefix sums of child sizes: offsets[i] is the first global index of child i and
     * offsets[n] is the total, 0 when there are no children.
     */
    private void rebuildOffsets() {
        int n = children.length;
        offsets = new int[n + 1];

        int index = 0;

        for (int i = 0; i < n; i++) {
            offsets[i] = index;
            index += children[i].size();
        }

        offsets[n] = index;
    }
}
