/*
 * Holds one record with a name, a numeric id, an enabled flag and an optional byte payload. It can
 * be loaded from a DataReader or a DataInputStream, and written to a DataOutputStream. All three
 * use the same field order: name, id, enabled, then bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Entry in POI database.
 */
public class Entry implements LoadableItem {

    private static final int MAGIC = PacketRegistry.fourCC('P', 'O', 'I', 'S');

    /** User-specified name. */
    private String	name;

    private int		id;

    private boolean	enabled;

    /** Data, null if empty */
    private byte[]	data;

    public int getSize() {
    	return MAGIC;
    }

    public void load(DataReader ir) throws IOException {
        name = ir.readString();
        id = ir.readInt();
        enabled = ir.readBoolean();
        data = ir.readBytes();
        // An empty array becomes null, so callers test getData for null instead of checking the
        // length.
        if (data.length == 0) data = null;
    }

    public byte[] getData() {
    	return data;
    }

    public boolean isEnabled() {
    	return enabled;
    }

    public void setEnabled(boolean enabled) {
    	this.enabled = enabled;
    }

	public int getId() {
		return id;
	}

    public String getName() {
    	return name;
    }

    public void readFrom(DataInputStream is) throws IOException {
        name = StreamUtil.readString(is);
        id = StreamUtil.readInt(is);
        enabled = StreamUtil.readBoolean(is);
        data = StreamUtil.readByteArray(is);
        if (data.length == 0) data = null;
    }

    /**
     * Writes the fields in the order readFrom and load read them, so an entry written here and
     * read back has the same values, including a null payload.
     */
    public void writeTo(DataOutputStream os) throws IOException {
        StreamUtil.writeString(os, name);
        StreamUtil.writeInt(os, id);
        StreamUtil.writeBoolean(os, enabled);

        // null is written as an empty array
        StreamUtil.writeByteArray(null != data ? data : new byte[0], os);
    }

}
