package unnamed;

import java.util.NoSuchElementException;

/** Reusable cursor over delta-encoded points. */
public final class Cursor {

    private int offset;
    private int count;
    private int index;
    private byte[] data;
    private long firstValue;
    private long secondValue;

    void init(int offset, int count, byte[] data) {
        this.offset = offset;
        this.count = count;
        index = -1;
        this.data = data;
    }

    public boolean hasNext() {
        // index starts at -1, so count entries can be read before this turns false.
        return index + 1 < count;
    }

    public void next(GeoCoordinate ll) {
        if (index >= count) throw new NoSuchElementException();
        if (index++ == -1) {
            // The first entry is stored in full
            readFirstEntry();
        } else {
            // Later entries are deltas
            readDeltaEntry();
        }

        // Copy the values into the given point
        ll.longitude = firstValue;
        ll.latitude  = secondValue;
    }

    private void readFirstEntry() {
        // The first value keeps 30 bits: the top two bits of the first byte are dropped and the
        // sign comes from bit 5.
        firstValue = ((data[offset]     << 26) >> 2) | ((data[offset + 1] << 16) & 0x00FF0000) |
            ((data[offset + 2] <<  8) & 0x0000FF00) | ( data[offset + 3] & 0xFF);
        offset += 4;

        secondValue =  (data[offset]     << 24) | ((data[offset + 1] << 16) & 0x00FF0000) |
            ((data[offset + 2] <<  8) & 0x0000FF00) | ( data[offset + 3] & 0xFF);
        offset += 4;
    }

    private void readDeltaEntry() {
        // The top two bits pick the width: 01 one byte each, 10 two bytes each, anything else a
        // full entry.
        int longInfo = data[offset] & 0xC0;
        // The low six bits are sign-extended, giving a change from -32 to 31.
        int rawValue = ((data[offset] << 26) >> 26);

        if (longInfo == 0x40) {
            // Change is encoded into single byte info
            firstValue += rawValue;
            secondValue += data[offset + 1];
            offset += 2;
        } else if (longInfo == 0x80) {
            // Change is encoded into a TWO byte info
            rawValue = (rawValue << 8) | (data[offset + 1] & 0xFF);
            firstValue += rawValue;

            rawValue = (data[offset + 2] << 8) | (data[offset + 3] & 0xFF);
            secondValue += rawValue;
            offset += 4;
        } else {
            // we need to read in first-entry style
            readFirstEntry();
        }
    }

}
