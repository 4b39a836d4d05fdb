package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** The LoadSessionTask class requests a stored item list from the server 
 * and wraps it in a RouteCursor2.
 */
public class LoadSessionTask extends AsyncOperation {
	/** The loaded data. */
	private RouteCursor2 session2;

	/**
	 * Gets the loaded data.
	 *
	 * @return the data loaded from the server, or <code>null</code>.
	 */
	public RouteCursor2 getSession() {
		return session2;
	}

	protected boolean doRun() throws IOException, AppException2, ConfigException {
		reportMessageCode(628);
		try {
			// The request carries the value 3 before command 125 is sent.
			session.beginWrite().writeShort(3);
			final byte command = session.exchange((byte) 125);
			// Reply 126 carries a version and then the list; any other reply is read as an error.
			if (command == 126) {
				final DataInputStream input = session.getInput();
				// Format version of the stored list
				final short version = input.readShort();
				final ItemList items = new ItemList();
				items.readItems(input, version);
				session2 = new RouteCursor2(items);
				return true;
			} else {
				ErrorHandler.readError(session, command);
			}
		} catch (WrappedIOException e) {
			ErrorHandler.throwWithCode(e, 107);
		}
		return false;
	}
}
