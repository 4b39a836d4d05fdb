package unnamed;

/**
 * Adapts a SeriesData to the list interface; onResult and put fill the given holder with entry i.
 */
public class ItemListWrapper
implements ResultListener {
    private final SeriesData delegate;

    public ItemListWrapper(SeriesData delegate) {
        this.delegate = delegate;
    }

    public void onEvent(ProgressCallback evtListener) {
    }

    public EventHandler getView() {
        return null;
    }

    public void onResult(int recordID, ProfileData value) {
        this.delegate.setEntry(recordID, value);
    }

    public int size() {
        return this.delegate.entries.length;
    }

    public void put(int idx, Object value) {
        // The value must be a ProfileData, otherwise the cast throws ClassCastException.
        this.onResult(idx, (ProfileData)value);
    }
}
