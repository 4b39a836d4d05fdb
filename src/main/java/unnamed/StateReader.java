/*
 * Fills a Record2 from a stream in a fixed order: short, long, string, int, flag, two more ints,
 * then an int array. The stream must hold the fields in exactly that order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

class StateReader
implements StreamReader {
    private final Record2 state;

    StateReader(Record2 state) {
        this.state = state;
    }

    public void readFrom(DataInputStream in) throws IOException {
        Record2.storeShort(this.state, in.readShort());
        Record2.storeLong(this.state, in.readLong());
        Record2.storeText(this.state, in.readUTF());
        Record2.storeInt(this.state, in.readInt());
        Record2.storeFlag(this.state, in.readBoolean());
        Record2.storeSecondInt(this.state, in.readInt());
        Record2.storeThirdInt(this.state, in.readInt());
        Record2.storeValues(this.state, StreamUtil.readIntArray(in));
    }
}
