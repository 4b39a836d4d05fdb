/*
 * A Cell that also holds a name, a label, a start and end index, and a ResultListener. Equality
 * uses the cell and the name. Nearness uses a threshold chosen by the label. buildRecord asks the
 * listener to fill a ProfileData.
 */
package unnamed;

public class RouteKey extends Cell {
    private final int start;
    private final int end;
    private final String name;
    private final String label;
    final ResultListener store;

    public RouteKey(int x, int y, int start, int end, ResultListener store, String name, String label) {
        super(x, y);
        this.start = start;
        this.name = name;
        this.end = end;
        this.store = store;
        this.label = label;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * start, end and label play no part in equality, so two keys with the same cell and name are
     * equal.
     */
    public boolean equals(Object obj) {
        if(!super.equals(obj))
            return false;
        if(obj instanceof RouteKey) {
            RouteKey other = (RouteKey)obj;
            if(name.equals(other.name))
                return true;
        }
        return false;
    }

    /**
     * Uses the same inputs as equals, so equal keys hash alike.
     */
    public int hashCode() {
        return 37 * (super.hashCode() + name.hashCode());
    }

    /**
     * Keys with the same label are near within 30. Keys with different labels must be within 10.
     */
    public boolean isNear(RouteKey other) {
        int distanceThreshold;
        if(label.equals(other.label))
            distanceThreshold = 30;
        else
            distanceThreshold = 10;
        return super.isNear(other, distanceThreshold);
    }

    /**
     * Passes end and a new ProfileData to the listener, then returns that record as filled.
     */
    public ProfileData buildRecord() {
        ProfileData r = new ProfileData();
        store.onResult(end, r);
        return r;
    }
}
