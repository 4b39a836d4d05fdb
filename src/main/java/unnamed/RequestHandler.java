package unnamed;

class RequestHandler implements ActionListener {
    private final MapController owner;

    RequestHandler(MapController controller) {
        this.owner = controller;
    }

    /**
     * The state is cleared and memory is made for the route under the controller lock. If the
     * wait for the lock is interrupted, this is skipped but the view is still refreshed.
     */
    public void onIndexSelected(int ctxId) {
        this.owner.resetState();
        try {
            MapController.lockOf(this.owner).lock();
            try {
                MapController.setSecondaryTile(this.owner, null);
                // ctxId is the byte length of the route about to be parsed.
                MapController.ensureMemoryFor(this.owner, ctxId, 50000);
            }
            finally {
                MapController.lockOf(this.owner).unlock();
            }
        }
        catch (RuntimeException e) { throw e; } catch (Exception interruptedException) {
        }
        TripListener cb = MapController.callbackOf(this.owner);
        if (cb != null) {
            cb.refresh();
        }
    }

    public void onShow() {
        TripListener cb = MapController.callbackOf(this.owner);
        if (cb != null) {
            cb.refresh();
        }
    }

    public void onEvent(GameState state, Object context) {
        try {
            MapController.lockOf(this.owner).lock();
            try {
                // Only the state swap is done under the lock; the derived view data is then
                // updated under the monitor so callbacks see a consistent set.
                MapController.setSecondaryTile(this.owner, state);
            }
            finally {
                MapController.lockOf(this.owner).unlock();
            }
        }
        catch (RuntimeException e) { throw e; } catch (Exception interruptedException) {
        }
        Object data = MapController.syncLockOf(this.owner);
        synchronized (data) {
            MapController.sourceOf(this.owner).setWaypoints((RouteCursor2)context);
            MapController.setRouteInfo(this.owner, state.getCurrentRecord());
            MapController.setRouteBuilder(this.owner, state.getMapView());
            TripListener cb = MapController.callbackOf(this.owner);
            if (cb != null) {
                // The open screen gets the new route's guidance overlay and the route, as setMode
                // gives them to a screen opened after the route.
                RouteIndex route = state.getCurrentRecord();
                RouteSearch search = new RouteSearch(route, state.getMapView(), MapController.listenerOf(this.owner));
                MapController.listenerOf(this.owner).setProgress(route.getRouteMode());
                cb.onSettingsLoaded(MapController.setOverlay(this.owner, search));
                cb.onTripSaved(route, state.getMapView().getResources(), search, route.getDuration(0), route.getRouteMode());
                cb.refresh();
            }
        }
    }

    public void onHide() {
        TripListener cb = MapController.callbackOf(this.owner);
        if (cb != null) {
            cb.refresh();
        }
    }

    public void onClose() {
        TripListener cb = MapController.callbackOf(this.owner);
        if (cb != null) {
            cb.finish();
        }
    }
}
