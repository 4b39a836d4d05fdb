package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A table of named values sent by the server (the traffic reply): keys then values, both as
 * string arrays. The type code and this layout are not known from the server side.
 */
public class PropertyTable implements LoadableItem {
	private static final int MAGIC = PacketRegistry.fourCC('P', 'R', 'O', 'P');

	private final Hashtable values = new Hashtable();

	public PropertyTable() {
	}

	public int getSize() {
		return MAGIC;
	}

	public void load(DataReader dr) throws IOException {
		final String[] keys = dr.readStringArray();
		final String[] vals = dr.readStringArray();
		if (keys.length != vals.length) {
			throw new IOException();
		}
		values.clear();
		for (int i = 0; i < keys.length; i++) {
			values.put(keys[i], vals[i]);
		}
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	/**
	 * @throws NumberFormatException if the value is not a byte number.
	 */
	public byte getByte(String key) {
		return Byte.parseByte((String) values.get(key));
	}
}
