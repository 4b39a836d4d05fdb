/*
 * Sends one route request over the session: a kind byte, the origin, an optional destination and
 * flags. It then runs the exchange and turns the reply code into success or an error.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class RouteRequest extends AsyncOperation {
	private final byte kind;
	private final GeoCoordinate destination;
	private final int flags;
	private final GeoCoordinate origin;

	public RouteRequest(byte kind, GeoCoordinate origin, 
			GeoCoordinate destination, int flags) {
		this.kind = kind;
		this.origin = origin;
		this.destination = destination;
		this.flags = flags;
	}

	protected boolean doRun() throws IOException, AppException2,
			ConfigException {
		try {
			setTitle(StringTable.getString(372));
			DataOutputStream stream = session.beginWrite();
			// The receiver expects this order: kind, origin longitude then latitude, a destination
			// flag, the destination only when the flag is true, then flags.
			stream.writeByte(kind);
			stream.writeLong(origin.longitude);
			stream.writeLong(origin.latitude);
			boolean hasDestination = destination != null;
			stream.writeBoolean(hasDestination);
			if (hasDestination) {
				stream.writeLong(destination.longitude);
				stream.writeLong(destination.latitude);
			}
			stream.writeInt(flags);
			byte errCode = session.exchange((byte) 57);
			switch (errCode) {
			// Only reply code 64 counts as success; any other code goes to ErrorHandler.readError,
			// and false is returned if that call returns.
			case 64:
				return true;
			default:
				ErrorHandler.readError(session, errCode);
				break;
			}
		} catch (WrappedIOException err) {
			// I/O failures during the exchange are handed to throwFailure.
			ErrorHandler.throwFailure(err);
		}
		return false;
	}
}
