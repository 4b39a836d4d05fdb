/*
 * Receives progress events and exposes the view it belongs to.
 */
package unnamed;

public interface Listener2 {

    void onEvent(ProgressCallback event);

    EventHandler getView();
}
