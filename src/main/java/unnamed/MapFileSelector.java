/*
 * Stored record, kept under "mp.tripinfo", that holds which of two routing map files is active:
 * "mp.routing" or "mp.routing.1". readFrom and writeTo persist the name as UTF. switchMap flips to
 * the other file only when that file exists and then saves the record. getOtherMapName and
 * mapExists answer questions about the pair for callers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MapFileSelector extends StoredRecord {
	private String mapName = "mp.routing";

	protected MapFileSelector() {
		super("mp.tripinfo");
	}

	public synchronized void clear() {
		AbstractFileStore services = AppController.getInstance().getServices();
		services.isWritable("mp.tripinfo");
		if (services.isWritable("mp.routing") == true);
		if (services.isWritable("mp.routing.1") == true);
		// Whatever the checks above return, clear always resets the selection to "mp.routing".
		mapName = "mp.routing";
	}

	public void readFrom(DataInputStream in) throws IOException {
		mapName = in.readUTF();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(mapName);
	}

	protected short getType() {
		return 1;
	}

	protected void onMismatch() throws StoreException {
		throwError(549);
	}

	public synchronized String getMapName() {
		return mapName;
	}

	/**
	 * Any stored name other than the two known ones yields "mp.routing".
	 */
	public synchronized String getOtherMapName() {
		if (mapName.equals("mp.routing"))
			return "mp.routing.1";

		if (mapName.equals("mp.routing.1"))
			return "mp.routing";

		return "mp.routing";
	}

	/**
	 * The argument is not read here.
	 */
	public synchronized void switchMap(long minRequiredFreeSpace) throws WrappedIOException {
		String current = null;
		String other = null;

		if (mapName.equals("mp.routing")) {
			current = "mp.routing";
			other = "mp.routing.1";
		} else if (mapName.equals("mp.routing.1")) {
			current = "mp.routing.1";
			other = "mp.routing";
		}

		AbstractFileStore services = AppController.getInstance().getServices();

		// The check comes before the name changes, so a missing file throws a RuntimeException and
		// leaves the selection and the saved record as they were.
		if (services.exists(other) == false) {
			throw new RuntimeException(
					new StringBuffer().append(
							"Setting new actual map file failed, map file doesn't exist:")
							.append(other).toString());
		}

		// The name is changed first and then saved, so the persisted record holds the new choice.
		mapName = other;
		save();
		services.isWritable(current);
	}

	public synchronized boolean mapExists() throws WrappedIOException {
		return AppController.getInstance().getServices().exists(mapName);
	}
}
