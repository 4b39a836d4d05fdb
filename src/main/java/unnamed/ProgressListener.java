/*
 * Adapts ActionListener callbacks into calls on a MapController, reaching its callback, locks and
 * overlay through static accessors. On a state event it stores the new state as the tertiary tile
 * under the controller's lock, then replaces the overlay with a navigator over the state's track
 * store and notifies the callback while holding the sync monitor.
 */
package unnamed;

class ProgressListener implements ActionListener {

    private final MapController presenter;

    ProgressListener(MapController presenter) {
        this.presenter = presenter;
    }

    public void onClose() {
        TripListener header = MapController.callbackOf(presenter);
        if (header != null) {
            header.close();
        }
    }

    public void onHide() {
        TripListener progress = MapController.callbackOf(presenter);
        if (progress != null) progress.refresh();
    }

    public void onEvent(GameState newState, Object cookie) {

        // Checked exceptions from locking or storing the state are swallowed so the overlay update
        // below still runs; runtime exceptions propagate.
        try {
            MapController.lockOf(presenter).lock();
            try {
                MapController.setTertiaryTile(presenter, newState);
            } finally {
                MapController.lockOf(presenter).unlock();
            }
        } catch (RuntimeException e) { throw e; } catch (Exception e) {
            // ignore
        }

        TripListener hdr = MapController.callbackOf(presenter);
        // Replacing the overlay and notifying share one synchronized block, so the callback
        // receives the overlay just set.
        synchronized (MapController.syncLockOf(presenter)) {
            MapController.setOverlay(presenter, new RouteNavigator(newState.getTrackStore()));
            if (hdr != null) {
                hdr.onSettingsLoaded(MapController.overlayOf(presenter));
            }
        }
    }

    public void onShow() {
    }

    /**
     * Resets the controller, then shows a fixed text through the callback if one is set.
     */
    public void onIndexSelected(int index) {
        presenter.resetState();
        TextHandler progress = MapController.callbackOf(presenter);
        if (MapController.callbackOf(presenter) != null) {
            progress.showText(StringTable.getString(523));
        }
    }
}
