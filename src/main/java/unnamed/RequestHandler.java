package unnamed;

class RequestHandler implements ActionListener {
    private final MapController owner;

    RequestHandler(MapController controller) {
        this.owner = controller;
    }

    /**
     * The state is cleared and the index reloaded under the controller lock. If the wait for the
     * lock is interrupted, the reload is skipped but finish still runs.
     */
    public void onIndexSelected(int ctxId) {
        this.owner.resetState();
        try {
            MapController.getLock(this.owner).acquire();
            try {
                MapController.setState(this.owner, null);
                MapController.getLoader(this.owner).reset();
                MapController.loadIndex(this.owner, ctxId, 50000);
            }
            finally {
                MapController.getLock(this.owner).release();
            }
        }
        catch (InterruptedException interruptedException) {
        }
        Callback cb = MapController.getCallback(this.owner);
        if (cb != null) {
            cb.finish();
        }
    }

    public void onShow() {
        Callback cb = MapController.getCallback(this.owner);
        if (cb != null) {
            cb.refresh();
        }
    }

    public void onEvent(GameState state, Object context) {
        try {
            MapController.getLock(this.owner).acquire();
            try {
                // Only the state swap is done under the lock; the derived view data is then
                // updated under the monitor so callbacks see a consistent set.
                MapController.setState(this.owner, state);
            }
            finally {
                MapController.getLock(this.owner).release();
            }
        }
        catch (InterruptedException interruptedException) {
        }
        Object data = MapController.getMonitor(this.owner);
        synchronized (data) {
            MapController.getRouteState(this.owner).setCursor((RouteCursor2)context);
            MapController.setCurrentRecord(this.owner, state.getCurrentRecord());
            MapController.setMapView(this.owner, state.getMapView());
            ForwardRef planRef = new ForwardRef(MapController.getHistory(this.owner), MapController.getViewport(this.owner), MapController.getPlanner(this.owner));
            int historySize = MapController.getHistory(this.owner).size();
            // The planner length must match the history size before the plan is published and the
            // callback updated.
            MapController.getPlanner(this.owner).setLength(historySize);
            MapController.setPlan(this.owner, planRef);
            Callback cb = MapController.getCallback(this.owner);
            if (cb != null) {
                cb.setPosition(MapController.getPosition(this.owner));
                cb.update(MapController.getHistory(this.owner), MapController.getViewport(this.owner).getScale(), planRef, MapController.getHistory(this.owner).get(0), historySize);
            }
        }
    }

    public void onHide() {
        Callback cb = MapController.getCallback(this.owner);
        if (cb != null) {
            cb.refresh();
        }
    }

    public void onClose() {
        Callback cb = MapController.getCallback(this.owner);
        if (cb != null) {
            cb.finish();
        }
    }
}
