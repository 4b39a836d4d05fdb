package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Lets the user pick something shown in the given map areas (GameStates): a place (a point), a
 * road number or a street name. The choice is told through the getters: the id of the area it
 * belongs to, the street name index, the road number index (both -1 when unset) and the point.
 */
public class SelectionResolver {
    private static final int KIND_PLACE = 0;
    private static final int KIND_NUMBER = 1;
    private static final int KIND_NAME = 2;

    private final Vector areas;
    private int selectedIndex = -1;
    private int resultCode = -1;
    private int insertIndex = -1;
    private GeoCoordinate result;

    public SelectionResolver(Vector areas) {
        this.areas = areas;
    }

    /**
     * Shows the list of places, road numbers and street names of all areas, each once per area.
     * True when the user chose one.
     */
    public boolean runSelection() {
        Vector items = new Vector();
        Enumeration e = this.areas.elements();
        while(e.hasMoreElements()) {
            GameState area = (GameState)e.nextElement();
            addPlaces(items, area);
            AppContext data = area.getTrackStore();
            addLabels(items, area, KIND_NUMBER, data.getScheduler());
            addLabels(items, area, KIND_NAME, data.getSettings());
        }

        if(items.isEmpty()) {
            return false;
        }

        LabeledValue[] values = new LabeledValue[items.size()];
        items.copyInto(values);
        MenuEntry chosen = AppController.getInstance().getScreenManager().show("", values).getSnapshot();
        if(chosen == null || chosen.target == null) {
            return false;
        }

        Object[] choice = (Object[])chosen.target.getValue();
        GameState area = (GameState)choice[0];
        int kind = ((Integer)choice[1]).intValue();
        int index = ((Integer)choice[2]).intValue();
        this.resultCode = area.hashCode();
        this.selectedIndex = kind == KIND_NAME? index: -1;
        this.insertIndex = kind == KIND_NUMBER? index: -1;
        this.result = kind == KIND_PLACE? (GeoCoordinate)choice[3]: null;
        return true;
    }

    private static void addPlaces(Vector items, GameState area) {
        ResourceTable places = area.getStopStore();
        if(places == null) {
            return;
        }

        int count = places.size();
        for(int i = 0; i < count; ++i) {
            String name = places.getString(i);
            GeoCoordinate point = places.findChild(i);
            if(name != null && name.length() > 0 && point != null) {
                items.addElement(new LabeledValue(name, new Object[] {area, new Integer(KIND_PLACE), new Integer(i), new GeoCoordinate(point)}));
            }
        }
    }

    private static void addLabels(Vector items, GameState area, int kind, IndexedStore labels) {
        if(labels == null) {
            return;
        }

        Hashtable seen = new Hashtable();
        int count = labels.size();
        for(int i = 0; i < count; ++i) {
            String name = kind == KIND_NAME? ((TextLookup)labels).findChild(i): ((LabelSource)labels).findChild(i);
            if(name != null && name.length() > 0 && !seen.containsKey(name)) {
                seen.put(name, name);
                items.addElement(new LabeledValue(name, new Object[] {area, new Integer(kind), new Integer(i)}));
            }
        }
    }

    /** The street name index of the choice, or -1. */
    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    /** The id (hashCode) of the area the choice belongs to. */
    public int getResultCode() {
        return this.resultCode;
    }

    /** The road number index of the choice, or -1. */
    public int getInsertIndex() {
        return this.insertIndex;
    }

    /** The chosen place, or null when a name or number was chosen. */
    public GeoCoordinate getResult() {
        return this.result;
    }
}
