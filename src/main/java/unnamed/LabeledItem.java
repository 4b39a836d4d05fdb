/*
 * Exposes entries through put, which fills a shared two-slot array with a label and a coordinate.
 * Every call overwrites both slots, so read each result before the next call.
 */
package unnamed;

public class LabeledItem
extends CompositeSequence
implements ResourceTable {
    private final Object[] values = new Object[2];

    public String getString(int n) {
        this.put(n, this.values);
        return (String)this.values[0];
    }

    public GeoCoordinate findChild(int idx) {
        this.put(idx, this.values);
        return (GeoCoordinate)this.values[1];
    }

    public void onEvent(ProgressCallback evtListener) {
    }

    public EventHandler getView() {
        return null;
    }

    public void bind(ResourceTable model) {
        this.add((IndexedStore)model);
    }
}
