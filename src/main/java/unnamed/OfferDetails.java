/*
 * Holds an offer read from a stream: a list of key/value string pairs walked with a cursor, and a
 * property table from which the friendly name, message and price are looked up. readFrom replaces
 * the table contents and both arrays. reset, hasNext and next walk the pairs in order, and each
 * call to next returns a new two-element array of key then value.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class OfferDetails {
    private String[] keys;
    private String[] values;
    private int location = 0;
    private Hashtable data = new Hashtable();

    public String getFriendlyName() {
        return (String)this.data.get("friendly.name");
    }

    public String getMessage() {
        return (String)this.data.get("message");
    }

    public String getPrice() {
        return (String)this.data.get("price");
    }

    public void readFrom(DataInputStream dis) throws IOException {
        this.data.clear();
        this.keys = StreamUtil.readStringArray(dis);
        this.values = StreamUtil.readStringArray(dis);
        // Four string arrays are read in a fixed order: keys, values, property names, property
        // values.
        String[] propertyNames = StreamUtil.readStringArray(dis);
        String[] propertyValues = StreamUtil.readStringArray(dis);

        // Names and values are matched by position, so propertyValues must be at least as long as
        // propertyNames. A repeated name keeps its last value.
        for(int i = 0; i < propertyNames.length; ++i) {
            this.data.put(propertyNames[i], propertyValues[i]);
        }

    }

    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(!(obj instanceof OfferDetails)) {
            return false;
        } else {
            OfferDetails other = (OfferDetails)obj;
            // Equal only when both pair arrays have one common length in both objects, every pair
            // matches in order, and the property tables hold the same number of entries and match
            // under mapsEqual.
            if(other.keys.length == this.keys.length && other.values.length == this.values.length && other.values.length == this.keys.length && other.data.size() == this.data.size()) {
                for(int i = 0; i < other.values.length; ++i) {
                    if(!other.values[i].equals(this.values[i]) || !other.keys[i].equals(this.keys[i])) {
                        return false;
                    }
                }

                return FormatUtil.mapsEqual(other.data, this.data);
            }

            return false;
        }
    }

    public void reset() {
        this.location = 0;
    }

    public boolean hasNext() {
        // Requires readFrom to have run first. readFrom does not move the cursor, so call reset
        // before walking a newly read offer.
        return this.location < this.values.length;
    }

    public String[] next() {
        String[] result = new String[]{this.keys[this.location], this.values[this.location]};
        ++this.location;
        return result;
    }
}
