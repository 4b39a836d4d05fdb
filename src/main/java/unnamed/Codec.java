package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The file store over MIDP record stores: file "name" is kept in the stores "#rsfs#name#0#",
 * "#rsfs#name#1#" ... (store names are limited to 32 characters, so a name stays within 22).
 */
public class Codec extends AbstractFileStore {
	private static final String PREFIX = "#rsfs#";
	private static final String FIRST = "#0#";

	public Codec() {
	}

	protected StorageFile openEntry(final String name) {
		return new RecordStoreHandle(this, name);
	}

	/**
	 * Names of all files, taken from their first segment.
	 */
	public String[] list() {
		final String[] stores = RecordStore.listRecordStores();
		if (stores == null) {
			return new String[0];
		}
		final Vector names = new Vector();
		for (int i = 0; i < stores.length; i++) {
			final String s = stores[i];
			if (s.startsWith(PREFIX) && s.endsWith(FIRST)
					&& s.length() > PREFIX.length() + FIRST.length()) {
				names.addElement(s.substring(PREFIX.length(), s.length() - FIRST.length()));
			}
		}
		final String[] result = new String[names.size()];
		names.copyInto(result);
		return result;
	}
}
