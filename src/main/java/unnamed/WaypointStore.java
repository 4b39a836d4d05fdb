/*
 * Persists a RouteCursor2 of waypoints, a timestamp string and the active waypoint index as three
 * separate records in the app file store. load reads the route, starting it at the stored index,
 * and then reads the timestamp. save writes the route, then the index, then the timestamp.
 * positionChanged rewrites only the index when the cursor moves. Missing records load as an empty
 * route, an empty timestamp and index 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WaypointStore extends StoredRecord implements PositionListener {
	private static final String RECORD_NAME="nx.waypoints";
	private static final String TIME_RECORD_NAME="nx.waypoints.time";
	private static final String ACTIVE_WAYPOINT_RECORD_NAME="nx.active.waypoint";
	
	/**
	 * Route with waypoints
	 */
	private RouteCursor2 waypoints;

	/**
	 * Timestamp stored with the waypoints
	 */
	private String timestamp="";

	public WaypointStore() {
		super(RECORD_NAME);
	}

	/**
	 * Index write failures are swallowed, so a failed write leaves the previous index on disk
	 * without any error reaching the caller.
	 */
	public void positionChanged(int value) {
		try {
			saveActiveWaypoint(value);
		} catch(IOException e) {
			// ignore
		}
	}

	private synchronized RouteCursor2 loadWaypoints() throws IOException {
		try {
			InputStream in=AppController.getInstance().getServices().openInput(RECORD_NAME);
			DataInputStream dis=new DataInputStream(in);
			try {
				// The index is read before the cursor is built, so RouteCursor2 starts at the
				// stored position.
				int waypoint=loadActiveWaypoint();
				return new RouteCursor2(dis,waypoint);
			} finally {
				StreamUtil.closeInputQuietly(dis);
			}
		} catch(StoreNotFoundException e) {
			// no data
			return new RouteCursor2();
		}
	}

	private synchronized void saveWaypoints(RouteCursor2 waypoints) throws IOException {
		AbstractFileStore recordStore=AppController.getInstance().getServices();
		OutputStream out=recordStore.openOutput(RECORD_NAME);
		DataOutputStream dos=new DataOutputStream(out);
		try {
			waypoints.save(dos);
		} finally {
			StreamUtil.closeOutputQuietly(dos);
		}
		// The index is taken from the cursor after the route record is closed, which keeps both
		// records in step.
		saveActiveWaypoint(waypoints.getPosition());
	}

	private synchronized String loadTimestamp() throws IOException {
		try {
			InputStream in=AppController.getInstance().getServices().openInput(TIME_RECORD_NAME);
			DataInputStream dis=new DataInputStream(in);
			try {
				return StreamUtil.readString(dis);
			} finally {
				StreamUtil.closeInputQuietly(dis);
			}
		} catch(StoreNotFoundException e) {
			// A missing timestamp record loads as an empty string, the same value clearTimestamp
			// sets.
			return "";
		}
	}

	private synchronized void saveTimestamp(String timestamp) throws IOException {
		OutputStream out=AppController.getInstance().getServices().openOutput(TIME_RECORD_NAME);
		DataOutputStream dos=new DataOutputStream(out);
		try {
			dos.writeUTF(timestamp);
		} finally {
			StreamUtil.closeOutputQuietly(dos);
		}
	}

	private synchronized int loadActiveWaypoint() throws IOException {
		try {
			InputStream in=AppController.getInstance().getServices().openInput(ACTIVE_WAYPOINT_RECORD_NAME);
			DataInputStream dos=new DataInputStream(in);
			try {
				return dos.readInt();
			} finally {
				StreamUtil.closeInputQuietly(dos);
			}
		} catch(StoreNotFoundException e) {
			// A missing index record means the first waypoint, index 0.
			return 0;
		}
	}

	private synchronized void saveActiveWaypoint(int waypoint) throws IOException {
		OutputStream out=AppController.getInstance().getServices().openOutput(ACTIVE_WAYPOINT_RECORD_NAME);
		DataOutputStream dos=new DataOutputStream(out);
		try {
			dos.writeInt(waypoint);
		} finally {
			StreamUtil.closeOutputQuietly(dos);
		}
	}

	/**
	 * Deletes the three records only; the in-memory fields are reset by clear().
	 */
	private synchronized void clearRecords() {
		AbstractFileStore recordStore=AppController.getInstance().getServices();
		recordStore.delete(RECORD_NAME);
		recordStore.delete(ACTIVE_WAYPOINT_RECORD_NAME);
		recordStore.delete(TIME_RECORD_NAME);
	}

	protected short getType() {
		return 0;
	}

	public void readFrom(DataInputStream in) {
		// not used
	}

	/**
	 * Memory is reset as well as storage, so a later save writes an empty route rather than the
	 * old one.
	 */
	public void clear() {
		clearRecords();
		waypoints=new RouteCursor2();
	}

	protected void onMismatch() {
	}

	public void writeTo(DataOutputStream out) {
		// not used
	}

	/**
	 * An IOException is wrapped to fit this method's signature. If the route write fails, the
	 * timestamp is not written.
	 */
	public void save() throws WrappedIOException {
		try {
			saveWaypoints(waypoints);
			saveTimestamp(timestamp);
		} catch(IOException e) {
			throw new WrappedIOException(e);
		}
	}

	/**
	 * If loading the timestamp fails, waypoints has already been replaced while timestamp keeps
	 * its old value.
	 */
	public void load() throws IOException {
		waypoints=loadWaypoints();
		timestamp=loadTimestamp();
	}

	/**
	 * Route with waypoints
	 */
	public RouteCursor2 getWaypoints() {
		return waypoints;
	}

	/**
	 * Route with waypoints
	 */
	public void setWaypoints(RouteCursor2 waypoints) {
		this.waypoints=waypoints;
	}

	/**
	 * Timestamp stored with the waypoints
	 */
	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * Timestamp stored with the waypoints
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp=timestamp;
	}

	/**
	 * Only memory changes; the stored timestamp stays until the next save.
	 */
	public void clearTimestamp() {
		timestamp="";
	}
}
