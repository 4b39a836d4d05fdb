/*
 * Serves parallel arrays of coordinates and labels by index; a null point array makes size 0, and
 * the label array must be at least as long as the points.
 */
package unnamed;

public class LabeledPointList implements ResourceTable {
    private final GeoCoordinate[] points;
    private final String[] labels;

    public LabeledPointList(final GeoCoordinate[] points, final String[] labels) {
        this.points = points;
        this.labels = labels;
    }

    public void onEvent(final ProgressCallback callback) {
    }

    public EventHandler getView() {
        return null;
    }

    public int size() {
        return this.points != null ? this.points.length : 0;
    }

    /**
     * Fills slot 0 with the label and slot 1 with the point, so data must be an Object array with
     * at least two slots.
     */
    public void put(final int index, final Object data) {
        ((Object[]) data)[0] = this.labels[index];
        ((Object[]) data)[1] = this.points[index];
    }

    public GeoCoordinate findChild(final int id) {
        return this.points[id];
    }

    public String getString(final int id) {
        return this.labels[id];
    }
}
