package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The group catalogue synced from the server (POI categories, countries with their cities), kept
 * in the store "nx.poigroups" with the server's revision number.
 */
public class RouteGroups extends StoredRecord {
	private static final String STORE_NAME = "nx.poigroups";

	private int revision = -1;
	private PoicBlock[] groups = new PoicBlock[0];
	/** Slot of the group selected by setGroup, -1 when none. */
	private int selectedGroup = -1;

	public RouteGroups() {
		super(STORE_NAME);
	}

	protected short getType() {
		return 1;
	}

	protected void onMismatch() {
		clear();
	}

	public synchronized void clear() {
		this.revision = -1;
		this.groups = new PoicBlock[0];
		AppController.getInstance().getServices().deleteStore(STORE_NAME);
	}

	public synchronized void readFrom(DataInputStream in) throws IOException {
		int rev = in.readInt();
		short n = in.readShort();
		if (n < 0) {
			throw new IOException();
		}
		PoicBlock[] read = new PoicBlock[n];
		for (int i = 0; i < n; i++) {
			read[i] = new PoicBlock();
			read[i].readFields(in);
		}
		this.revision = rev;
		this.groups = read;
	}

	public synchronized void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(this.revision);
		out.writeShort(this.groups.length);
		for (int i = 0; i < this.groups.length; i++) {
			this.groups[i].writeFields(out);
		}
	}

	/**
	 * The stored groups; an empty array when nothing is stored.
	 */
	public synchronized PoicBlock[] getGroups() {
		return this.groups;
	}

	public synchronized void setGroups(PoicBlock[] groups) {
		this.groups = groups != null ? groups : new PoicBlock[0];
	}

	/**
	 * Selects the group of a picked place (its slot) while the map is browsed around it.
	 */
	public synchronized void setGroup(int slot) {
		this.selectedGroup = slot;
	}

	/**
	 * Ends the browsing started with setGroup; no group is selected afterwards.
	 */
	public synchronized void close() {
		this.selectedGroup = -1;
	}

	/**
	 * Revision of the stored groups, -1 when there are none.
	 */
	public synchronized int getRevision() {
		return this.revision;
	}

	/**
	 * The enabled entries of all groups.
	 */
	public synchronized Entry[] getRecords() {
		Vector v = new Vector();
		for (int i = 0; i < this.groups.length; i++) {
			Entry[] entries = this.groups[i].getEntries();
			for (int j = 0; j < entries.length; j++) {
				if (entries[j].isEnabled()) {
					v.addElement(entries[j]);
				}
			}
		}
		Entry[] records = new Entry[v.size()];
		v.copyInto(records);
		return records;
	}

	/**
	 * Replaces the groups and the revision, then saves. With keepFlags, entries keep the enabled
	 * state of the stored entry with the same id.
	 */
	public synchronized void updateRoute(int revision, PoicBlock[] groups, boolean keepFlags) throws WrappedIOException {
		if (keepFlags) {
			Hashtable enabled = new Hashtable();
			for (int i = 0; i < this.groups.length; i++) {
				Entry[] entries = this.groups[i].getEntries();
				for (int j = 0; j < entries.length; j++) {
					enabled.put(new Integer(entries[j].getId()), entries[j].isEnabled() ? Boolean.TRUE : Boolean.FALSE);
				}
			}
			for (int i = 0; i < groups.length; i++) {
				Entry[] entries = groups[i].getEntries();
				for (int j = 0; j < entries.length; j++) {
					Boolean old = (Boolean) enabled.get(new Integer(entries[j].getId()));
					if (old != null) {
						entries[j].setEnabled(old.booleanValue());
					}
				}
			}
		}
		this.revision = revision;
		setGroups(groups);
		save();
	}
}
