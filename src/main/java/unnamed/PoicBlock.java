/*
 * Record identified by the 'POIC' four-character code, holding a name, integer flags, an optional
 * byte payload and a list of nested entries. It is filled either from a DataReader, where entries
 * are decoded through the PacketRegistry, or from a stream, where each Entry reads itself;
 * writeFields writes the layout readFields reads. An empty payload is kept as null and written
 * back as zero bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PoicBlock implements LoadableItem {

    private static final int MAGIC = PacketRegistry.fourCC('P', 'O', 'I', 'C');

    private int flags;
    private String name;
    private byte[] data;
    private Entry[] entries = new Entry[0];

    /**
     * Returns the type code, not a byte size.
     */
    public int getSize() {
        return MAGIC;
    }

    public void load(DataReader dr) throws IOException, InstantiationException {
        name = dr.readString();
        flags = dr.readInt();
        data = dr.readBytes();
        // A zero-length payload becomes null, so getData returns null rather than an empty array.
        if (data.length == 0) {
            data = null;
        }

        PacketRegistry reg = PacketRegistry.getInstance();
        short n = dr.readShort();
        // A negative count, e.g. a 16-bit value above 32767 read as a short, is rejected before
        // the array is allocated.
        if (n < 0) {
            throw new IOException();
        }
        entries = new Entry[n];
        for (int i = 0; i < n; i++) {
            // Each decoded nested object must be an Entry, or the cast throws ClassCastException.
            Entry scn = (Entry) reg.decodeNested(dr);
            entries[i] = scn;
        }
    }

    public byte[] getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public Entry[] getEntries() {
        return entries;
    }


    public void readFields(DataInputStream in) throws IOException {
        name = StreamUtil.readString(in);
        flags = StreamUtil.readInt(in);
        data = StreamUtil.readByteArray(in);
        if (data.length == 0) {
            data = null;
        }
        short n = StreamUtil.readShort(in);
        if (n < 0) {
            throw new IOException();
        }
        entries = new Entry[n];
        for (int i = 0; i < n; i++) {
            entries[i] = new Entry();
            entries[i].readFrom(in);
        }
    }

    public void writeFields(DataOutputStream out) throws IOException {
        StreamUtil.writeString(out, name);
        StreamUtil.writeInt(out, flags);
        StreamUtil.writeByteArray(null != data ? data : new byte[0], out);
        // The count is written as 16 bits and readFields rejects a negative count, so the list
        // must stay at or below 32767 entries to be read back.
        StreamUtil.writeShort(out, (short) entries.length);
        for (int i = 0, l = entries.length; i < l; i++) {
            entries[i].writeTo(out);
        }
    }
}
