/*
 * Attributed record read from a DataInputStream: two UTF strings set type and label, then a short
 * count of KeyedRecordTable entries refills the cleared attribute map. Each entry is keyed by its
 * own type, so a later entry with the same type replaces an earlier one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class IndexFile extends Attributed {
    public void readFrom(DataInputStream in) throws IOException {
        this.type = in.readUTF();
        this.label = in.readUTF();

        short size = in.readShort();
        this.attributes.clear();
        for (int i = 0; i < size; i++) {
            KeyedRecordTable record = new KeyedRecordTable();
            record.readFrom(in);
            this.attributes.put(record.getType(), record);
        }
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof IndexFile))
            return false;
        return super.equals(obj);
    }
}
