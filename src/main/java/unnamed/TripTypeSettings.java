/*
 * A StoredRecord named "nx.triptypes" that holds a RecordTable of trip types. The table starts
 * from two default entries with string-table labels, and clear resets it to them; reading and
 * writing delegate to the table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TripTypeSettings extends StoredRecord {

	private RecordTable types;
	private boolean modified;
	private static final TrptMessage[] defaultTypes = {
			new TrptMessage(0, StringTable.getString(553)),
			new TrptMessage(1, StringTable.getString(554)) };

	protected TripTypeSettings() {
		super("nx.triptypes");
		this.types = new RecordTable(defaultTypes);
	}

	protected short getType() {
		return 1;
	}

	public synchronized void clear() {
		// The stored copy is deleted, and the in-memory table is rebuilt from the defaults.
		AppController.getInstance().getServices().deleteStore("nx.triptypes");
		this.types = new RecordTable(defaultTypes);
	}

	protected void onMismatch() {	}

	public void readFrom(DataInputStream dataInputStream) throws IOException {
		this.types.readFrom(dataInputStream);
	}

	public void writeTo(DataOutputStream dataOutputStream) throws IOException {
		this.types.writeTo(dataOutputStream);
	}

	public RecordTable getTypes() {
		return this.types;
	}

	public void markModified() {
		this.modified = true;
	}

}
