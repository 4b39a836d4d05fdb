package unnamed;

class ProgressListener implements ActionListener {

    private final MapController presenter;

    ProgressListener(MapController presenter) {
        this.presenter = presenter;
    }

    public void onClose() {
        Callback header = MapController.getView(presenter);
        if (header != null) {
            header.close();
        }
    }

    public void onHide() {
        TextHandler progress = MapController.getView(presenter);
        if (progress != null) progress.hide();
    }

    public void onEvent(GameState newState, Object cookie) {

        try {
            MapController.getLock(presenter).acquire();
            try {
                MapController.applyState(presenter, newState);
            } finally {
                MapController.getLock(presenter).release();
            }
        } catch (InterruptedException e) {
            // ignore
        }

        Callback hdr = MapController.getView(presenter);
        synchronized (MapController.getMonitor(presenter)) {
            MapController.setNavigator(presenter, new RouteNavigator(newState.getTrackStore()));
            if (hdr != null) {
                hdr.update(MapController.getRouteInfo(presenter));
            }
        }
    }

    public void onShow() {
    }

    public void onIndexSelected(int index) {
        presenter.resetState();
        TextHandler progress = MapController.getView(presenter);
        if (MapController.getView(presenter) != null) {
            progress.showMessage(StringTable.getString(523));
        }
    }
}
