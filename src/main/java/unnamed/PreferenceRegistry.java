package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The settings: typed values (Long, Boolean or String) by key, kept in the store "nx.settings".
 * Every change is saved at once; a failed save is logged, not thrown.
 */
public class PreferenceRegistry extends StoredRecord {
	private static final String STORE_NAME = "nx.settings";

	private static final byte TAG_LONG = 0;
	private static final byte TAG_BOOLEAN = 1;
	private static final byte TAG_STRING = 2;

	private final Hashtable values;

	public PreferenceRegistry() {
		super(STORE_NAME);
		this.values = new Hashtable();
	}

	protected short getType() {
		return 1;
	}

	protected void onMismatch() throws StoreException {
		this.throwError(79);
	}

	public synchronized void clear() {
		this.values.clear();
		AppController.getInstance().getServices().deleteStore(STORE_NAME);
	}

	public synchronized boolean getBoolean(String key, boolean def) {
		final Object value = this.values.get(key);
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : def;
	}

	public synchronized long getLong(String key, long def) {
		final Object value = this.values.get(key);
		return value instanceof Long ? ((Long) value).longValue() : def;
	}

	public synchronized String getString(String key, String def) {
		final Object value = this.values.get(key);
		return value instanceof String ? (String) value : def;
	}

	public synchronized void putBoolean(String key, boolean value) {
		this.values.put(key, new Boolean(value));
		this.commit();
	}

	public synchronized void putLong(String key, long value) {
		this.values.put(key, new Long(value));
		this.commit();
	}

	/**
	 * A null value removes the key.
	 */
	public synchronized void putString(String key, String value) {
		this.store(key, value);
		this.commit();
	}

	public void setBoolean(String key, boolean value) {
		this.putBoolean(key, value);
	}

	public void set(String key, long value) {
		this.putLong(key, value);
	}

	public void put(String key, String value) {
		this.putString(key, value);
	}

	public synchronized void putLongs(String[] keys, long[] vals) {
		for (int i = 0; i < keys.length; i++) {
			this.values.put(keys[i], new Long(vals[i]));
		}
		this.commit();
	}

	/**
	 * Each value is a Long, a Boolean or a String; null removes the key.
	 */
	public synchronized void putValues(String[] keys, Object[] vals) {
		for (int i = 0; i < keys.length; i++) {
			this.store(keys[i], vals[i]);
		}
		this.commit();
	}

	public void setAll(String[] keys, Object[] vals) {
		this.putValues(keys, vals);
	}

	public synchronized void remove(String key) {
		this.values.remove(key);
		this.commit();
	}

	public synchronized void removeByPrefix(String prefix) {
		final Vector keys = new Vector();
		for (Enumeration e = this.values.keys(); e.hasMoreElements();) {
			final String key = (String) e.nextElement();
			if (key.startsWith(prefix)) {
				keys.addElement(key);
			}
		}
		for (int i = 0; i < keys.size(); i++) {
			this.values.remove(keys.elementAt(i));
		}
		this.commit();
	}

	private void store(String key, Object value) {
		if (value == null) {
			this.values.remove(key);
		} else {
			this.values.put(key, value);
		}
	}

	private void commit() {
		try {
			this.save();
		} catch (WrappedIOException e) {
			ErrorHandler.logError(e, 326);
		}
	}

	public synchronized void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(this.values.size());
		for (Enumeration e = this.values.keys(); e.hasMoreElements();) {
			final String key = (String) e.nextElement();
			final Object value = this.values.get(key);
			out.writeUTF(key);
			if (value instanceof Long) {
				out.writeByte(TAG_LONG);
				out.writeLong(((Long) value).longValue());
			} else if (value instanceof Boolean) {
				out.writeByte(TAG_BOOLEAN);
				out.writeBoolean(((Boolean) value).booleanValue());
			} else {
				out.writeByte(TAG_STRING);
				out.writeUTF((String) value);
			}
		}
	}

	public synchronized void readFrom(DataInputStream in) throws IOException {
		this.values.clear();
		final int n = in.readInt();
		for (int i = 0; i < n; i++) {
			final String key = in.readUTF();
			final byte tag = in.readByte();
			switch (tag) {
			case TAG_LONG:
				this.values.put(key, new Long(in.readLong()));
				break;
			case TAG_BOOLEAN:
				this.values.put(key, new Boolean(in.readBoolean()));
				break;
			case TAG_STRING:
				this.values.put(key, in.readUTF());
				break;
			default:
				throw new IOException("tag " + tag);
			}
		}
	}
}
