/*
 * A mutable holder for one route session: stops, trips, origin, current record, flags and a
 * deadline. It also has three stores created once and filled through the add methods.
 * selectIndices needs setMapView to have been called with a view whose resources are a PathIndex.
 */
package unnamed;

public class GameState {
    private GeoCoordinate[] stops;
    private DataBinding mapView;
    private boolean done;
    private boolean active;
    private final DataBundle trackStore;
    private boolean paused;
    private RouteIndex currentRecord;
    private GeoCoordinate origin;
    private final EmptyHandler transferStore;
    private long deadline;
    private SegmentRef trips[];
    private String label;
    private final LabeledItem stopStore;

    public GameState() {
        // The deadline starts at the largest long, so isBefore holds for every non-negative eta
        // until setDeadline is called.
        deadline = 0x7fffffffffffffffL;
        trackStore = new DataBundle();
        stopStore = new LabeledItem();
        transferStore = new EmptyHandler();
    }

    public void setMapView(DataBinding mapView) {
        this.mapView = mapView;
    }

    public AppContext getTrackStore() {
        return trackStore;
    }

    public DataBinding getMapView() {
        return mapView;
    }

    /**
     * Each add method delegates to its final store, so callers add to the same store objects that
     * the getters return.
     */
    public void addTrack(AppContext track) {
        trackStore.copyFrom(track);
    }

    public void addStop(ResourceTable stop) {
        stopStore.bind(stop);
    }

    public void addTransfer(ResultListener transfer) {
        transferStore.onEventTarget(transfer);
    }

    public BoundingBox getNetworkInfo() {
        return trackStore.getScreen();
    }

    public RouteIndex getCurrentRecord() {
        return currentRecord;
    }

    public void setCurrentRecord(RouteIndex record) {
        currentRecord = record;
    }

    /**
     * First clears every flag in the view's path, then sets only the listed indices, so earlier
     * selections never carry over.
     */
    public void selectIndices(short indices[]) {
        PathIndex path = (PathIndex)mapView.getResources();
        int count = path.size();
        for(int i = 0; i < count; i++)
            path.setFlag(i, false);

        for(int i = 0; i < indices.length; i++)
            path.setFlag(indices[i], true);

    }

    public ResultListener getTransferStore() {
        return transferStore;
    }

    public ResourceTable getStopStore() {
        return stopStore;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public GeoCoordinate getOrigin() {
        return origin;
    }

    public void setOrigin(GeoCoordinate origin) {
        this.origin = origin;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public GeoCoordinate[] getStops() {
        return stops;
    }

    public void setStops(GeoCoordinate stops[]) {
        this.stops = stops;
    }

    public void setTrips(SegmentRef trips[]) {
        this.trips = trips;
    }

    public SegmentRef[] getTrips() {
        return trips;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    /**
     * Compares by the sign of the difference rather than with deadline > eta.
     */
    public boolean isBefore(long eta) {
        return deadline - eta > 0L;
    }
}
