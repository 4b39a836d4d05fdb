/*
 * Stores each result at its index and adds event targets to the same sequence; events are ignored
 * and no view exists.
 */
package unnamed;

public class EmptyHandler extends CompositeSequence implements
ResultListener {
    public void onResult(final int idx, final ProfileData result) {
        put(idx, result);
    }
    public void onEvent(final ProgressCallback event) {
    }
    public EventHandler getView() {
        return null;
    }
    public void onEventTarget(final ResultListener target) {
        add(target);
    }
}
